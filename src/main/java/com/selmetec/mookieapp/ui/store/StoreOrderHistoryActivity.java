package com.selmetec.mookieapp.ui.store;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

/**
 * Hosts StoreOrderHistoryActivityFragment, a framework fragment, and passes it this activity's
 * intent extras; it needs "userProfile".
 */
public class StoreOrderHistoryActivity extends MookieBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_order_history);

		// On recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Fragment fragment = new StoreOrderHistoryActivityFragment();
			fragment.setArguments(getIntent().getExtras());

			getFragmentManager().beginTransaction()
					.add(R.id.container, fragment)
					.commit();
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("Order History");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

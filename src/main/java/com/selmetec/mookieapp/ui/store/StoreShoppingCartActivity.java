package com.selmetec.mookieapp.ui.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

/**
 * Hosts StoreShoppingCartActivityFragment, which starts the checkout for a result that comes back
 * to it through this activity.
 */
public class StoreShoppingCartActivity extends MookieBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_shopping_cart);

		// On recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Fragment fragment = new StoreShoppingCartActivityFragment();
			fragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment)
					.commit();
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("Shopping Cart");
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

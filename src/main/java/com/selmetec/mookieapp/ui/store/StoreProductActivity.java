/*
 * Hosts StoreProductActivityFragment, passes the launching intent's extras to it as arguments, and
 * sets up an action bar whose home button closes the screen.
 */
package com.selmetec.mookieapp.ui.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreProduct;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

public class StoreProductActivity extends MookieBaseActivity {
	private StoreProduct product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_product);

		// On recreation the fragment manager restores the earlier fragment, so a new one is added
		// only on first creation.
		if (savedInstanceState == null) {
			Fragment fragment = new StoreProductActivityFragment();
			// The fragment reads "product" and "enableAddToCart" from these extras.
			fragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment)
					.commit();
		}

		// The intent must carry extras with a "product" entry.
		product = (StoreProduct) getIntent().getExtras().getSerializable("product");

		// Set up the action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("Mookie Store");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_store_product, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items not handled in the switch fall back to the base activity's handling.
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Close this screen
				finish();

				break;

			default:
				handled =  super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}
}

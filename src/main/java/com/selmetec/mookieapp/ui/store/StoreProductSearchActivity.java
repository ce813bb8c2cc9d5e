/*
 * Hosts the product search screen, adding the list fragment on first creation with the launching
 * intent's extras as its arguments, so the fragment receives the same vendor and category. The
 * action bar shows the category name, or "Search" when no category was passed, with an up arrow
 * that closes the screen.
 */
package com.selmetec.mookieapp.ui.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreCategory;
import com.selmetec.mookieapp.model.data.store.StoreVendor;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

/**
 * The main shop article search activity.
 * This will show a list of articles off the store, search articles, etc.
 */
public class StoreProductSearchActivity extends MookieBaseActivity {
    private StoreVendor vendor;
    private StoreCategory category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_product_search);

        // On recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids stacking a second list in the container.
        if (savedInstanceState == null) {
            Fragment fragment = new StoreProductSearchActivityFragment();
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();
        }

        // Either extra may be absent, giving null; only the category is used here, for the title.
        this.vendor = (StoreVendor)getIntent().getExtras().getSerializable("vendor");
        this.category = (StoreCategory)getIntent().getExtras().getSerializable("category");

        if (getSupportActionBar() != null) {
            if (category != null)
                getSupportActionBar().setTitle(category.getName());
            else
                getSupportActionBar().setTitle("Search");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_store_product_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The up arrow just finishes this activity, returning to whichever screen launched it.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}

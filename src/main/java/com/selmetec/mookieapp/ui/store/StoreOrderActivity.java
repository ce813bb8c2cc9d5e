/*
 * Hosts a StoreOrderActivityFragment for one order and passes it the launching intent's extras as
 * its arguments. The action bar title is "Order Details", with " #" and the receipt number added
 * when the order's charge info has one. The up arrow closes the screen.
 */
package com.selmetec.mookieapp.ui.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

public class StoreOrderActivity extends MookieBaseActivity {

    private StoreOrder order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_order_details);

        // The fragment is added only on the first creation; after recreation the fragment manager
        // restores it, and adding it again would show two copies.
        if (savedInstanceState == null) {
            Fragment fragment = new StoreOrderActivityFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment).commit();
        }

        // The intent must carry extras. A missing "order" gives null, and the title then stays
        // "Order Details".
        order = (StoreOrder)getIntent().getExtras().getSerializable("order");

        if (getSupportActionBar() != null) {
            String title = "Order Details";
            // Receipt number R100, for example, gives the title "Order Details #R100".
            if (order != null && order.getChargeInfo() != null && order.getChargeInfo().getReceiptNumber() != null)
                title += " #"+order.getChargeInfo().getReceiptNumber();
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_store_order_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes this activity and returns to whatever screen lies below it;
                // all other items go to the base class.
                this.finish();
                processed = true;
                break;
        }
        if (!processed)
            processed = super.onOptionsItemSelected(item);
        return processed;
    }
}

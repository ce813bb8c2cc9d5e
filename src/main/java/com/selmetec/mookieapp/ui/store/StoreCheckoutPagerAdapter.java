/*
 * Serves the three checkout pages (address, billing, submit) to a ViewPager. Each position maps to
 * a layout id in pageLayoutList. getItem turns that id into one of the three fragments made once
 * in the constructor, so a position always yields the same fragment object. getLayoutIndex does
 * the reverse lookup from a layout id to its position.
 */
package com.selmetec.mookieapp.ui.store;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selmetec.mookieapp.R;

public class StoreCheckoutPagerAdapter extends FragmentPagerAdapter {
    /**
     * Page order is the order of this array: position 0 is address, 1 billing, 2 submit.
     */
    private final int[] pageLayoutList;
    public final StoreCheckoutAddressFragment addressFragment;
    public final StoreCheckoutBillingFragment billingFragment;
    public final StoreCheckoutSubmitFragment submitFragment;

    public StoreCheckoutPagerAdapter(FragmentManager fm, StoreOrderCheckoutInterface orderInterface) {
        super(fm);
        pageLayoutList = new int[] {
                R.layout.fragment_store_checkout_address,
                R.layout.fragment_store_checkout_billing,
                R.layout.fragment_store_checkout_submit
        };
        addressFragment = StoreCheckoutAddressFragment.newInstance(orderInterface);
        billingFragment = StoreCheckoutBillingFragment.newInstance(orderInterface);
        submitFragment = StoreCheckoutSubmitFragment.newInstance(orderInterface);
    }

    /**
     * Returns the page position of a layout id, for example the billing layout gives 1; an id not
     * in the list gives -1.
     */
    public int getLayoutIndex(int layout) {
        for (int i=0; i<pageLayoutList.length; i++) {
            if(pageLayoutList[i] == layout)
                return i;
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        // The position indexes the array directly, so it must be from 0 to getCount() - 1.
        switch (pageLayoutList[position]) {
            case R.layout.fragment_store_checkout_address: result = addressFragment; break;
            case R.layout.fragment_store_checkout_billing: result = billingFragment; break;
            case R.layout.fragment_store_checkout_submit: result = submitFragment; break;
        }
        return result;
    }

    @Override
    public int getCount() {
        return pageLayoutList.length;
    }
}

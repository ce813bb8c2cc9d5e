/*
 * Collects and validates the shipping address for a checkout order, pre-filling the form from the
 * first address saved in the user profile. initViews fills the fields, wires the country picker
 * and the clear-country touch area, and hooks the continue button to onClick. onClick calls
 * readFormAddress, hands a valid address to the order interface and, if the save box is checked,
 * replaces the profile's saved addresses and sends the profile to the API on a background task.
 * The chosen country lives in addressCountry, which is shared by the picker dialog, the clear
 * action and validation.
 */
package com.selmetec.mookieapp.ui.store;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.Country;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.util.UiBox;

import java.util.List;

/**
 * Checkout step that collects the shipping address, pre-filling it from the first saved profile
 * address and, when the save box is checked, writing the entered address back to the profile.
 */
public class StoreCheckoutAddressFragment extends StoreCheckoutBaseFragment implements View.OnClickListener {
    /**
     * Single shared instance handed out by newInstance, so every caller gets the same fragment
     * object and its retained state.
     */
    private static StoreCheckoutAddressFragment instance = null;
    /**
     * Country currently chosen in the form, or null when none is chosen; set by prefill, the
     * picker dialog and the clear action, and required by readFormAddress.
     */
    private Country addressCountry;

    /**
     * Creates the shared instance on first use and rebinds the order interface on every call, so
     * the latest caller's interface is the one the fragment reports to.
     */
    public static StoreCheckoutAddressFragment newInstance(StoreOrderCheckoutInterface orderInterface) {
        if (instance == null) {
            instance = new StoreCheckoutAddressFragment();
        }
        instance.setOrderInterface(orderInterface);
        return instance;
    }

    public StoreCheckoutAddressFragment() {
        // Keeps this fragment object alive across activity re-creation, so fields such as
        // addressCountry survive while the view is rebuilt.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_checkout_address, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        // Reset first because the instance is reused; without this, a country picked in an earlier
        // view could outlive the form it was picked in.
        addressCountry = null;
        UserProfile profile = MookieApp.model().getUser().getUserProfile();
        // Only the first saved address is used for prefill, and it is also set on the order
        // straight away, before the user presses continue.
        if (profile.getShippingAddressList().size() > 0) {
            StoreAddress address = profile.getShippingAddressList().get(0);
            if (address != null) {
                getOrder().setShippingAddress(address);
                addressCountry = address.getCountry();
                TextView txtStoreCheckoutAddressCountry = (TextView)rootView.findViewById(R.id.txtStoreCheckoutAddressCountry);
                txtStoreCheckoutAddressCountry.setText(addressCountry.getName());
                EditText editStoreCheckoutAddressFullName = (EditText)rootView.findViewById(R.id.editStoreCheckoutAddressFullName);
                editStoreCheckoutAddressFullName.setText(address.getFullName());
                EditText editStoreCheckoutAddressStreet = (EditText)rootView.findViewById(R.id.editStoreCheckoutAddressStreet);
                editStoreCheckoutAddressStreet.setText(address.getStreet());
                EditText editStoreCheckoutAddressAptSuite = (EditText)rootView.findViewById(R.id.editStoreCheckoutAddressAptSuite);
                editStoreCheckoutAddressAptSuite.setText(address.getAptSuiteNum());
                EditText editStoreCheckoutAddressCity = (EditText)rootView.findViewById(R.id.editStoreCheckoutAddressCity);
                editStoreCheckoutAddressCity.setText(address.getCity());
                EditText editStoreCheckoutAddressState = (EditText)rootView.findViewById(R.id.editStoreCheckoutAddressState);
                editStoreCheckoutAddressState.setText(address.getStateProvince());
                EditText editStoreCheckoutAddressPostalCode = (EditText)rootView.findViewById(R.id.editStoreCheckoutAddressPostalCode);
                editStoreCheckoutAddressPostalCode.setText(address.getPostalCode());
            }
        }

        final TextView txtStoreCheckoutAddressCountry = (TextView)rootView.findViewById(R.id.txtStoreCheckoutAddressCountry);
        txtStoreCheckoutAddressCountry.setTypeface(MookieApp.fonts().getLightTypeface());
        txtStoreCheckoutAddressCountry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // -1 tells setSingleChoiceItems to show no item as checked, which is what the
                // dialog shows when no country is set or the set one is not in the list.
                int index = -1;
                final List<Country> countryList = MookieApp.get().getCountryList();
                String[] countryNames = new String[countryList.size()];
                for (int i = 0; i < countryList.size(); i++) {
                    Country country = countryList.get(i);
                    countryNames[i] = country.getName();
                    // Countries are matched by code rather than by object, since the prefilled
                    // country comes from the profile and not from this list; e.g. list [A, B, C]
                    // with a matching code for B gives index 1 checked.
                    if (addressCountry!=null && country.getCode().equals(addressCountry.getCode())) {
                        index = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity(), R.style.MookieAlertDialogTheme);
                builder.setSingleChoiceItems(countryNames, index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Picking a country closes the dialog at once and updates both the field
                        // and the label.
                        dialogInterface.dismiss();
                        addressCountry = countryList.get(i);
                        txtStoreCheckoutAddressCountry.setText(addressCountry.getName());
                    }
                });
                AlertDialog alert = builder.show();
                // Lets a tap outside the dialog dismiss it without changing addressCountry.
                alert.setCanceledOnTouchOutside(true);
            }
        });
        // Clears the country when a touch ends on the right-hand compound drawable, which sits in
        // the right padding area between width minus total right padding and the full width.
        txtStoreCheckoutAddressCountry.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    TextView txtView = (TextView)view;
                    Drawable[] buttons = txtView.getCompoundDrawables();

                    // Index 2 of getCompoundDrawables is the right-hand drawable; with no right
                    // drawable the touch falls through to the click listener.
                    if (buttons.length > 0 && buttons[2]!=null) {

                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();

                        int mStart = txtView.getWidth() - txtView.getTotalPaddingRight();
                        int mEnd = txtView.getWidth();
                        int mTop = txtView.getTotalPaddingTop();
                        int mBott = txtView.getHeight();

                        if (x>=mStart && x<=mEnd && y>=mTop && y<=mBott) {
                            //clicked drawable
                            addressCountry = null;
                            txtStoreCheckoutAddressCountry.setText("");

                            // Returning true consumes the touch, so the click listener does not
                            // also open the country picker after clearing.
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        TextView editStoreCheckoutAddressFullName = (TextView)rootView.findViewById(R.id.editStoreCheckoutAddressFullName);
        editStoreCheckoutAddressFullName.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView editStoreCheckoutAddressStreet = (TextView)rootView.findViewById(R.id.editStoreCheckoutAddressStreet);
        editStoreCheckoutAddressStreet.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView editStoreCheckoutAddressAptSuite = (TextView)rootView.findViewById(R.id.editStoreCheckoutAddressAptSuite);
        editStoreCheckoutAddressAptSuite.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView editStoreCheckoutAddressCity = (TextView)rootView.findViewById(R.id.editStoreCheckoutAddressCity);
        editStoreCheckoutAddressCity.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView editStoreCheckoutAddressState = (TextView)rootView.findViewById(R.id.editStoreCheckoutAddressState);
        editStoreCheckoutAddressState.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView editStoreCheckoutAddressPostalCode = (TextView)rootView.findViewById(R.id.editStoreCheckoutAddressPostalCode);
        editStoreCheckoutAddressPostalCode.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtStoreCheckoutTitle = (TextView)rootView.findViewById(R.id.txtStoreCheckoutAddressTitle);
        txtStoreCheckoutTitle.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtStoreCheckoutAddressContinueBtn = (TextView)rootView.findViewById(R.id.txtStoreCheckoutAddressContinueBtn);
        txtStoreCheckoutAddressContinueBtn.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtStoreCheckoutAddressContinueBtnHint = (TextView)rootView.findViewById(R.id.txtStoreCheckoutAddressContinueBtnHint);
        txtStoreCheckoutAddressContinueBtnHint.setTypeface(MookieApp.fonts().getCondensedTypeface());
        CheckBox chkStoreCheckoutAddressSave = (CheckBox)rootView.findViewById(R.id.chkStoreCheckoutAddressSave);
        chkStoreCheckoutAddressSave.setTypeface(MookieApp.fonts().getLightTypeface());

        rootView.findViewById(R.id.layoutStoreCheckoutAddressContinueBtn).setOnClickListener(this);
        // UiBox.initialScrollTop is given the form's ScrollView as the last step of view setup.
        UiBox.initialScrollTop((ScrollView) rootView.findViewById(R.id.layoutStoreCheckoutAddress));
    }

    /**
     * Only the continue button is handled; a null result from readFormAddress means an alert was
     * already shown, so nothing else happens.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutStoreCheckoutAddressContinueBtn:
                StoreAddress address = readFormAddress();
                if (address != null) {
                    // The order interface gets the address whether or not it is saved to the
                    // profile.
                    setShippingAddress(address);
                    CheckBox chkStoreCheckoutAddressSave = (CheckBox)getView().findViewById(R.id.chkStoreCheckoutAddressSave);
                    if (!chkStoreCheckoutAddressSave.isChecked()) {
                        break;
                    }
                    // save to user profile
                    UserProfile profile = MookieApp.model().getUser().getUserProfile();
                    // Saving replaces the whole saved list with this one address, so it becomes
                    // the first entry used for prefill next time; the local profile is changed
                    // before the API call is made.
                    profile.getShippingAddressList().clear();
                    profile.getShippingAddressList().add(address);

                    UpdateShippingAddressTask task = new UpdateShippingAddressTask();
                    Bundle params = new Bundle();
                    // The key "userProfile" must match the key read back in
                    // UpdateShippingAddressTask.
                    params.putSerializable("userProfile", profile);
                    task.executeParallel(params);
                }
                break;
        }
    }

    /**
     * Validates fields top to bottom and stops at the first missing one, alerting on that view:
     * country, full name, street, city, state or province only when the country requires it, then
     * postal code. Apartment or suite is optional and may be empty. Returns null if the view is
     * gone or a check fails, otherwise a new StoreAddress built from the entered text.
     */
    private StoreAddress readFormAddress() {

        StoreAddress address = null;

        if (getView() == null) {
            return null;
        }

        TextView txtStoreCheckoutAddressCountry = (TextView)getView().findViewById(R.id.txtStoreCheckoutAddressCountry);
        if (addressCountry == null) {
            UiBox.alertOnView(getActivity(), null, 0, txtStoreCheckoutAddressCountry, "You must enter country.");
            return null;
        }

        EditText editStoreCheckoutAddressFullName = (EditText)getView().findViewById(R.id.editStoreCheckoutAddressFullName);
        String addressFullName = editStoreCheckoutAddressFullName.getText().toString();
        if (addressFullName.length() == 0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCheckoutAddressFullName, "You must enter full name.");
            return null;
        }

        EditText editStoreCheckoutAddressStreet = (EditText)getView().findViewById(R.id.editStoreCheckoutAddressStreet);
        String addressStreet = editStoreCheckoutAddressStreet.getText().toString();
        if (addressStreet.length() == 0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCheckoutAddressStreet, "You must enter street address.");
            return null;
        }

        EditText editStoreCheckoutAddressAptSuite = (EditText)getView().findViewById(R.id.editStoreCheckoutAddressAptSuite);
        String addressAptSuite = editStoreCheckoutAddressAptSuite.getText().toString();

        EditText editStoreCheckoutAddressCity = (EditText)getView().findViewById(R.id.editStoreCheckoutAddressCity);
        String addressCity = editStoreCheckoutAddressCity.getText().toString();
        if (addressCity.length() == 0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCheckoutAddressCity, "You must enter city.");
            return null;
        }
        EditText editStoreCheckoutAddressState = (EditText)getView().findViewById(R.id.editStoreCheckoutAddressState);
        String addressStateProvince = editStoreCheckoutAddressState.getText().toString();
        // addressCountry is known to be non-null here because the country check above returns
        // early.
        if(addressCountry.isStateOrProvinceRequired() && addressStateProvince.length() == 0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCheckoutAddressState, "You must enter state or province name.");
            return null;
        }
        EditText editStoreCheckoutAddressPostalCode = (EditText)getView().findViewById(R.id.editStoreCheckoutAddressPostalCode);
        String addressPostalCode = editStoreCheckoutAddressPostalCode.getText().toString();
        if (addressPostalCode.length() == 0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCheckoutAddressPostalCode, "You must enter postal code.");
            return null;
        }

        address = new StoreAddress();
        address.setCountry(addressCountry);
        address.setFullName(addressFullName);
        address.setStreet(addressStreet);
        address.setAptSuiteNum(addressAptSuite);
        address.setCity(addressCity);
        address.setStateProvince(addressStateProvince);
        address.setPostalCode(addressPostalCode);

        return address;
    }

    /**
     * Nothing to refresh; the form is filled each time the view is created.
     */
    public void refresh() {
    }

    /**
     * Sends the profile to the API off the UI thread and, once the call succeeds, stores the same
     * profile in the local cache.
     */
    private class UpdateShippingAddressTask extends ThreadedAsyncTask<Bundle, Void, UserProfile> {

        @Override
        protected UserProfile onBackgroundTask(Bundle... params) throws Exception {
            // Reads back the profile placed in the Bundle by onClick under the same key.
            UserProfile userProfile = (UserProfile)params[0].getSerializable("userProfile");
            MookieApp.api().storeUpdateShippingAddress(userProfile);
            return userProfile;
        }

        @Override
        protected void onSuccess(UserProfile result) {
            super.onSuccess(result);
            // Runs only after a successful API call, so the cache is updated just when the server
            // accepted the address.
            MookieApp.model().getCache().saveUserProfile(result);
        }
    }

}

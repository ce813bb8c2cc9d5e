/*
 * Runs the billing step of store checkout: it reads and checks the card form, then gets a Stripe
 * card token only when the entered card differs from the one already on the order. A tap on the
 * continue area calls readFormCardDetails, which checks each field, alerts on the first empty or
 * bad one and returns null. Valid details are compared with getOrderCardDetails(). Matching
 * details go straight to onCardDetailsUnchanged. Otherwise getNewCardToken shows a blocking
 * progress dialog and unhooks the continue listener. Both token callbacks call progressDismiss,
 * which rehooks it, before reporting through the order interface.
 */
package com.selmetec.mookieapp.ui.store;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreCardDetails;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.UiBox;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Calendar;

public class StoreCheckoutBillingFragment extends StoreCheckoutBaseFragment implements View.OnClickListener {
    /**
     * One static fragment is shared by every newInstance call, so the pager and any other caller
     * get the same object.
     */
    private static StoreCheckoutBillingFragment instance;
    /**
     * Progress dialog of the running token request; progressDismiss sets it back to null when the
     * request ends.
     */
    private ProgressDialog dialog;

    /**
     * Creates the shared fragment on the first call only; every call, including later ones,
     * replaces its order interface with the one passed in.
     */
    public static StoreCheckoutBillingFragment newInstance(StoreOrderCheckoutInterface orderInterface) {
        if (instance == null) {
            instance = new StoreCheckoutBillingFragment();
        }
        instance.setOrderInterface(orderInterface);
        return instance;
    }

    /**
     * Retaining the instance keeps this fragment object, and so its dialog field, across activity
     * recreation such as rotation.
     */
    public StoreCheckoutBillingFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_store_checkout_billing, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        // Enter name as it appears on card
        EditText editStoreCheckoutBillingCardName = (EditText)rootView.findViewById(R.id.editStoreCheckoutBillingCardName);
        // The AllCaps filter uppercases the name as it is typed, so the stored name is always in
        // capitals.
        editStoreCheckoutBillingCardName.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        TextView txtStoreCheckoutBillingCardName = (TextView)rootView.findViewById(R.id.txtStoreCheckoutBillingCardName);
        txtStoreCheckoutBillingCardName.setTypeface(MookieApp.fonts().getLightTypeface());
        // Card Number
        TextView txtStoreCheckoutBillingCardNumber = (TextView)rootView.findViewById(R.id.txtStoreCheckoutBillingCardNumber);
        txtStoreCheckoutBillingCardNumber.setTypeface(MookieApp.fonts().getLightTypeface());
        // Expiration Date
        TextView txtStoreCheckoutBillingCardExpiration = (TextView)rootView.findViewById(R.id.txtStoreCheckoutBillingCardExpiration);
        txtStoreCheckoutBillingCardExpiration.setTypeface(MookieApp.fonts().getLightTypeface());
        // Security Code: CVV/CSC
        TextView txtStoreCheckoutBillingCardSecurityCode = (TextView)rootView.findViewById(R.id.txtStoreCheckoutBillingCardSecurityCode);
        txtStoreCheckoutBillingCardSecurityCode.setTypeface(MookieApp.fonts().getLightTypeface());
        // Title
        TextView txtStoreCheckoutBillingTitle = (TextView)rootView.findViewById(R.id.txtStoreCheckoutBillingTitle);
        txtStoreCheckoutBillingTitle.setTypeface(MookieApp.fonts().getLightTypeface());
        // Info
        TextView txtStoreCheckoutBillingInfo = (TextView)rootView.findViewById(R.id.txtStoreCheckoutBillingInfo);
        txtStoreCheckoutBillingInfo.setTypeface(MookieApp.fonts().getCondensedTypeface());
        // Continue
        TextView txtStoreCheckoutBillingContinueBtn = (TextView)rootView.findViewById(R.id.txtStoreCheckoutBillingContinueBtn);
        txtStoreCheckoutBillingContinueBtn.setTypeface(MookieApp.fonts().getLightTypeface());
        TextView txtStoreCheckoutBillingContinueBtnHint = (TextView)rootView.findViewById(R.id.txtStoreCheckoutBillingContinueBtnHint);
        txtStoreCheckoutBillingContinueBtnHint.setTypeface(MookieApp.fonts().getCondensedTypeface());
        // continue button
        rootView.findViewById(R.id.layoutStoreCheckoutBillingContinueBtn).setOnClickListener(this);
        // initial scroll
        UiBox.initialScrollTop((ScrollView)rootView.findViewById(R.id.layoutStoreCheckoutBilling));
    }

    /**
     * Opens a picker of four labelled cases and fills the whole form with one fixed name, CVC 123
     * and expiry 3/18, plus a card number picked by the chosen item; it does nothing when the view
     * is gone.
     */
    public void fillIncorrectData() {
        if(getView() != null) {
            final View rootView = getView();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(new String[]{"Declined", "Fraudulent", "Incorrect CVC", "Expired"},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((EditText)rootView.findViewById(R.id.editStoreCheckoutBillingCardName)).setText("JANE SAMPLE");
                            ((EditText)rootView.findViewById(R.id.editStoreCheckoutBillingCardSecurityCode)).setText("123");
                            ((EditText)rootView.findViewById(R.id.editStoreCheckoutBillingCardExpMonth)).setText("3");
                            ((EditText)rootView.findViewById(R.id.editStoreCheckoutBillingCardExpYear)).setText("18");
                            // which is the index of the tapped item in the labels array, 0 to 3,
                            // so each label gets its own card number.
                            if(which == 0)
                                ((EditText)rootView.findViewById(R.id.editStoreCheckoutBillingCardNumber)).setText("4000000000000002");
                            else if(which == 1)
                                ((EditText)rootView.findViewById(R.id.editStoreCheckoutBillingCardNumber)).setText("4100000000000019");
                            else if(which == 2)
                                ((EditText)rootView.findViewById(R.id.editStoreCheckoutBillingCardNumber)).setText("4000000000000127");
                            else if(which == 3)
                                ((EditText)rootView.findViewById(R.id.editStoreCheckoutBillingCardNumber)).setText("4000000000000069");
                        }
                    });
            builder.show();
        }
    }

    public void refresh() {
    }

    @Override
    public void onClick(View v) {
        // Only the continue area registers this listener, so that id is the only case handled.
        switch (v.getId()) {
            case R.id.layoutStoreCheckoutBillingContinueBtn:
                StoreCardDetails cardDetails = readFormCardDetails();
                if(cardDetails != null) {
                    boolean needNewToken;
                    // With no saved card on the order a token is always needed; otherwise
                    // StoreCardDetails.equals decides whether the form changed since the last
                    // token.
                    if(getOrderCardDetails() == null)
                        needNewToken = true;
                    else
                        needNewToken = !cardDetails.equals(getOrderCardDetails());
                    if (needNewToken) {
                        getNewCardToken(cardDetails);
                    } else { // use old token
                        // The token already stored on the order is kept and no network request is
                        // made.
                        getOrderInterface().onCardDetailsUnchanged();
                    }
                }
                break;
        }
    }

    private void disableContinueButton() {
        if(getView() != null) {
            getView().findViewById(R.id.layoutStoreCheckoutBillingContinueBtn).setOnClickListener(null);
        }
    }

    private void enableContinueButton() {
        if(getView() != null) {
            getView().findViewById(R.id.layoutStoreCheckoutBillingContinueBtn).setOnClickListener(this);
        }
    }

    private void progressShow() {
        // Removing the click listener stops a second tap from starting another token request while
        // one is running. The dialog cannot be cancelled, so the listener comes back when the
        // request ends.
        disableContinueButton();
        // A new dialog is made for each request; setCancelable(false) means the user cannot
        // dismiss it, so only progressDismiss closes it.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Please wait...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void progressDismiss() {
        if (dialog != null) {
            // The dialog is dismissed only while it shows and its activity is alive, yet the field
            // is cleared and the button rehooked in every case.
            if (dialog.isShowing() && getActivity() != null && !getActivity().isFinishing())
                dialog.dismiss();
            dialog = null;
        }
        enableContinueButton();
    }

    /**
     * Sends the card to Stripe for a token; progressShow runs first and each callback path calls
     * progressDismiss, so the button is blocked for the whole request.
     */
    private void getNewCardToken(final StoreCardDetails card) {
        progressShow();
        // create new card token
        Stripe stripe = new Stripe(MookieApp.get());
        // stripeCard is final so the success callback can read its brand and last four digits
        // after the request.
        final Card stripeCard = new Card(card.getNumber(), card.getExpMonth(), card.getExpYear(), card.getCVC());
        String publishableKey = "pk_live_YOUR_PUBLISHABLE_KEY";
        stripe.createToken(
                stripeCard,
                publishableKey,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        // get token ID
                        card.setTokenId(token.getId());
                        // get card type
                        card.setType(stripeCard.getBrand());
                        // get last 4 card digits
                        card.setLast4(stripeCard.getLast4());
                        // done
                        getOrderInterface().onCardDetailsOK(card);
                        // The order takes the card after onCardDetailsOK is called and before the
                        // dialog closes; onOrderUpdated comes last, once the order holds the
                        // tokenised card.
                        getOrder().setCardDetails(card);
                        progressDismiss();
                        getOrderInterface().onOrderUpdated(getOrder());
                    }

                    // On failure the order's card details are left as they were, so the next
                    // continue tap compares against the old card and requests again.
                    public void onError(Exception error) {
                        progressDismiss();
                        getOrderInterface().onCardDetailsError(error);
                    }
                }
        );
    }

    /**
     * Checks the fields in a fixed order (name, number, CVC, month, year, then numeric parsing,
     * then checkCardData) and stops at the first failure with an alert on that field. The name is
     * only checked for being non-empty and is not stored in the returned details.
     */
    private StoreCardDetails readFormCardDetails() {
        // card details, set only when all checks pass
        StoreCardDetails cardDetails = null;
        // read name
        EditText editStoreCheckoutBillingCardName = (EditText)getView().findViewById(R.id.editStoreCheckoutBillingCardName);
        String cardName = editStoreCheckoutBillingCardName.getText().toString();
        if(cardName.length()==0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCheckoutBillingCardName, "You must enter name as appears on the card.");
            return null;
        }
        // read card number
        EditText editStoreCardDetailsNumber = (EditText)getView().findViewById(R.id.editStoreCheckoutBillingCardNumber);
        String cardNumber = editStoreCardDetailsNumber.getText().toString();
        if(cardNumber.length()==0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCardDetailsNumber, "You must enter card number.");
            return null;
        }
        // read card security code
        EditText editStoreCardDetailsCVC = (EditText)getView().findViewById(R.id.editStoreCheckoutBillingCardSecurityCode);
        String cardCVC = editStoreCardDetailsCVC.getText().toString();
        if(cardCVC.length()==0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCardDetailsCVC, "You must enter CVC number.");
            return null;
        }
        // read card expiration month
        EditText editStoreCardDetailsExpMonth = (EditText)getView().findViewById(R.id.editStoreCheckoutBillingCardExpMonth);
        String txtCardExpMonth = editStoreCardDetailsExpMonth.getText().toString();
        if(txtCardExpMonth.length()==0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCardDetailsExpMonth, "You must enter expiration month in MM format, for example: 10");
            return null;
        }
        // read card expiration year
        EditText editStoreCardDetailsExpYear = (EditText)getView().findViewById(R.id.editStoreCheckoutBillingCardExpYear);
        String txtCardExpYear = editStoreCardDetailsExpYear.getText().toString();
        if(txtCardExpYear.length()==0) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCardDetailsExpYear, "You must enter expiration year in YY format, for example: enter 19 for year 2019");
            return null;
        }
        // check expiration month number
        int cardExpMonth = getInteger(editStoreCardDetailsExpMonth);
        // -1 marks text that is not an integer, such as "1a" or a number too large for int; typing
        // -1 itself is rejected the same way.
        if(cardExpMonth == -1) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCardDetailsExpMonth, "Expiration month is not valid.");
            return null;
        }
        // check expiration year number
        int cardExpYear = getInteger(editStoreCardDetailsExpYear);
        if(cardExpYear == -1) {
            UiBox.alertOnView(getActivity(), null, 0, editStoreCardDetailsExpYear, "Expiration year is not valid.");
            return null;
        }
        // Two-digit years are moved into the 2000s, so 19 becomes 2019, while 2019 typed in full
        // stays as it is.
        if(cardExpYear < 100)
            cardExpYear += 2000;
        // check combination of values
        if(checkCardData(cardNumber, cardExpMonth, cardExpYear, cardCVC)) {
            cardDetails = new StoreCardDetails();
            cardDetails.setNumber(cardNumber);
            cardDetails.setCVC(cardCVC);
            cardDetails.setExpMonth(cardExpMonth);
            cardDetails.setExpYear(cardExpYear);
        }
        return cardDetails;
    }

    /**
     * Parses the field as a decimal int and returns -1 when parsing fails; the exception is only
     * logged.
     */
    private int getInteger(EditText edit) {
        int result = -1;
        try {
            result = Integer.parseInt(edit.getText().toString());
        } catch (NumberFormatException e) {
            DebugBox.out(e);
        }
        return result;
    }

    /**
     * Runs the card checks in order and toasts only the first failure. It returns true only when
     * the number, CVC and expiry date pass the Card checks, the month is 1 to 12, and the year is
     * from this calendar year to ten years ahead.
     */
    private boolean checkCardData(String cardNumber, int cardExpMonth, int cardExpYear, String cardCVC) {
        boolean result = false;
        Card card = new Card(cardNumber, cardExpMonth, cardExpYear, cardCVC);
        if (!card.validateNumber()) {
            Toast.makeText(MookieApp.get(), "Card number is not valid.", Toast.LENGTH_SHORT).show();
        } else if (cardCVC != null && !card.validateCVC()) {
            Toast.makeText(MookieApp.get(), "CVC number is not valid.", Toast.LENGTH_SHORT).show();
        } else if (!card.validateExpiryDate()) {
            Toast.makeText(MookieApp.get(), "Expiration date is not valid.", Toast.LENGTH_SHORT).show();
        } else if(cardExpMonth < 1 || cardExpMonth > 12) {
            Toast.makeText(MookieApp.get(), "Expiration month must be between 1 and 12.", Toast.LENGTH_SHORT).show();
        } else {
            // For example, with a current year of 2019 the accepted years are 2019 to 2029
            // inclusive.
            int minYear = Calendar.getInstance().get(Calendar.YEAR);
            int maxYear = minYear + 10;
            if(cardExpYear < minYear || cardExpYear > maxYear) {
                Toast.makeText(MookieApp.get(), "Expiration year must be between "+minYear+" and "+maxYear+".", Toast.LENGTH_SHORT).show();
            } else {
                DebugBox.out("Valid card: " + card.getType());
                result = true;
            }
        }
        return result;
    }
}

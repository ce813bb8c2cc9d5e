/*
 * Runs a three-step checkout (address, billing, submit) for a StoreOrder taken from the launching
 * intent. A pager with swiping turned off holds the steps, and it moves only through selectPage.
 * Breadcrumb taps and the StoreOrderCheckoutInterface callbacks both reach selectPage, which
 * refuses a later step until the order holds the data from the earlier ones. A single order object
 * is shared: callbacks write into it, getOrder hands it out, and it goes back in the result
 * intent. Leaving ends with setResult, using the hash of "aborted" or "charged" as the result
 * code, and finish.
 */
package com.selmetec.mookieapp.ui.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.store.StoreAddress;
import com.selmetec.mookieapp.model.data.store.StoreCardDetails;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.ui.widgets.NonSwipeableViewPager;
import com.selmetec.mookieapp.util.DebugBox;

/**
 * One class serves as the pager's page-change listener, the breadcrumb click listener and the
 * checkout callback target, so every step change passes through this activity.
 */
public class StoreCheckoutActivity extends MookieBaseActivity
	implements StoreOrderCheckoutInterface, ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * The order being checked out. It arrives in the intent extra "order", is filled in by the
	 * callbacks and is returned to the caller on every exit path.
	 */
	private StoreOrder order;
	/**
	 * Provides the pages and holds the address, billing and submit fragments, whose refresh is
	 * called before the matching page is shown.
	 */
	private StoreCheckoutPagerAdapter adapterStoreCheckoutPager;
	private NonSwipeableViewPager pagerStoreCheckout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras=getIntent().getExtras();
		// getExtras returns null when the intent has no extras, so the caller must always supply a
		// Serializable StoreOrder under "order".
		order=(StoreOrder)extras.getSerializable("order");
		
		// Inflate the layout
		setContentView(R.layout.activity_store_checkout);
		
		//Init views
		initViews();

		//Setup ActionBar
		if (getSupportActionBar()!=null) {
			getSupportActionBar().setTitle("Order Checkout");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}

	/**
	 * Initialize the views
	 */
	private void initViews() {
		// ViewPager and its adapters
		adapterStoreCheckoutPager=new StoreCheckoutPagerAdapter(
			getSupportFragmentManager(), this);
		
		pagerStoreCheckout=(NonSwipeableViewPager)findViewById(R.id.pagerStoreCheckout);
		pagerStoreCheckout.setAdapter(adapterStoreCheckoutPager);
		// The offscreen limit equals the adapter's page count, so every page stays attached while
		// another one is shown and any fragment can be refreshed.
		pagerStoreCheckout.setOffscreenPageLimit(adapterStoreCheckoutPager.getCount());
		// With swiping disabled, the user can change step only through selectPage and its checks.
		pagerStoreCheckout.setPagingEnabled(false);
		pagerStoreCheckout.addOnPageChangeListener(this);
		
		// Set initial page and its title
		setPageTitle(0);
		// Refreshes the address fragment, then posts the move to its pager index.
		selectPage(R.layout.fragment_store_checkout_address);
		
		// OnCLickListeners for top navigation buttons
		findViewById(R.id.txtStoreCheckoutBreadcrumbAddress).setOnClickListener(this);
		findViewById(R.id.txtStoreCheckoutBreadcrumbBilling).setOnClickListener(this);
		// All three breadcrumb labels route to onClick below.
		findViewById(R.id.txtStoreCheckoutBreadcrumbSubmit).setOnClickListener(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_store_checkout, menu);
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		// The Up arrow goes through the same confirmation as the back key instead of finishing
		// directly.
		case android.R.id.home :
			onLeaveCheckout();
			ret=true;
			break;
			
		default :
			// Any other item gets the default handling and its return value.
			ret=super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		//Ask user confirmation
		onLeaveCheckout();
	}
	
	/**
	 * Ask confirmation for leaving checkout
	 */
	private void onLeaveCheckout() {
		//Dialog to confirm
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("Do you want to leave checkout?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		        	 //Dismiss
		           	 dialog.dismiss();
		    		 DebugBox.out("Checkout aborted.");

		    		 //Abort order
		    	   	 if (getOrder().getObjectId()!=null && 
		    			(order.getStatus().equals("new") || order.getStatus().equals("charge_fail"))) {
		    		   	  // An order is marked aborted locally and on the server only if it
		    		   	  // already has a server id and is still "new" or "charge_fail". Any other
		    		   	  // order simply closes.
		    		   	  order.setStatus("aborted");
		    	   		  
		    		   	  // The server abort is not awaited: abortOrder below finishes the
		    		   	  // activity right after the task is started.
		    		   	  AbortOrderTask task=new AbortOrderTask();
		    		   	  Bundle params=new Bundle();
		    		   	  params.putSerializable("userProfile", MookieApp.model().getUser().getUserProfile());
		    		   	  // The id is sent as text, whatever type getObjectId returns.
		    		   	  params.putString("orderId", String.valueOf(order.getObjectId()));
		    		   	  task.executeParallel(params);
		    	   	 }
		    	   	 
		    		 //Close activity
		    		 abortOrder();
		           }
		    });
		// Choosing No only closes the dialog and leaves the user on the current step.
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		            // Canceled
		           	dialog.dismiss();
		           }
		   });
		 
		builder.show();
	}

	/**
	 * Abort the order checkout 
	 */
	private void abortOrder() {
		// The result code is the String hash of "aborted", so the caller must compare against
		// "aborted".hashCode() rather than RESULT_OK or RESULT_CANCELED.
		int resultCode="aborted".hashCode();
		Intent resultData=new Intent();
		// The order is returned even on abort. Its status reads "aborted" only if the server-abort
		// branch ran.
		resultData.putExtra("order", order);
		setResult(resultCode, resultData);
		finish();
	}
	
	/**
	 * Select a page of the checkout form
	 * @param layoutId the layout id of the page to select
	 */
	private void selectPage(int layoutId) {
		//Check it's possible to go to that page?
		if (layoutId==R.layout.fragment_store_checkout_address) {
			//Refresh data about order addresses/extra info
			adapterStoreCheckoutPager.addressFragment.refresh();
		} else if (layoutId==R.layout.fragment_store_checkout_billing) {
			// Billing needs a shipping address. Without one a toast is shown, the method returns
			// early, and the pager stays where it is.
			if (order.getShippingAddress()==null) {
				Toast.makeText(MookieApp.get(), "You need to enter shipping address.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			//Refresh data about the order billing info
			adapterStoreCheckoutPager.billingFragment.refresh();
		} else if (layoutId==R.layout.fragment_store_checkout_submit) {
			// Submit needs both earlier steps. They are checked in order, so only the first
			// missing one is reported.
			if (order.getShippingAddress()==null) {
				Toast.makeText(MookieApp.get(), "You need to enter shipping address.", Toast.LENGTH_SHORT).show();
				return;
			}
			if (getOrder().getCardDetails()==null) {
				Toast.makeText(MookieApp.get(), "You need to enter billing details.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			//Refresh data about order payment/submit
			adapterStoreCheckoutPager.submitFragment.refresh();
		}
			
		//Set active page
		final int index=adapterStoreCheckoutPager.getLayoutIndex(layoutId);
		// getLayoutIndex gives -1 for a layout the adapter does not hold, and then nothing moves.
		// Otherwise the change is posted, so it runs later on the UI thread rather than inside the
		// current callback.
		if (index!=-1) {
			pagerStoreCheckout.post(new Runnable() {
				public void run() {
					pagerStoreCheckout.setCurrentItem(index);
				}
			});
		}
	}
	
	/**
	 * Highlight the current page in the breadcrumb bar
	 * @param item page index
	 */
	private void setPageTitle(int item) {
		// Bold marks the current step: 0 is address, 1 is billing, 2 is submit, matching pager
		// positions. Any other index leaves the labels unchanged.
		if (item==0) {
			final TextView txt1=(TextView)findViewById(R.id.txtStoreCheckoutBreadcrumbAddress);
			txt1.setText(Html.fromHtml("<b>ADDRESS</b>"));
			
			final TextView txt2=(TextView)findViewById(R.id.txtStoreCheckoutBreadcrumbBilling);
			txt2.setText(Html.fromHtml("BILLING"));
			
			final TextView txt3 = (TextView)findViewById(R.id.txtStoreCheckoutBreadcrumbSubmit);
			txt3.setText(Html.fromHtml("SUBMIT"));
		}
			
		else if (item==1) {
			final TextView txt1=(TextView)findViewById(R.id.txtStoreCheckoutBreadcrumbAddress);
			txt1.setText(Html.fromHtml("ADDRESS</b>"));
			
			final TextView txt2=(TextView)findViewById(R.id.txtStoreCheckoutBreadcrumbBilling);
			txt2.setText(Html.fromHtml("<b>BILLING</b>"));
			
			final TextView txt3 = (TextView)findViewById(R.id.txtStoreCheckoutBreadcrumbSubmit);
			txt3.setText(Html.fromHtml("SUBMIT"));
		}
			
		else if (item==2) {
			final TextView txt1=(TextView)findViewById(R.id.txtStoreCheckoutBreadcrumbAddress);
			txt1.setText(Html.fromHtml("ADDRESS"));
			
			final TextView txt2=(TextView)findViewById(R.id.txtStoreCheckoutBreadcrumbBilling);
			txt2.setText(Html.fromHtml("BILLING"));
			
			final TextView txt3 = (TextView)findViewById(R.id.txtStoreCheckoutBreadcrumbSubmit);
			txt3.setText(Html.fromHtml("<b>SUBMIT</b>"));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.selmetec.mookieapp.ui.store.StoreOrderCheckoutInterface#onShippingAddressEntered(com.selmetec.mookieapp.model.data.store.StoreAddress)
	 */
	@Override
	public void onShippingAddressEntered(StoreAddress address) {
		//Set shipping address in order object
		order.setShippingAddress(address);
		//Go to payment page
		selectPage(R.layout.fragment_store_checkout_billing);
	}
	
	/* (non-Javadoc)
	 * @see com.selmetec.mookieapp.ui.store.StoreOrderCheckoutInterface#onCardDetailsEntered(com.selmetec.mookieapp.model.data.store.StoreCardDetails)
	 */
	@Override
	public void onCardDetailsEntered(StoreCardDetails card) {
		//Log the new card details
		String msg="Checking new card details: + "+card.toString();
		// Only logs. The card is not stored in the order and the page does not change here.
		DebugBox.out(msg);
	}
	
	/* (non-Javadoc)
	 * @see com.selmetec.mookieapp.ui.store.StoreOrderCheckoutInterface#onCardDetailsUnchanged()
	 */
	@Override
	public void onCardDetailsUnchanged() {
		// Unchanged card details jump straight to submit, but selectPage still requires the order
		// to hold card details.
		DebugBox.out("Card details data unchanged.");
		
		//Go to submit page
		selectPage(R.layout.fragment_store_checkout_submit);
	}
	
	/* (non-Javadoc)
	 * @see com.selmetec.mookieapp.ui.store.StoreOrderCheckoutInterface#onCardDetailsOK(com.selmetec.mookieapp.model.data.store.StoreCardDetails)
	 */
	@Override
	public void onCardDetailsOK(StoreCardDetails card) {
		//Card is OK
		DebugBox.out("Card OK");
	}

	/* (non-Javadoc)
	 * @see com.selmetec.mookieapp.ui.store.StoreOrderCheckoutInterface#onCardDetailsError(java.lang.Exception)
	 */
	@Override
	public void onCardDetailsError(Exception ex) {
		//Card details are invalid
		String msg="Card details are not valid. Please check.";
		// The exception text is logged and a long toast is shown. The pager stays on billing
		// because no page change follows.
		DebugBox.out(msg);
		DebugBox.out(ex.getLocalizedMessage());
		Toast.makeText(MookieApp.get(), msg, Toast.LENGTH_LONG).show();
	}

	/* (non-Javadoc)
	 * @see com.selmetec.mookieapp.ui.store.StoreOrderCheckoutInterface#onOrderCreated(com.selmetec.mookieapp.model.data.store.StoreOrder)
	 */
	@Override
	public void onOrderCreated(StoreOrder order) {
		// The parameter shadows the field, so the token logged is from the passed order, which
		// must carry card details or this throws NullPointerException.
		DebugBox.out("New Token: "+order.getCardDetails().getTokenId());
		//Go to submit page
		selectPage(R.layout.fragment_store_checkout_submit);
	}

	/* (non-Javadoc)
	 * @see com.selmetec.mookieapp.ui.store.StoreOrderCheckoutInterface#onOrderUpdated(com.selmetec.mookieapp.model.data.store.StoreOrder)
	 */
	@Override
	public void onOrderUpdated(StoreOrder order) {
		// Same as onOrderCreated: logs the updated token, then moves to submit through the usual
		// checks.
		DebugBox.out("Updated Token: "+order.getCardDetails().getTokenId());
		//Go to submit page
		selectPage(R.layout.fragment_store_checkout_submit);
	}

	/* (non-Javadoc)
	 * @see com.selmetec.mookieapp.ui.store.StoreOrderCheckoutInterface#onSubmitRequested()
	 */
	@Override
	public void onSubmitRequested() {
	}
	@Override
	public void onOrderChargeOK() {
		//Show success message
	    AlertDialog.Builder builder=new AlertDialog.Builder(StoreCheckoutActivity.this);
	    builder.setTitle("Order completed");
	    // The e-mail comes from the current user in the app model and is shown inside the
	    // thank-you text.
	    String email=MookieApp.model().getUser().getEmail();
	    builder.setMessage("Thank you for the order.\n\nPlease check your e-mail "+email+" for the invoice.");
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int whichButton) {
	    		   		dialog.dismiss();
	    		   }
	    });
	    // The result is set and the activity finished from the dismiss listener, so this happens
	    // when OK dismisses the dialog. The code is the hash of "charged".
	    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				//Finish
				int resultCode="charged".hashCode();
		    	Intent resultData=new Intent();
		    	resultData.putExtra("order", order);
		    	setResult(resultCode, resultData);
		    	finish();						
			}
	    });
	    // The dialog is not cancelable, so back or an outside tap cannot dismiss it; OK is the
	    // only way out.
	    builder.setCancelable(false);
	    builder.show();
	}
	@Override
	public void onOrderChargeFail() {
			//Show failure message
		    AlertDialog.Builder builder=new AlertDialog.Builder(StoreCheckoutActivity.this);
		    builder.setTitle("Order NOT completed");
		    builder.setMessage("Please check billing details and try again.");
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int whichButton) {
		    		   		//Dismiss
		    		   		dialog.dismiss();
	
		    		   		//Go back to billing details and allow the user to try again
		    		   		selectPage(R.layout.fragment_store_checkout_billing);
		    		   }
		    });
			 
			 builder.setCancelable(false);
			 builder.show();
	}

	/* (non-Javadoc)
	 * @see com.selmetec.mookieapp.ui.store.StoreOrderCheckoutInterface#getOrder()
	 */
	@Override
	public StoreOrder getOrder() {
		// Returns the field itself, so changes made through this reference also appear in the
		// result intent.
		return order;
	}


	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
	 */
	@Override
	public void onPageSelected(int position) {
		// Keeps the bold breadcrumb in step with whichever page the pager actually shows,
		// including moves posted by selectPage.
		setPageTitle(position);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Breadcrumb taps go through the same checks, so jumping ahead to a step whose earlier
		// data is missing only shows a toast.
		switch (view.getId()) {
			case R.id.txtStoreCheckoutBreadcrumbAddress:
				selectPage(R.layout.fragment_store_checkout_address);
				break;
			case R.id.txtStoreCheckoutBreadcrumbBilling:
				selectPage(R.layout.fragment_store_checkout_billing);
				break;
			case R.id.txtStoreCheckoutBreadcrumbSubmit:
				selectPage(R.layout.fragment_store_checkout_submit);
				break;
		}
	}
	
	////////////////////////////////////////////////////////
	// TASKS
	////////////////////////////////////////////////////////

	/* Task for aborting an order */
	private class AbortOrderTask extends ThreadedAsyncTask<Bundle, Void, Void> {

		/**
		 * Aborts the order on the server using the bundle built in onLeaveCheckout. Nothing in the
		 * activity waits for or reacts to the task finishing.
		 */
		@Override
		protected Void onBackgroundTask(Bundle... params) throws Exception {
			//Get params
			Bundle bundle=params[0];
			// These keys must match the ones put into the bundle in onLeaveCheckout, or the values
			// come back null.
			UserProfile userProfile=(UserProfile)bundle.getSerializable("userProfile");
			String orderId=bundle.getString("orderId");
			
			//Abort order on server
			MookieApp.api().storeAbortOrder(userProfile, orderId);
			// No result is produced. The task only sends the storeAbortOrder call.
			return null;
		}
	}
}

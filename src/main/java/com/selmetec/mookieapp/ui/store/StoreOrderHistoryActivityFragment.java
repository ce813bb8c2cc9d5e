/*
 * Lists store orders for the user profile in the fragment arguments, and loads them with a
 * background task that calls the app API. The first start or a pull gesture runs a full reload
 * that replaces the list. Scrolling to the bottom while the list is idle runs an automatic load
 * that appends orders updated after the last one shown. itemsOrders is shared by the adapter, the
 * scroll logic and the task, and isLoading allows at most one task at a time. An empty result
 * marks the end of the data, and tapping an order opens StoreOrderActivity with that order.
 */
package com.selmetec.mookieapp.ui.store;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.DebugBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StoreOrderHistoryActivityFragment extends Fragment {
	private UserProfile userProfile;
	private final List<StoreOrder> itemsOrders = new ArrayList<StoreOrder>();
	private StoreOrderHistoryAdapter adapterOrders;
	private GetStoreOrderHistoryTask getStoreOrderHistoryTask;
	/**
	 * Set after each result that arrives while the view exists; onStart treats null here as
	 * meaning the first load is still due.
	 */
	private Date lastRefreshTime;
	/**
	 * True once a load returns no orders; it blocks scroll-triggered loads until a later load
	 * returns some.
	 */
	private boolean reachedEndOfData = false;
	/**
	 * Guards refreshItems so only one task runs at a time; cleared in onPostExecute or when an
	 * unfinished task is cancelled.
	 */
	private boolean isLoading = false;
	/**
	 * Shared by newInstance, so every call in the process gets the same fragment.
	 */
	private static StoreOrderHistoryActivityFragment instance;

	public StoreOrderHistoryActivityFragment() {
		// Keeping the instance across configuration changes keeps itemsOrders and lastRefreshTime,
		// so onStart skips the reload after rotation.
		setRetainInstance(true);
	}

	public static StoreOrderHistoryActivityFragment newInstance() {
		if (instance == null) {
			instance = new StoreOrderHistoryActivityFragment();
		}

		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugBox.out("StoreOrderHistoryActivityFragment.onCreate");
		super.onCreate(savedInstanceState);

		// The arguments must carry a "userProfile" entry; it is handed to every load task.
		userProfile = (UserProfile) getArguments().getSerializable("userProfile");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugBox.out("StoreOrderHistoryActivityFragment.onCreateView");
		View fragmentView = inflater.inflate(R.layout.fragment_store_order_history, container, false);

		// The adapter wraps itemsOrders directly, so edits to that list show after
		// notifyDataSetChanged.
		adapterOrders = new StoreOrderHistoryAdapter(getActivity(), R.layout.fragment_store_order_history, itemsOrders);

		PullToRefreshListView pullToRefreshView = (PullToRefreshListView) fragmentView.findViewById(R.id.listStoreOrderHistory);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshItems(false);
			}
		});

		final ListView listStoreOrderHistory = pullToRefreshView.getRefreshableView();

		View listLoadingFooterView = inflater.inflate(R.layout.footer_loading_list, null, false);
		// Starts transparent; refreshItems fades it in only for automatic loads.
		listLoadingFooterView.setAlpha(0f);
		listStoreOrderHistory.addFooterView(listLoadingFooterView);

		View layoutStoreOrderHistoryListEmpty = inflater.inflate(R.layout.layout_empty_store_order_history_list, null);

		TextView txtStoreOrderHistoryListEmpty = (TextView) layoutStoreOrderHistoryListEmpty.findViewById(R.id.txtStoreOrderHistoryListEmpty);
		txtStoreOrderHistoryListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());

		// Shown in place of the list while the adapter holds no orders.
		pullToRefreshView.setEmptyView(layoutStoreOrderHistoryListEmpty);

		listStoreOrderHistory.setAdapter(adapterOrders);
		listStoreOrderHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);

				// Rows such as the loading footer do not yield a StoreOrder, so only order rows
				// open the detail screen.
				if (item instanceof StoreOrder) {
					StoreOrder order = (StoreOrder) item;

					Intent intent = new Intent(getActivity(), StoreOrderActivity.class);
					intent.putExtra("order", order);

					startActivity(intent);
				}
			}
		});

		listStoreOrderHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * The index of the first visible item when the user scrolls
			 * the list
			 */
			private int firstVisibleItem;

			/**
			 * The count of visible items when the user scrolls the list
			 */
			private int visibleItemCount;

			/**
			 * The total count of items in the list
			 */
			private int totalItemCount;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// This sum reaches totalItemCount when the last row, footer included, is on
					// screen. For example, first 5 with 6 visible gives 11, and with a total of 11
					// an automatic load starts.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (!reachedEndOfData && (lastInScreen == totalItemCount)) {
						refreshItems(true);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			                     int totalItemCount) {
				// Cached here because onScrollStateChanged receives no positions of its own.
				this.firstVisibleItem = firstVisibleItem;
				this.visibleItemCount = visibleItemCount;
				this.totalItemCount = totalItemCount;
			}
		});

		return fragmentView;
	}

	private void refreshItems(boolean automatic) {
		DebugBox.out("StoreOrderHistoryActivityFragment.refreshItems(" + automatic + ")");

		// Ignores the call while a task runs; that task's onPostExecute still ends the pull
		// indicator.
		if (!isLoading) {
			isLoading = true;

			// Only scroll-triggered loads show the footer spinner; full reloads rely on the pull
			// indicator or the layout spinner.
			if (automatic) {
				if (getView() != null) {
					PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listStoreOrderHistory);
					ListView listStoreOrderHistory = pullToRefreshView.getRefreshableView();
					View listLoadingFooterView = listStoreOrderHistory.findViewById(R.id.listLoadingFooterView);

					listLoadingFooterView.setVisibility(View.VISIBLE);

					TextView txtListLoadingFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
					txtListLoadingFooter.setText("Loading... ");
					listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.VISIBLE);
					listLoadingFooterView.animate()
						.alpha(1f)
						.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
				}
			}

			getStoreOrderHistoryTask = new GetStoreOrderHistoryTask();

			Bundle params = new Bundle();
			// The task reads automatic to choose between replacing and appending. No loadCount is
			// put here, so the task falls back to 10.
			params.putBoolean("automatic", automatic);
			params.putSerializable("userProfile", userProfile);

			getStoreOrderHistoryTask.execute(params);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The first load runs only when nothing has loaded yet and the list is empty. Otherwise
		// the spinner is hidden because data is already shown.
		if (lastRefreshTime == null) {
			if (itemsOrders.size() == 0) {
				refreshItems(false);
			}
			else {
				setLoadingSpinnerVisible(false);
			}
		}
		else {
			setLoadingSpinnerVisible(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cancels an unfinished task and clears isLoading so the next view can start loads again.
		if (getStoreOrderHistoryTask != null && getStoreOrderHistoryTask.getStatus() != AsyncTask.Status.FINISHED) {
			getStoreOrderHistoryTask.cancel(true);
			isLoading = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapterOrders = null;
	}

	private void setLoadingSpinnerVisible(boolean isVisible) {
		// Does nothing when no view exists, such as before onCreateView or after onDestroyView.
		if (getView() != null) {
			View layoutLoadingProgress = getView().findViewById(R.id.layoutLoadingProgress);
			layoutLoadingProgress.setVisibility((isVisible ? View.VISIBLE : View.GONE));
		}
	}

	private class GetStoreOrderHistoryTask extends ThreadedAsyncTask<Bundle, Void, List<StoreOrder>> {
		private boolean automatic;

		public GetStoreOrderHistoryTask() {
			super();
		}

		@Override
		protected List<StoreOrder> onBackgroundTask(Bundle... params) throws Exception {
			Bundle param = params[0];

			// Stored on the task so onPostExecute and onSuccess know which kind of load finished.
			automatic = param.getBoolean("automatic");
			int loadCount = param.getInt("loadCount", 10);
			UserProfile userProfile = (UserProfile) param.getSerializable("userProfile");

			Timestamp laterThan = null;
			// An automatic load asks for orders after the updatedAt of the last order shown; a
			// full reload passes null. For example, with 10 orders the 10th one's timestamp
			// becomes laterThan.
			if (automatic && itemsOrders.size() > 0) {
				laterThan = itemsOrders.get(itemsOrders.size() - 1).getUpdatedAt();
			}

			return MookieApp.api().storeGetOrderHistory(userProfile, laterThan, loadCount);
		}

		@Override
		protected void onPostExecute(List<StoreOrder> result) {
			// The UI is touched only while the activity is alive and the view exists.
			// onRefreshComplete ends the pull indicator for either kind of load.
			if (getActivity() != null && !getActivity().isFinishing()) {
				if (getView() != null) {
					setLoadingSpinnerVisible(false);

					PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listStoreOrderHistory);
					pullToRefreshView.onRefreshComplete();
				}
			}

			super.onPostExecute(result);

			// A full reload scrolls back to the top so the replaced list starts at its first
			// order.
			if (!automatic) {
				if (getView() != null) {
					PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listStoreOrderHistory);
					ListView listStoreOrderHistory = pullToRefreshView.getRefreshableView();
					listStoreOrderHistory.setSelection(0);
				}
			}

			// Cleared last, so no new load can start while this one's UI updates are still
			// running.
			isLoading = false;
		}

		@Override
		protected void onSuccess(List<StoreOrder> result) {
			if (getView() != null) {
				PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listStoreOrderHistory);
				ListView listStoreOrderHistory = pullToRefreshView.getRefreshableView();
				View listLoadingFooterView = listStoreOrderHistory.findViewById(R.id.listLoadingFooterView);

				// A null result leaves the list unchanged but still records the refresh time.
				if (result != null) {
					boolean changed = false;
					if (!automatic) {
						// A full reload drops the old orders and always notifies, so the empty
						// view shows if the new result is empty.
						itemsOrders.clear();
						changed = true;
					}

					// An empty result counts as the end for either kind of load.
					reachedEndOfData = (result.size() == 0);

					// The footer stays visible with "~" and no spinner to mark the end.
					if (reachedEndOfData) {
						TextView txtListLoadingFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
						txtListLoadingFooter.setText("~");
						listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
					}
					else {
						// New orders go at the end, so the last item is the one used as laterThan
						// next time.
						itemsOrders.addAll(result);
						changed = true;

						listLoadingFooterView.animate()
							.alpha(0f)
							.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
						listLoadingFooterView.setVisibility(View.GONE);
					}

					if (changed) {
						adapterOrders.notifyDataSetChanged();
					}
				}

				lastRefreshTime = new Date();
			}
		}

		@Override
		protected void onFail() {
			// On failure a toast is shown and the footer is set to "~" without a spinner;
			// itemsOrders and reachedEndOfData stay unchanged.
			if (getActivity() != null && !getActivity().isFinishing()) {
				if (getView() != null) {
					Toast.makeText(MookieApp.get(), "Unable to get journal stories. Please try again later.", Toast.LENGTH_SHORT).show();

					PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.listStoreOrderHistory);
					ListView listStoreOrderHistory = pullToRefreshView.getRefreshableView();
					View listLoadingFooterView = listStoreOrderHistory.findViewById(R.id.listLoadingFooterView);

					TextView txtListLoadingFooter = (TextView) listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
					txtListLoadingFooter.setText("~");
					listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
				}
			}
		}
	}
}

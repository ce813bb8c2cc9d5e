/*
 * Shows the app-wide article list with pull-to-refresh, and loads more articles when scrolling
 * stops at the bottom. Both paths go through refreshItems, which starts a GetArticleListTask
 * asking for five articles while isLoading blocks overlapping loads. A pull-to-refresh clears the
 * shared model list and refills it. A scroll load appends articles fetched using the last
 * article's publish time. The task then updates the footer and the spinners and notifies the
 * adapter, which reads that same model list. onStart starts the first load only when nothing has
 * loaded yet and the list is empty.
 */
package com.selmetec.mookieapp.ui.article;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.api.ThreadedAsyncTask;
import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.types.Timestamp;
import com.selmetec.mookieapp.util.DebugBox;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Date;
import java.util.List;

public class ArticleListFragment extends Fragment {

	private ArticleListAdapter adapterArticles;
	private GetArticleListTask getArticleListTask;

	/**
	 * Set when a load returns an empty page. It stops scroll loads but not pull-to-refresh, and
	 * the next non-null result recomputes it.
	 */
	private boolean reachedEndOfData	= false;
	/**
	 * Keeps a second load from starting while one runs. Set in refreshItems; cleared in
	 * onPostExecute or onDestroyView.
	 */
	private boolean isLoading			= false;
	/**
	 * Set after each result that arrives while the view exists. onStart treats null as meaning
	 * nothing has loaded yet.
	 */
	private Date lastRefreshTime;

	/**
	 * Retained, so the fields above survive configuration changes while onCreateView rebuilds the
	 * views.
	 */
	public ArticleListFragment() {

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		DebugBox.out("ArticleListFragment.onCreateView");

		View fragmentView		= inflater.inflate(R.layout.fragment_article_list, container, false);	

		// A new adapter is made for each view, but it always wraps the model's list, which
		// GetArticleListTask changes in place.
		this.adapterArticles 	= new ArticleListAdapter(this.getActivity(), R.layout.fragment_article_list, MookieApp.model().getArticleList());

		// Init Pull-to-Refresh ListView
		PullToRefreshListView pullToRefreshView = (PullToRefreshListView)fragmentView.findViewById(R.id.listArticles);
		// Passing false marks a full refresh, which clears the list and sends no laterThan bound.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Do full pull-to-refresh...
				ArticleListFragment.this.refreshItems(false);
			}
		});
		
		final ListView listArticles	= pullToRefreshView.getRefreshableView();

		// Add "Loading..." footer
		View listLoadingFooterView 	= inflater.inflate(R.layout.footer_loading_list, null, false);
		// The footer starts fully transparent; refreshItems fades it in when a scroll load begins.
		listLoadingFooterView.setAlpha(0f);

		// The footer is added before setAdapter below, which older Android versions require.
		listArticles.addFooterView(listLoadingFooterView);

		View layoutArticleListEmpty = inflater.inflate(R.layout.layout_empty_article_list, null);
		TextView txtArticleListEmpty = (TextView)layoutArticleListEmpty.findViewById(R.id.txtArticleListEmpty);
		txtArticleListEmpty.setTypeface(MookieApp.fonts().getLightTypeface());
		
		ImageView imgArticleListEmpty = (ImageView)layoutArticleListEmpty.findViewById(R.id.imgArticleListEmpty);
		
		// If decoding throws an exception, it is logged and the empty view keeps its text without
		// the picture.
		try {
			
			imgArticleListEmpty.setImageBitmap(BitmapFactory.decodeResource(MookieApp.get().getResources(), R.drawable.dog1and5_525h));
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		pullToRefreshView.setEmptyView(layoutArticleListEmpty);

		listArticles.setAdapter(adapterArticles);

		listArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Tapping the footer returns no Article, so the instanceof check ignores it.
				Object item = parent.getItemAtPosition(position);

				if (item instanceof Article) {

					Article article		= (Article) item;

					Intent intent		= new Intent(ArticleListFragment.this.getActivity(), ArticleDetailActivity.class);
					intent.putExtra("article", article);
					startActivity(intent);
				}
			}
		});

		listArticles.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Latest values from onScroll, kept so the idle-state check can see where the list
			// stopped.
			private int visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == SCROLL_STATE_IDLE) {

					// For example, first visible 7 and 5 visible gives 12. With 12 items in total,
					// counting the footer, the bottom has been reached and a scroll load starts.
					int lastInScreen = firstVisibleItem + visibleItemCount;

					if (!reachedEndOfData && lastInScreen == totalItemCount) {

						ArticleListFragment.this.refreshItems(true);
					}
				}
			}


			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

				this.firstVisibleItem = firstVisibleItem;
				this.visibleItemCount = visibleItemCount;
				this.totalItemCount = totalItemCount;
			}
		});

		return fragmentView;
	}

	/**
	 * Passing true requests a scroll load that appends; passing false requests a full refresh that
	 * replaces the list. Calls made while isLoading is set are dropped, not queued.
	 */
	private void refreshItems(boolean automatic) {

		DebugBox.out("ArticleListFragment.refreshItems("+automatic+")");

		if (!isLoading) {

			isLoading = true;

			// The reference is replaced below, so any old task is cancelled first to keep two
			// tasks from editing the list.
			if (this.getArticleListTask != null) {

				this.getArticleListTask.cancel(true);
			}

			// Only scroll loads show the footer spinner, and only while the view exists.
			if (automatic && this.getView() != null) {

				// Hook on "Loading..." footer and start spinner
				PullToRefreshListView pullToRefreshView = (PullToRefreshListView)this.getView().findViewById(R.id.listArticles);
				ListView listArticles = pullToRefreshView.getRefreshableView();

				View listLoadingFooterView = listArticles.findViewById(R.id.listLoadingFooterView);
				listLoadingFooterView.setVisibility(View.VISIBLE);

				TextView txtListLoadingFooter = (TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter);
				txtListLoadingFooter.setText("Loading... ");

				View txtListLoadingFooterProgress = listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress);
				txtListLoadingFooterProgress.setVisibility(View.VISIBLE);

				listLoadingFooterView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
			}

			getArticleListTask = new GetArticleListTask();
			Bundle bundle = new Bundle();
			bundle.putBoolean("automatic", automatic);
			// Each load asks for five articles; the task's default of 10 applies only when this
			// key is missing.
			bundle.putInt("loadCount", 5);
			getArticleListTask.executeParallel(bundle);
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// On the first start, an empty model list triggers a full load. If the model already holds
		// articles, or a load has already succeeded, only the full-screen spinner is hidden.
		if (lastRefreshTime == null) {

			if (MookieApp.model().getArticleList().size() == 0) {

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

		// A running task is cancelled along with the view. isLoading is reset here so the
		// cancelled task cannot leave later refreshes blocked.
		if (getArticleListTask != null && getArticleListTask.getStatus() != AsyncTask.Status.FINISHED) {

			getArticleListTask.cancel(true);
			isLoading = false;
		}
	}
	
	/**
	 * Does nothing before the view exists or after it has been destroyed.
	 */
	private void setLoadingSpinnerVisible(boolean isVisible) {

		if(getView() != null) {

			View layoutLoadingProgress	= getView().findViewById(R.id.layoutLoadingProgress);
			layoutLoadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Fetches one page of articles in onBackgroundTask. onPostExecute resets the spinners and
	 * isLoading; onSuccess changes the list and the footer, and onFail reports the error.
	 */
	private class GetArticleListTask extends ThreadedAsyncTask<Bundle, Void, List<Article>> {

		/**
		 * Copied from the parameters so the UI callbacks know whether to append or replace.
		 */
		private boolean automatic;

		@Override
		protected List<Article> onBackgroundTask(Bundle... params) throws Exception {

			Bundle param			= params[0];
			automatic 				= param.getBoolean("automatic");
			int loadCount 			= param.getInt("loadCount", 10);

			Timestamp laterThan = null;

			// A scroll load passes the publish time of the last article in the list as laterThan.
			// A full refresh or an empty list passes null.
			if (automatic && MookieApp.model().getArticleList().size() > 0) {

				laterThan = MookieApp.model().getArticleList().get(MookieApp.model().getArticleList().size() - 1).getPublishedAt();
			}

			return MookieApp.api().articleLoadList(laterThan, loadCount);
		}

		@Override
		protected void onPostExecute(List<Article> result) {

			// The activity may be gone or finishing when the load ends, so the UI is touched only
			// while the view still exists.
			if (ArticleListFragment.this.getActivity() != null && !ArticleListFragment.this.getActivity().isFinishing() && ArticleListFragment.this.getView() != null) {

				ArticleListFragment.this.setLoadingSpinnerVisible(false);

				PullToRefreshListView pullToRefreshView = (PullToRefreshListView)ArticleListFragment.this.getView().findViewById(R.id.listArticles);
				pullToRefreshView.onRefreshComplete();
			}

			super.onPostExecute(result);

			// After a full refresh, the list jumps back to the top to show the reloaded articles.
			if (!automatic && ArticleListFragment.this.getView() != null) {

				PullToRefreshListView pullToRefreshView = (PullToRefreshListView)ArticleListFragment.this.getView().findViewById(R.id.listArticles);
				ListView listArticles = pullToRefreshView.getRefreshableView();
				listArticles.setSelection(0);
			}

			// Reset even when the view is gone, so the next refresh is allowed.
			isLoading 				= false;
		}

		@Override
		protected void onSuccess(List<Article> result) {

			if (ArticleListFragment.this.getView() != null) {

				PullToRefreshListView pullToRefreshView = (PullToRefreshListView)ArticleListFragment.this.getView().findViewById(R.id.listArticles);
				ListView listArticles = pullToRefreshView.getRefreshableView();

				View listLoadingFooterView = listArticles.findViewById(R.id.listLoadingFooterView);

				// A null result leaves the list and the footer unchanged but still records the
				// refresh time.
				if(result != null) {
					
					boolean changed	= false;

					if (!automatic) {

						// A full refresh replaces the list. For example, if it returns 0 articles,
						// the list is cleared, stays empty and the empty view shows.
						MookieApp.model().getArticleList().clear();
						changed = true;
					}

					// An empty page marks the end. The footer then shows "~" without its spinner
					// and stays in place.
					reachedEndOfData = result.size() == 0;

					if(reachedEndOfData) {

						((TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
						listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
					}
					else {

						// New articles go on the end of the shared list; the adapter sees them
						// after notifyDataSetChanged.
						MookieApp.model().getArticleList().addAll(result);
						changed	= true;

						listLoadingFooterView.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
						// The footer stays hidden until the next scroll load shows it again.
						listLoadingFooterView.setVisibility(View.GONE);
					}

					if(changed) {

						adapterArticles.notifyDataSetChanged();
					}
				}

				// Marks that a load has completed, so later onStart calls skip the automatic first
				// load.
				lastRefreshTime = new Date();
			}
		}

		@Override
		protected void onFail() {

			// The toast uses the application context, so it does not depend on the fragment's
			// activity.
			if (ArticleListFragment.this.getActivity() != null && !ArticleListFragment.this.getActivity().isFinishing() && ArticleListFragment.this.getView() != null) {

				Toast.makeText(MookieApp.get(), "Unable to get articles. Please try again later.", Toast.LENGTH_SHORT).show();

				PullToRefreshListView pullToRefreshView = (PullToRefreshListView)ArticleListFragment.this.getView().findViewById(R.id.listArticles);
				ListView listArticles = pullToRefreshView.getRefreshableView();

				View listLoadingFooterView = listArticles.findViewById(R.id.listLoadingFooterView);

				((TextView)listLoadingFooterView.findViewById(R.id.txtListLoadingFooter)).setText("~");
				// The footer's "~" text with no spinner tells the user loading has stopped.
				listLoadingFooterView.findViewById(R.id.txtListLoadingFooterProgress).setVisibility(View.GONE);
			}
		}
	}
}

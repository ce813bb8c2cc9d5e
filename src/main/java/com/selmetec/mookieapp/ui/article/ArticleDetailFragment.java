/*
 * Shows one article in a WebView and adds Share and Up actions to the action bar. The article
 * comes from the "article" argument read in onCreate, and both onCreateView and
 * onCreateOptionsMenu depend on it. The page is built from the article's HTML content when there
 * is some, otherwise from its text content. Up checks the "deepLink" argument to decide between
 * restarting Main2Activity and finishing the host.
 */
package com.selmetec.mookieapp.ui.article;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.FollowManager;
import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.model.data.UserProfile;
import com.selmetec.mookieapp.ui.main.Main2Activity;
import com.selmetec.mookieapp.util.DebugBox;
import com.selmetec.mookieapp.util.ShareBox;

public class ArticleDetailFragment extends Fragment {

	private Article article;

	/**
	 * Options-menu callbacks only reach this fragment because of setHasOptionsMenu. Retention
	 * keeps this same instance, and its article field, across configuration changes.
	 */
	public ArticleDetailFragment() {

		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// A missing "article" key leaves the field null, and initViews and the share intent both
		// need it non-null.
		this.article = (Article)getArguments().getSerializable("article");
	}
	
	/**
	 * Login the user (if they are not already). Logs the user in by requesting the UserProfile if necessary.
	 * 
	 * @return UserProfile - The user's profile. Make sure to null check.
	 */
	private UserProfile loginIfAvailable() {

		UserProfile userProfile		= null;

		// Looks in three places in turn: the in-memory user, then the cached profile, then the
		// API. The first non-null profile is used.
		if(MookieApp.model().getUser() != null) {                     

			userProfile 				= MookieApp.model().getUser().getUserProfile();
		}

		// If not in memory, check the cache user profile and request from API if necessary

		if(userProfile == null) {

			userProfile 				= MookieApp.model().getCache().loadUserProfile();

			if(userProfile == null) {

				userProfile 				= MookieApp.api().userGetCurrentProfile();

			}
		}

		if(userProfile == null) {

			DebugBox.out("NewStoryFragment.loginIfAvailable: NOT LOGGED IN");
			userProfile					= null;
		}
		else {

			// Writes the profile onto the in-memory user so later calls stop at the first check.
			// It also restores a cached follow manager, if one was saved.
			MookieApp.model().getUser().setUserProfile(userProfile);

			FollowManager followManager = MookieApp.model().getCache().loadFollowManager();

			if(followManager != null) {

				MookieApp.model().setFollowManager(followManager);
			}
		}

		return userProfile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView	= inflater.inflate(R.layout.fragment_article_detail, container, false);

		// Only logs the id when no article object was passed
		if(this.article == null && getArguments() != null) {

			String articleId = getArguments().getString("articleId");

			if(articleId != null) {

				DebugBox.out("ArticleDetailFragment.onCreateView(): article " + articleId);
			}
		}
		
		initViews(rootView);
		
		return rootView;
	}
	
	/**
	 * Loads the page with a null base URL, so relative links in the content resolve against
	 * about:blank. Content is decoded as UTF-8.
	 */
	private void initViews(View rootView) {
		
		String content;
		WebView webArticleDetailTextContent = (WebView)rootView.findViewById(R.id.webArticleDetailTextContent);
		initWebView(webArticleDetailTextContent);
		
		if(article.getHtmlContent() != null) {
			
			content = article.getHtmlContentAsHtmlPage();
		}
		else {
			
			content = article.getTextContentAsHtmlPage();
		}	
		
		webArticleDetailTextContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_article_detail, menu);

		MenuItem shareItem			= menu.findItem(R.id.action_article_detail_share);

		// When ShareBox gives no intent, the share item is hidden, so no provider is shown with
		// nothing to share.
		Intent shareIntent			= ShareBox.getArticleLinkShareIntent(this.article);

		if(shareIntent != null) {

			ShareActionProvider shareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
			shareActionProvider.setShareIntent(shareIntent);
		}
		else {
			shareItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean result				= true;

		switch(menuItem.getItemId()) {

			// Deep-link launches, flagged by the host activity, restart Main2Activity. Other
			// launches just finish, which returns to the screen that started this one.
			case android.R.id.home:

				Bundle bundle 		= getArguments();
				boolean deepLink 	= bundle.getBoolean("deepLink", false);
				
				if(deepLink) {
					
					MookieApp.restartActivity(getActivity(), Main2Activity.class);
				}
				else {
					
					getActivity().finish();
				}
				break;

			default:

				// Items this fragment does not handle go to the default handling, and its result
				// is returned.
				result 				= super.onOptionsItemSelected(menuItem);
		}

		return result;
	}
	
	/**
	 * Sets the WebView up as a static reader: a transparent background, pinch zoom without
	 * on-screen buttons, no cache and no JavaScript.
	 */
	@SuppressLint("NewApi") private void initWebView(WebView webView) {
		
		webView.setWebChromeClient(new ArticleWebChromeClient());
		webView.setWebViewClient(new ArticleWebViewClient());
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// Zoom
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		
		// Cache
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// Disable Javascript
		webView.getSettings().setJavaScriptEnabled(false);
		
		// Layout
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Wide viewport together with overview mode zooms the page out so its full width fits the
		// screen when it first loads.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);		
	}
}

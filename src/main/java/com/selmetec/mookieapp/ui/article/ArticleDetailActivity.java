/*
 * Shows one article by adding an ArticleDetailFragment to R.id.container. An ACTION_VIEW deep link
 * supplies an id in its URI, and the article for that id is fetched on a background thread. Any
 * other launch passes the intent extras to the fragment unchanged. The fragment is only added when
 * there is no saved state; on recreation the fragment manager restores the fragment that was
 * already added. The action bar gets a fixed title and an Up button, which the fragment handles.
 */
package com.selmetec.mookieapp.ui.article;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Article;
import com.selmetec.mookieapp.ui.MookieBaseActivity;

public class ArticleDetailActivity extends MookieBaseActivity {

	private Article article;
	private ArticleDetailFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_article_detail);

		Intent intent			= getIntent();

		// Deep links arrive with ACTION_VIEW and a URI; other launches, such as a tap in the
		// article list, are expected to carry the Serializable "article" in the extras.
		if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {

			Uri data				= intent.getData();
			if(savedInstanceState == null) {

				loadArticle(data);
			}
		}
		else {

			Bundle bundle = intent.getExtras();

			if(savedInstanceState == null) {

				fragment			= new ArticleDetailFragment();
				fragment.setArguments(bundle);
				getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
			}
		}

		if(getSupportActionBar() != null) {
			
			getSupportActionBar().setTitle("Mookie 360");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}
	
	/**
	 * The API call returns the article directly, so it runs on a new thread. A thrown exception or
	 * a null article ends the activity, so no empty screen is left behind.
	 */
	private void loadArticle(final Uri data) {

		final Thread thread 	= new Thread(new Runnable() {

			public void run() {

				// For a URI whose path ends in /articles/42, the id sent to the API is "42".
				String articleId = data.getLastPathSegment();

				try {

					Article article = MookieApp.api().articleGet(articleId);
					if (article == null) throw new Exception("No article " + articleId);

					Bundle bundle	= new Bundle();
					bundle.putSerializable("article", article);
					// The "deepLink" flag makes the fragment's Up button restart the main activity
					// instead of just finishing.
					bundle.putBoolean("deepLink", true);
					
					fragment			= new ArticleDetailFragment();
					fragment.setArguments(bundle);
					getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
				}
				catch(Exception ex) {

					ex.printStackTrace();
					ArticleDetailActivity.this.finish();
				}
			}
		});
		thread.start();
	}
}

/*
 * Shows one web page in a WebView set up from the launch intent's extras, with an optional
 * progress dialog that follows the page's load progress. onCreate reads the title flag, URL,
 * progress style and background flag from the extras and then calls load, which installs both
 * inner clients, enables JavaScript and queues a show message. The chrome client stores each
 * progress value in currentProgress and queues update messages, plus a hide message once progress
 * reaches 100. All dialog work runs in the handler, the only place loadProgress is created, and
 * onDestroy dismisses any dialog still open.
 */
package com.selmetec.mookieapp.ui.widgets;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.ui.MookieBaseActivity;
import com.selmetec.mookieapp.util.DebugBox;

public class WebDocumentActivity extends MookieBaseActivity {

  // Progress styles
  public static final int PROGRESS_STYLE_NONE = 0;
  /**
   * Values for the "progressStyle" extra: anything except PROGRESS_STYLE_NONE shows a dialog, and
   * anything except PROGRESS_STYLE_HORIZONTAL is drawn as a spinner.
   */
  public static final int PROGRESS_STYLE_SPINNER = 1;
  public static final int PROGRESS_STYLE_HORIZONTAL = 2;

  protected WebView webView;
  protected int progressStyle = PROGRESS_STYLE_SPINNER;

  // Progress spinner
  private ProgressDialog loadProgress;
  /**
   * Written by MyWebChromeClient and read by the handler when it handles PROGRESS_UPDATE, so
   * queued updates show whatever value is newest at that moment.
   */
  private int currentProgress = 0;
  // Progress msg codes
  private final int PROGRESS_SHOW = 100;
  private final int PROGRESS_HIDE = 200;
  private final int PROGRESS_UPDATE = 300;

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the activity, so the
   * dialog is touched only on that thread.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case PROGRESS_SHOW:
          // Show and start the progress bar only if a progress style is set
          if (progressStyle != PROGRESS_STYLE_NONE) {
            loadProgress = new ProgressDialog(WebDocumentActivity.this);
            loadProgress.setProgressStyle(progressStyle == PROGRESS_STYLE_HORIZONTAL
                ? ProgressDialog.STYLE_HORIZONTAL
                : ProgressDialog.STYLE_SPINNER);
            loadProgress.setMessage("Please wait...");
            // Indeterminate is set only for the spinner, so setProgress updates move the horizontal
            // bar.
            loadProgress.setIndeterminate(progressStyle != PROGRESS_STYLE_HORIZONTAL);
            loadProgress.setCancelable(false);
            loadProgress.show();
          }
          break;
        case PROGRESS_HIDE:
          if (loadProgress != null) {
            // The window stays attached until the activity is destroyed, so dismissing while it is
            // finishing is safe.
            if (loadProgress.isShowing()) {
              loadProgress.dismiss();
            }
            // Clearing the reference makes later UPDATE or HIDE messages for this load do nothing.
            loadProgress = null;
          }
          break;
        case PROGRESS_UPDATE:
          if (loadProgress != null && loadProgress.isShowing()) {
            loadProgress.setProgress(currentProgress);
          }
          break;
      }
    }
  };

  @Override
  protected void onDestroy() {
    if (loadProgress != null) {
      if (loadProgress.isShowing()) {
        loadProgress.dismiss();
      }
      loadProgress = null;
    }
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    DebugBox.out("BrowserActivity.onConfigurationChanged: " + newConfig.toString());
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @SuppressLint("SetJavaScriptEnabled")
  protected void load(WebView view, String url, int style) {
    // The style is stored in the field because the handler reads it when it processes
    // PROGRESS_SHOW, not when the message is sent.
    progressStyle = style;
    view.setWebChromeClient(new MyWebChromeClient());
    view.setWebViewClient(new MyWebViewClient());
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setBuiltInZoomControls(false);
    if (progressStyle != PROGRESS_STYLE_NONE) {
      handler.sendEmptyMessage(PROGRESS_SHOW);
    }
    view.loadUrl(url);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Extract from launch intent
    Bundle extras = getIntent().getExtras();
    // The activity must be launched with extras, since extras is dereferenced here without a null
    // check.
    boolean hasTitle = extras.getBoolean("hasTitle", false);

    if (!hasTitle) {
      // requestWindowFeature has to run before setContentView, which is why the title is decided
      // first.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    setContentView(R.layout.activity_web_document);

    // Load from i/p
    String url = extras.getString("url");
    webView = (WebView) findViewById(R.id.webDocument);

    // Load URL
    int progressStyle = extras.getInt("progressStyle", PROGRESS_STYLE_SPINNER);
    load(webView, url, progressStyle);

    // Set to transparent background
    if (extras.getBoolean("transparentBackground", false)) {
      // ARGB with alpha 0, so the page is drawn over whatever lies behind the WebView.
      webView.setBackgroundColor(0x00000000);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.web_document, menu);
    return true;
  }

  /**
   * Returning true after loadUrl keeps every followed link inside this same WebView.
   */
  protected class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      DebugBox.out("BrowserActivity.MyWebClient loading: " + url);
      view.loadUrl(url);
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      DebugBox.out("BrowserActivity.MyWebClient page finished: " + url);
      super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      DebugBox.out("BrowserActivity.MyWebClient url failed: " + failingUrl);
      DebugBox.out("Error " + errorCode + ": " + description);
      super.onReceivedError(view, errorCode, description, failingUrl);
    }
  }

  protected class MyWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      DebugBox.out("BrowserActivity.MyWebChromeClient.onProgressChanged: " + newProgress);
      super.onProgressChanged(view, newProgress);
      currentProgress = newProgress;
      handler.sendEmptyMessage(PROGRESS_UPDATE);
      // A value of 100 or more sends HIDE after the last UPDATE, so the dialog closes once loading
      // completes.
      if (newProgress >= 100) {
        handler.sendEmptyMessage(PROGRESS_HIDE);
      }
    }
  }

}

/*
 * Passes WebView load progress straight to the default WebChromeClient handling without adding any
 * behaviour of its own.
 */
package com.selmetec.mookieapp.ui.article;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ArticleWebChromeClient extends WebChromeClient {
	  
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    	
        super.onProgressChanged(view, newProgress);
    }
}

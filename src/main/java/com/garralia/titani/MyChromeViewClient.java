/*
 * Relays each WebView loading-progress update, a value from 0 to 100, to
 * MainActivity.onProgressChanged, then runs the default WebChromeClient handling.
 */
package com.garralia.titani;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class MyChromeViewClient extends WebChromeClient {
	private MainActivity activity = null;
	
	public MyChromeViewClient(MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override     
    public void onProgressChanged(WebView view, int newProgress) {
		activity.onProgressChanged(newProgress);
        super.onProgressChanged(view, newProgress);
    }
}

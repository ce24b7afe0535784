/*
 * Routes every link the WebView follows. An "action" order with value "close" finishes
 * MainActivity, and a "package" order goes to openPackage. Audio and video files go to an external
 * player, and PDFs go through an online document viewer. Any other address is passed to saveLast
 * and loaded. All page loads go through loadUrl, which marks the status as loading; onPageFinished
 * marks it complete and, if asked, clears the back history once. As links are followed, the
 * activity's progress surface, reload button and URL field are updated.
 */
package com.garralia.titani;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cat.lib.files.FileUtils;
import cat.lib.utils.StringUtils;

class MyWebViewClient extends WebViewClient {
	private final int STATUS_COMPLITED = 0;
	private final int STATUS_LOADING = 1;
	private final String DEFAULT_NULL_WEBPAGE = "http://www.startpage.example/web/main.xml";
	private MainActivity activity = null;
	private WebView webView = null;
	/**
	 * Set to LOADING by loadUrl and back to COMPLITED only by onPageFinished; read through
	 * isComplited and isLoading.
	 */
	private int status = STATUS_COMPLITED;
	/**
	 * Loaded when loadUrl gets an empty address; replaceable through setNullWebPage.
	 */
	private String nullWebPage = DEFAULT_NULL_WEBPAGE;
	/**
	 * Pending request set by loadUrl(url, true) and consumed by the next onPageFinished.
	 */
	private boolean clearHistory = false;
	
	public MyWebViewClient(MainActivity activity, WebView webView) {
		super();
		this.activity = activity;
		this.webView = webView;
	}
	
	/**
	 * Shows the progress surface and hides the reload button; a lookup that finds no view is
	 * skipped.
	 */
	private void working() {
    	LinearLayout progressSurface = (LinearLayout)activity.findViewById(R.id.progressSurface);
    	if (progressSurface != null) {
        	progressSurface.setVisibility(View.VISIBLE);
    	}

    	ImageView btnReload = (ImageView)activity.findViewById(R.id.btnReload);
    	if (btnReload != null) {
        	btnReload.setVisibility(View.GONE);
    	}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

    	String order = StringUtils.getParam(url, ':', 0);
    	String value = StringUtils.getParam(url, ':', 1);
    	String ext = FileUtils.extractFileExt(url);

    	if (order.equalsIgnoreCase("action")) {
    		if (value.equalsIgnoreCase("close")) {
    			activity.finish();
    		}
		}
    	else if (order.equalsIgnoreCase("package")) {
    		activity.openPackage(value);
		}
    	else {
        	// Shows the progress bar and hides reload before branching, so PDF links also show
        	// progress; media handed to a player puts them back at once.
        	working();
        	
        	showHead(url);
        	
    		if (ext.equalsIgnoreCase("mp3")) {
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.parse(url), "audio/*");
    			view.getContext().startActivity(intent);
    			// The WebView loads nothing for media handed to a player, so no onPageFinished
    			// follows and complited is called here instead.
    			activity.complited();
    		}
    		else if (ext.equalsIgnoreCase("mp4") ||
    				ext.equalsIgnoreCase("3gp")) {
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.parse(url), "video/*");
    			view.getContext().startActivity(intent);
    			activity.complited();
    		}
			else if (ext.equalsIgnoreCase("pdf")) {
    			// Encoding keeps the link's own ? and & inside the viewer's query value; PDF links
    			// are not passed to saveLast.
    			loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));
			}
			else {
				if (StringUtils.isNotEmpty(url)) {
					activity.saveLast(url);
				}
				
				loadUrl(url);
			}
    	}
    	// Returning true means the WebView never loads a link by itself; every load is issued
    	// through loadUrl.
    	return true;
	}
	
	@Override     
	public void onPageFinished(WebView view, String url) {

		status = STATUS_COMPLITED;
		
    	activity.complited();

		// Runs after the page finishes, so the newly loaded page is kept as the start of the back
		// history.
		if (clearHistory) {
	        view.clearHistory();
		}
		// Reset after every finished page, so a clear request applies to one load only.
		clearHistory = false;
    }
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
	    	activity.complited();
	}
	
	public void showHead(String url) {
    	EditText urlText = (EditText)activity.findViewById(R.id.urlText);
    	if (urlText != null) {
    		urlText.setText(url);
    	}
	}
	
	public void loadUrl(String url, boolean clearHistory) {
		// These two keywords, matched ignoring case, call activity methods instead of loading and
		// leave clearHistory and status untouched.
		if (url.equalsIgnoreCase("showVariables")) {
			activity.showVariables();
		}
		else if (url.equalsIgnoreCase("showExtra")) {
			activity.showExtra();
		}
		else {
			this.clearHistory = clearHistory;
	        
			if (StringUtils.isEmpty(url)) {
				url = nullWebPage;
			}
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			webView.loadUrl(url);
			// Stays LOADING until onPageFinished, so isLoading is true for the whole load.
			status = STATUS_LOADING;
		}
	}
	public void loadUrl(String url) {
    	loadUrl(url, false);
	}

	public boolean isComplited() {
		return status == STATUS_COMPLITED;
	}

	public boolean isLoading() {
		return status == STATUS_LOADING;
	}
	
	public void setNullWebPage(String webPage) {
		nullWebPage = webPage;
	}
}

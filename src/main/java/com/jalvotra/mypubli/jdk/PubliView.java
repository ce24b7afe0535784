/*
 * Banner view that wraps one full-width WebView inside a LinearLayout. Callers may set a language,
 * then call start() to load the page, and finally free() to remove and destroy the WebView.
 */
package com.jalvotra.mypubli.jdk;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cat.lib.locale.LocaleUtils;
import cat.lib.utils.StringUtils;

import java.util.Locale;

/**
 * Banner propi: mostra la pàgina de publicitat de AppParams.WEB en un WebView.
 */
public class PubliView extends LinearLayout {
    private WebView webView;
    private String lang;

    public PubliView(AppParams owner) {
        // The owner's activity is cast to Activity, so it must be one.
        super((Activity)owner.getActivity());
        webView = new WebView(getContext());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLanguage(String lang) {
        this.lang = lang;
    }

    public void start() {
        String language = StringUtils.notEmpty(lang, LocaleUtils.getISO1Language(Locale.getDefault()));
        webView.loadUrl(Uri.parse(AppParams.WEB).buildUpon()
            .appendQueryParameter("lang", language)
            .appendQueryParameter("package", getContext().getPackageName())
            .build().toString());
    }

    /**
     * Nulling the field makes a second free() do nothing. start() needs the WebView, so it must
     * not follow free().
     */
    public void free() {
        if (webView != null) {
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}

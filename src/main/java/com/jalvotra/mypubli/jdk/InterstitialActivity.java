/*
 * Full-screen activity whose only view is a WebView. It reads the server base address and the
 * language from its intent extras, builds the page address once in onCreate, and destroys the
 * WebView when the activity goes away.
 */
package com.jalvotra.mypubli.jdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import cat.lib.files.FileUtils;

/**
 * Intersticial propi: mostra a pantalla completa la pàgina de publicitat del servidor que ha
 * respost ("URL") en l'idioma donat ("LANG"). Back el tanca.
 */
public class InterstitialActivity extends Activity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webView = new WebView(this);
        setContentView(webView);
        String url = FileUtils.concatFolder(getIntent().getStringExtra("URL"), "intertitial");
        webView.loadUrl(Uri.parse(url).buildUpon()
            .appendQueryParameter("lang", getIntent().getStringExtra("LANG"))
            .build().toString());
    }

    @Override
    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}

/*
 * Static harness that tests call in a fixed order: network() or start() before an activity is
 * built, idle() and finishLoad() while it runs, and stop() after each test. One PubliServer is
 * shared through the static field until stop() clears it. start() creates a server only when none
 * is running, so a test that wants another answer calls network() before start().
 */
package com.garralia.titani;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

import publiserver.PubliServer;

/**
 * The host's part that a phone plays: it signs the installed app with a real X.509 certificate
 * (Robolectric leaves PackageInfo.signatures null, and AppParams reads it), points the network at
 * the stand-in ad server, runs the main looper, and finishes the WebView's page loads.
 */
public class Phone {
    /**
     * Null when no server runs; network() and stop() are the only places that change it.
     */
    public static PubliServer server = null;

    public static void sign(Context context) throws Exception {
        // The certificate is read from the root of the test classpath and becomes the package's
        // only signature.
        byte[] certificate = Phone.class.getResourceAsStream("/titani.cer").readAllBytes();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .signatures = new Signature[] {new Signature(certificate)};
    }

    /** Starts the stand-in ad server with this answer and points the JVM's HTTP proxy at it. */
    public static void network(String answer, String... offlineHosts) throws Exception {
        // Stopping first means calling network() twice never leaves two servers running.
        stop();
        server = new PubliServer(answer, offlineHosts);
        server.proxy();
        // Signing here as well covers tests that call network() and then build an activity without
        // start().
        sign(RuntimeEnvironment.getApplication());
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Launches MainActivity as the launcher or a VIEW intent does, in touch mode, on the shipped ad server answer. */
    public static ActivityController<MainActivity> start(Intent intent) throws Exception {
        // Touch mode has to be set before setup() creates the views.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        if (server == null) {
            network(PubliServer.readAnswer());
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Lets the main looper (and so the ad layer's answer and the timer's work) run for a while. */
    public static void idle(int ms) throws InterruptedException {
        // The first idle runs even for 0 ms. After that, the looper is drained every 10 ms, so
        // idle(1000) gives server and timer threads about 100 chances to post their work back.
        shadowOf(Looper.getMainLooper()).idle();
        for (int cont1 = 0; cont1 < ms; cont1 += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The WebView finishes the page it was asked for: history entry, progress 100, onPageFinished. */
    public static String finishLoad(WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        // The history entry is pushed before onPageFinished, so the page is already in history
        // when the client reacts.
        shadow.pushEntryToHistory(url);
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        shadow.getWebViewClient().onPageFinished(webView, url);
        return url;
    }
}

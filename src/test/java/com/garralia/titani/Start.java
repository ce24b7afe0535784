/*
 * Command-line entry that runs one Robolectric test in-process and prints a text snapshot of the
 * main screen. It shows the URL field, the requested page, which panels and buttons are visible,
 * what each ad surface holds, the favourites list and the variables dialog. main passes the
 * address through the titani.url system property because JUnitCore builds the test instance
 * itself, and an empty value means a MAIN launch.
 */
package com.garralia.titani;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * Starts Titani on Robolectric as a phone would: signed, with the stand-in ad server as the
 * network's proxy, launched with the VIEW address given on the command line (or none), then
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // A missing or null argument becomes the empty string, which the test treats as no
        // address.
        System.setProperty("titani.url", args.length > 0 && args[0] != null ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        // Failures' stack traces are printed before exiting, with code 0 only when the test
        // passed.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("titani.url");
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        MainActivity activity = Phone.start(intent).get();
        // The first wait lets the ad answer arrive, the page is then finished, and the second wait
        // lets banners and the timer settle.
        Phone.idle(1000);
        Phone.finishLoad((WebView) activity.findViewById(R.id.webView));
        Phone.idle(2000);

        EditText urlText = activity.findViewById(R.id.urlText);
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("== Titani ==");
        System.out.println("URL field:    " + urlText.getText());
        System.out.println("Page asked:   " + shadowOf(webView).getLastLoadedUrl());
        for (int id : new int[] {R.id.urlSurface, R.id.progressSurface, R.id.btnConfig, R.id.btnPreferit, R.id.btnReload,
                R.id.toolsSurface, R.id.btnBack, R.id.btnForward, R.id.btnHome, R.id.btnShare, R.id.btnPreferits, R.id.btnApps}) {
            View view = activity.findViewById(id);
            System.out.println(String.format("%-13s %s", activity.getResources().getResourceEntryName(id) + ":", view.isShown() ? "visible" : "hidden"));
        }
        // A surface prints empty when it has no child. Otherwise it prints its first child's
        // class, plus the loaded URL when that child is a ViewGroup wrapping a WebView, as
        // PubliView is.
        for (int id : new int[] {R.id.publicitatSurfaceTop, R.id.publicitatSurfaceBottom}) {
            ViewGroup surface = activity.findViewById(id);
            String banner = surface.getChildCount() == 0 ? "empty" : surface.getChildAt(0).getClass().getSimpleName();
            if (surface.getChildAt(0) instanceof ViewGroup && ((ViewGroup) surface.getChildAt(0)).getChildAt(0) instanceof WebView) {
                banner += " showing " + shadowOf((WebView) ((ViewGroup) surface.getChildAt(0)).getChildAt(0)).getLastLoadedUrl();
            }
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + (surface.isShown() ? "visible, " : "hidden, ") + banner);
        }
        // Only the favourites intent is read; the list screen itself is never built.
        activity.findViewById(R.id.btnPreferits).performClick();
        Intent preferits = shadowOf(activity).getNextStartedActivity();
        System.out.println("Favourites:   " + Arrays.toString(preferits.getStringArrayExtra("URLS")));

        urlText.setText("showVariables");
        urlText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        System.out.println("-- Ad layer (showVariables) --");
        System.out.println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The server has to be stopped by hand, because this class has no @After.
        Phone.stop();
    }
}

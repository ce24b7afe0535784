/*
 * Robolectric tests of the ad layer as MainActivity and the favourites screens use it. Each test
 * runs against a PubliServer answer, either the default one that Phone.start loads or one built by
 * answer() and installed with Phone.network before start(). Host names passed as offline make
 * those servers unreachable, which exercises the fallback from server 1 to server 2 and the case
 * with no server at all. Results are read from the two banner surfaces, the showVariables dialog,
 * started intents and the activity's private preferences.
 */
package com.jalvotra.mypubli.jdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import cat.lib.errors.ErrorEx;

import com.garralia.titani.MainActivity;
import com.garralia.titani.Phone;
import com.garralia.titani.PreferitsActivity;
import com.garralia.titani.R;
import com.garralia.titani.TitolPreferitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import publiserver.PubliServer;

@RunWith(RobolectricTestRunner.class)
public class PubliTest {
    /**
     * The address a PubliView loads for language en and this app's package.
     */
    private static final String OWN_ADS = "http://web.publi-host.example/web/mobile?lang=en&package=com.garralia.titani";
    private MainActivity activity;

    @After
    public void stopNetwork() {
        Phone.stop();
    }

    /** Starts the browser and waits until the ad layer has placed (or hidden) its banner. */
    private void start() throws Exception {
        activity = Phone.start(new Intent(Intent.ACTION_MAIN)).get();
        // Waits up to 500 × 10 ms and stops as soon as either banner surface is GONE, which is the
        // sign that the layer has placed or hidden its banner.
        for (int cont1 = 0; cont1 < 500 && surface(R.id.publicitatSurfaceTop).getVisibility() != View.GONE
                && surface(R.id.publicitatSurfaceBottom).getVisibility() != View.GONE; cont1++) {
            Phone.idle(10);
        }
    }

    private ViewGroup surface(int id) {
        return activity.findViewById(id);
    }

    private static String ownAds(ViewGroup surface) {
        // Expects the surface's first child to be a PubliView whose first child is the WebView;
        // anything else throws a ClassCastException.
        return shadowOf((WebView) ((PubliView) surface.getChildAt(0)).getChildAt(0)).getLastLoadedUrl();
    }

    private String variables() {
        EditText urlText = activity.findViewById(R.id.urlText);
        urlText.setText("showVariables");
        urlText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String answer(String publiNetwork, String packageName, int versio, String variables) {
        // Builds the JSON by plain concatenation without escaping, so callers pass text that is
        // already escaped: "\\n" in Java source becomes \n in the JSON, and a newline once Gson
        // reads it.
        return "{\"publiNetwork\": \"" + publiNetwork + "\", \"packageName\": \"" + packageName + "\", \"versio\": " + versio + ", \"variables\": \"" + variables + "\"}";
    }

    @Test
    public void server1AnswerPutsTheOwnBannerAtTheBottom() throws Exception {
        start();
        // The default answer comes from server 1 and places the own banner at the bottom, leaving
        // the top surface GONE.
        assertTrue(variables().contains("server 1 = http://www.publi-host.example/publicitat2/apis"));
        assertEquals(View.VISIBLE, surface(R.id.publicitatSurfaceBottom).getVisibility());
        assertEquals(OWN_ADS, ownAds(surface(R.id.publicitatSurfaceBottom)));
        assertEquals(View.GONE, surface(R.id.publicitatSurfaceTop).getVisibility());
    }

    @Test
    public void noneForThisHourHidesTheBanner() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The key is built from the current hour, so at 14:xx it reads banner_14h=NONE and hides
        // both banners.
        Phone.network(answer("MYPUBLI::MYPUBLI:", "", 1, "position=TOP\\nbanner_" + hour + "h=NONE"));
        start();
        assertEquals(View.GONE, surface(R.id.publicitatSurfaceTop).getVisibility());
        assertEquals(View.GONE, surface(R.id.publicitatSurfaceBottom).getVisibility());
        assertEquals(0, surface(R.id.publicitatSurfaceTop).getChildCount());
    }

    @Test
    public void server2AnswersWhenServer1IsDown() throws Exception {
        // Only server 1's host is offline, so server 2 answers and the banner is the same.
        Phone.network(PubliServer.readAnswer(), "www.publi-host.example");
        start();
        String variables = variables();
        assertTrue(variables.contains("server 1 offline = http://www.publi-host.example/publicitat2/apis"));
        assertTrue(variables.contains("server 2 = http://ads.publi-host.example/publicitat2/apis"));
        assertEquals(OWN_ADS, ownAds(surface(R.id.publicitatSurfaceBottom)));
    }

    @Test
    public void noServerLeavesNoBannerAndNoApps() throws Exception {
        // With both hosts offline the error and "server 3 offline" are recorded. No banner is
        // placed, and the apps button starts nothing.
        Phone.network(PubliServer.readAnswer(), "www.publi-host.example", "ads.publi-host.example");
        start();
        String variables = variables();
        assertTrue(variables.contains("error = Servidor no encontrado"));
        assertTrue(variables.contains("server 3 offline"));
        assertEquals(0, surface(R.id.publicitatSurfaceBottom).getChildCount());
        assertEquals(View.GONE, surface(R.id.publicitatSurfaceBottom).getVisibility());
        activity.findViewById(R.id.btnApps).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void higherServerVersionAsksForTheUpgradeAndANewPackageForTheReplacement() throws Exception {
        // versio 2 brings up the upgrade dialog, and its positive button opens this package's
        // market page.
        Phone.network(answer("MYPUBLI::MYPUBLI:", "", 2, ""));
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To run, you must upgrade the latest version of this application", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertEquals("market://details?id=com.garralia.titani", shadowOf(activity).getNextStartedActivity().getDataString());
        // A non-empty packageName with versio 1 brings up the replace dialog instead, and it opens
        // the new package's market page.
        Phone.network(answer("MYPUBLI::MYPUBLI:", "com.other.app", 1, ""));
        start();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To run, this version must be replaced", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertEquals("market://details?id=com.other.app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void favouritesAndTitleScreensShowTheOwnBanner() throws Exception {
        // Empty arrays give the list no rows; both screens still show the own banner with no main
        // activity running.
        Intent list = new Intent().putExtra("URLS", new String[0]).putExtra("TITOLS", new String[0]);
        Activity preferits = Robolectric.buildActivity(PreferitsActivity.class, list).setup().get();
        assertEquals(OWN_ADS, ownAds((ViewGroup) preferits.findViewById(R.id.publicitatSurfaceBottom)));
        Activity titol = Robolectric.buildActivity(TitolPreferitActivity.class).setup().get();
        assertEquals(OWN_ADS, ownAds((ViewGroup) titol.findViewById(R.id.publicitatSurfaceBottom)));
    }

    @Test
    public void appsButtonOpensTheOwnInterstitialOfTheAnsweringServer() throws Exception {
        start();
        activity.findViewById(R.id.btnApps).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.publi-host.example/publicitat2", intent.getStringExtra("URL"));
        Activity interstitial = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.publi-host.example/publicitat2/intertitial?lang=en", shadowOf(page).getLastLoadedUrl());
        interstitial.onBackPressed();
        assertTrue(interstitial.isFinishing());
    }

    @Test
    public void libraryCallsServeTheirCallers() throws Exception {
        // An ADMOB network, a new package, version 3 and an offline image host, all for direct
        // calls on AppParams.
        Phone.network(answer("ADMOB:b1:NONE:", "com.other.app", 3, ""), "img.publi-host.example");
        Activity owner = Robolectric.buildActivity(TitolPreferitActivity.class).setup().get();
        // The title screen serves as owner, and the cast shows it implements PubliInterface.
        AppParams params = new AppParams((PubliInterface) owner, owner.getPackageName());
        params.putExtra("text", "t");
        params.putExtra("number", 5);
        // Extras put before init() cannot be read back yet.
        assertNull(params.getStringExtra("text"));
        params.init();
        // A non-empty publiJdkVersion is the sign that init() has finished.
        for (int cont1 = 0; cont1 < 500 && params.getParam("publiJdkVersion").isEmpty(); cont1++) {
            Phone.idle(10);
        }
        assertEquals("t", params.getStringExtra("text"));
        assertEquals(5, params.getIntExtra("number"));
        // An int extra read as a long gives 0, so reads must use the type the extra was put with.
        assertEquals(0, params.getLongExtra("number"));
        assertEquals(3, params.getVersion());
        assertEquals("com.other.app", params.getNewPackage());
        assertEquals("ADMOB:b1:NONE:", params.getPubliNetwork());
        // For ADMOB:b1:NONE: the bannerId is b1, the field after the first colon.
        assertEquals("b1", params.getParam("bannerId"));
        assertFalse(params.isDebug());
        params.openUrl("example.org");
        assertEquals("http://example.org", shadowOf(owner).getNextStartedActivity().getDataString());
        params.openPackage("com.other.app");
        assertEquals("market://details?id=com.other.app", shadowOf(owner).getNextStartedActivity().getDataString());
        ErrorEx error = new ErrorEx();
        // getHttpImage returns null and fills the error both for an unreachable host and for an
        // address without a scheme.
        assertNull(params.getHttpImage("http://img.publi-host.example/a.png", "a.png", error));
        assertNotNull(error.getError());
        error = new ErrorEx();
        assertNull(params.getHttpImage("img.publi-host.example/a.png", "a.png", error));
        assertNotNull(error.getError());
    }

    @Test
    public void copyCheckMarksThisCopyFakeAndCountsItsStarts() throws Exception {
        start();
        assertTrue(variables().contains("isFake = true"));
        // Starting twice in one test raises fakeCounter in the private preferences to 2, one per
        // start.
        start();
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("com.garralia.titani.publi.fakeCounter", 0));
    }
}

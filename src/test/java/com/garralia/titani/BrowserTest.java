/*
 * Robolectric tests that drive MainActivity through its views as a user would. They check which
 * page the WebView is asked to load, which activities get started and which icons the buttons
 * show. Every launch goes through start(), and so through Phone, which signs the app and keeps a
 * PubliServer answering; stopNetwork() shuts that server after each test. Page loads never
 * complete by themselves, so tests call Phone.finishLoad wherever history, button state or the
 * saved home depend on a finished page.
 */
package com.garralia.titani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * The page loaded when there is no VIEW address and no saved page; an empty typed address also
     * lands here, and it is the one default favourite.
     */
    private static final String HOME = "http://www.browserhome.example/web/main.xml";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @After
    public void stopNetwork() {
        Phone.stop();
    }

    /**
     * A null url launches as the launcher does, otherwise as a VIEW intent. The fields are
     * refreshed on each call, so tests that start twice talk to the newest activity.
     */
    private MainActivity start(String url) throws Exception {
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        controller = Phone.start(intent);
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        return activity;
    }

    /**
     * The last URL passed to loadUrl, whether or not that page has finished; webView.getUrl()
     * follows only the history that Phone.finishLoad pushes.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Acts like tapping a link by handing it to the activity's WebViewClient, which loads it,
     * starts an intent or runs a command; the return value is ignored.
     */
    private void follow(String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The resource id the button's current drawable was created from, which lets tests tell apart
     * pairs such as boto_back1 and boto_back2.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends only a key-down event to the URL field, with no matching key-up.
     */
    private void key(int keyCode) {
        activity.findViewById(R.id.urlText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.urlText)).setText(text);
        key(KeyEvent.KEYCODE_ENTER);
    }

    /**
     * Consumes one started intent per call and returns null when nothing more was started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Calls the activity's timer callback directly rather than waiting on the real timer, then
     * drains the main looper so that posted work runs; one loop pass is one timer step.
     */
    private void tick(int times) throws Exception {
        for (int cont1 = 0; cont1 < times; cont1++) {
            activity.onTimer(null);
            Phone.idle(0);
        }
    }

    private void tickUntil(int urlPanelHeight, int most) throws Exception {
        // Stops early once the height matches. The cap on ticks means a panel that never arrives
        // fails the assertion with its real height instead of looping forever.
        for (int cont1 = 0; cont1 < most && height(R.id.urlSurface) != urlPanelHeight; cont1++) {
            tick(1);
        }
        assertEquals(urlPanelHeight, height(R.id.urlSurface));
    }

    private int height(int id) {
        // Reads the layout-param height that the activity sets while animating the panels.
        return activity.findViewById(id).getLayoutParams().height;
    }

    /** The threads that are running a TimerEx now. */
    private static Set<Thread> timers() {
        // A thread whose stack holds a TimerEx frame at several depths is counted once, thanks to
        // the set. The result lets a test tell its own activity's timer thread from threads left
        // by earlier tests.
        Set<Thread> res = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement element : entry.getValue()) {
                if (element.getClassName().startsWith("cat.lib.timers.TimerEx")) {
                    res.add(entry.getKey());
                }
            }
        }
        return res;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void startOpensTheViewAddressElseTheLastPageElseHome() throws Exception {
        start("https://example.org/a");
        assertEquals("https://example.org/a", loaded());
        // Following a link saves it as the last page, so a plain MAIN start reopens it.
        follow("http://example.org/b");
        start(null);
        assertEquals("http://example.org/b", loaded());
        // After finish() the next plain start ignores that page and loads HOME. The pause in the
        // restart test below, by contrast, keeps the last page.
        activity.finish();
        start(null);
        assertEquals(HOME, loaded());
    }

    @Test
    public void typedAddressGetsHttpAndEmptyLoadsTheDefaultPage() throws Exception {
        start("https://example.org/a");
        type("example.org/typed");
        assertEquals("http://example.org/typed", loaded());
        type("");
        assertEquals(HOME, loaded());
    }

    @Test
    public void keywordsOpenTheAdLayerDialogsInsteadOfAPage() throws Exception {
        start("https://example.org/a");
        // Keywords match regardless of case, as showExtra and SHOWVARIABLES both show, and open a
        // dialog instead of loading anything.
        type("showExtra");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("package = com.garralia.titani"));
        type("SHOWVARIABLES");
        assertEquals("Variables", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The page is still the one opened at start, so no keyword reached loadUrl.
        assertEquals("https://example.org/a", loaded());
    }

    @Test
    public void linksLoadPagesMediaViewerAndCommands() throws Exception {
        start(null);
        follow("http://example.org/page");
        assertEquals("http://example.org/page", loaded());
        // The followed page is stored under SETTING_LAST in the activity's private preferences.
        assertEquals("http://example.org/page", activity.getPreferences(Context.MODE_PRIVATE).getString(MainActivity.SETTING_LAST, null));
        follow("http://example.org/song.mp3");
        Intent audio = started();
        assertEquals("audio/*", audio.getType());
        assertEquals("http://example.org/song.mp3", audio.getDataString());
        follow("http://example.org/clip.3gp");
        assertEquals("video/*", started().getType());
        follow("http://example.org/doc.pdf");
        // A .pdf link loads a web document viewer, with the link URL-encoded as its url parameter.
        assertEquals("https://docs.google.com/viewer?url=http%3A%2F%2Fexample.org%2Fdoc.pdf", loaded());
        // package: links open the market page for that id, and action:close finishes the activity.
        follow("package:com.other.app");
        assertEquals("market://details?id=com.other.app", started().getDataString());
        assertFalse(activity.isFinishing());
        follow("action:close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backForwardAndTheBackKeyFollowHistoryThenExitThroughTheAdLayer() throws Exception {
        start("http://example.org/1");
        // Lets the main looper run long enough for the ad layer's answer to arrive before the back
        // key later exits through it.
        Phone.idle(1000);
        Phone.finishLoad(webView);
        follow("http://example.org/2");
        Phone.finishLoad(webView);
        // Suffix 1 marks a move that is possible and 2 one that is not. With two pages in history,
        // back is 1 and forward is 2, and after going back the two swap.
        assertEquals(R.drawable.boto_back1, icon(R.id.btnBack));
        assertEquals(R.drawable.boto_forward2, icon(R.id.btnForward));
        click(R.id.btnBack);
        assertEquals("http://example.org/1", webView.getUrl());
        assertEquals(R.drawable.boto_back2, icon(R.id.btnBack));
        assertEquals(R.drawable.boto_forward1, icon(R.id.btnForward));
        click(R.id.btnForward);
        assertEquals("http://example.org/2", webView.getUrl());
        // The first back key steps back in history. With no history left, the second one starts
        // InterstitialActivity and finishes; Phone.idle lets that posted start run.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("http://example.org/1", webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Phone.idle(0);
        assertEquals("com.jalvotra.mypubli.jdk.InterstitialActivity", started().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeLoadsHomeWithoutHistoryAndALongPressMakesTheFinishedPageHome() throws Exception {
        start("http://example.org/1");
        Phone.finishLoad(webView);
        // Home loads HOME and clears history. finishLoad returns the URL it finished, which is why
        // it can be compared here.
        click(R.id.btnHome);
        assertEquals(HOME, Phone.finishLoad(webView));
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        follow("http://example.org/new");
        Phone.finishLoad(webView);
        // A long press stores the finished page as home, so after finish() a plain start opens it
        // instead of HOME.
        activity.findViewById(R.id.btnHome).performLongClick();
        assertEquals("New home page", ShadowToast.getTextOfLatestToast());
        activity.finish();
        start(null);
        assertEquals("http://example.org/new", loaded());
    }

    @Test
    public void reloadAndProgressShowWhileLoading() throws Exception {
        start("http://example.org/1");
        Phone.finishLoad(webView);
        follow("http://example.org/2");
        // While a page loads, the progress surface is shown and the reload button hidden, and
        // chrome progress such as 40 reaches the bar.
        assertTrue(activity.findViewById(R.id.progressSurface).isShown());
        assertFalse(activity.findViewById(R.id.btnReload).isShown());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar2)).getProgress());
        Phone.finishLoad(webView);
        // A finished load clears the client's loading flag; reload sets it again and asks for the
        // same URL.
        assertFalse(((MyWebViewClient) shadowOf(webView).getWebViewClient()).isLoading());
        click(R.id.btnReload);
        assertTrue(((MyWebViewClient) shadowOf(webView).getWebViewClient()).isLoading());
        assertEquals("http://example.org/2", loaded());
        Phone.finishLoad(webView);
        // Although finishLoad reported progress 100, the bar reads 0 after the page finishes, and
        // the two surfaces swap back.
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBar2)).getProgress());
        assertFalse(activity.findViewById(R.id.progressSurface).isShown());
        assertTrue(activity.findViewById(R.id.btnReload).isShown());
    }

    @Test
    public void shareSendsThePageThroughTheChooser() throws Exception {
        start("http://example.org/s");
        Phone.finishLoad(webView);
        click(R.id.btnShare);
        // The chooser carries the send intent in EXTRA_INTENT. Its text is the page URL, a blank
        // line and the app's store link, and the app name is the subject.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://example.org/s\n\nShared with Titani: https://play.google.com/store/apps/details?id=com.garralia.titani", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Titani", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void favouriteToggleAddsThroughTheTitleEditorAndRemovesAtOnce() throws Exception {
        start("http://example.org/f");
        Phone.finishLoad(webView);
        // boto_preferit2 marks a page that is not a favourite and boto_preferit1 one that is.
        assertEquals(R.drawable.boto_preferit2, icon(R.id.btnPreferit));
        click(R.id.btnPreferit);
        Intent request = started();
        // Cancel runs first, then Accept, each through a fresh title editor built from the same
        // request; only Accept turns the mark on.
        for (int button : new int[] {R.id.btnCancel, R.id.btnAccept}) {
            TitolPreferitActivity titol = Robolectric.buildActivity(TitolPreferitActivity.class, request).setup().get();
            ((EditText) titol.findViewById(R.id.titolText)).setText("Mine");
            titol.findViewById(button).performClick();
            assertTrue(titol.isFinishing());
            shadowOf(activity).receiveResult(request, shadowOf(titol).getResultCode(), shadowOf(titol).getResultIntent());
            assertEquals(button == R.id.btnAccept ? R.drawable.boto_preferit1 : R.drawable.boto_preferit2, icon(R.id.btnPreferit));
        }
        // Clicking on a page that is already a favourite removes it at once, without opening the
        // editor.
        click(R.id.btnPreferit);
        assertNull(started());
        assertEquals(R.drawable.boto_preferit2, icon(R.id.btnPreferit));
    }

    @Test
    public void titleEditorAnswersAcceptCancelAndBackWithTheirCodes() throws Exception {
        Intent request = new Intent(app(), TitolPreferitActivity.class).putExtra("URL", "http://example.org/t").putExtra("TITOL", "T");
        TitolPreferitActivity titol = Robolectric.buildActivity(TitolPreferitActivity.class, request).setup().get();
        assertEquals("T", ((EditText) titol.findViewById(R.id.titolText)).getText().toString());
        titol.findViewById(R.id.btnAccept).performClick();
        // Accept answers RETURN_SAVE_PREFERIT with the URL, Cancel answers RETURN_CANCEL_PREFERIT,
        // and the back key answers RESULT_OK.
        assertEquals(MainActivity.RETURN_SAVE_PREFERIT, shadowOf(titol).getResultCode());
        assertEquals("http://example.org/t", shadowOf(titol).getResultIntent().getStringExtra("URL"));
        titol.findViewById(R.id.btnCancel).performClick();
        assertEquals(MainActivity.RETURN_CANCEL_PREFERIT, shadowOf(titol).getResultCode());
        titol.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(titol).getResultCode());
    }

    @Test
    public void favouritesListOpensTheTappedOneWithoutHistoryAndBackReturnsNothing() throws Exception {
        start("http://example.org/1");
        Phone.finishLoad(webView);
        click(R.id.btnPreferits);
        Intent request = started();
        // At first the only favourite is HOME, listed under the app's name.
        assertArrayEquals(new String[] {HOME}, request.getStringArrayExtra("URLS"));
        PreferitsActivity preferits = Robolectric.buildActivity(PreferitsActivity.class, request).setup().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) preferits.findViewById(R.id.surface)).getChildAt(0);
        assertEquals("Titani", ((TextView) row.getChildAt(0)).getText().toString());
        // Backing out of the list sends a result that the main screen ignores, so the current page
        // stays loaded.
        preferits.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(activity).receiveResult(request, shadowOf(preferits).getResultCode(), shadowOf(preferits).getResultIntent());
        assertEquals("http://example.org/1", loaded());
        // Tapping a row answers RETURN_PREFERIT, and the main screen then loads that address with
        // its history cleared.
        row.performClick();
        assertEquals(MainActivity.RETURN_PREFERIT, shadowOf(preferits).getResultCode());
        shadowOf(activity).receiveResult(request, shadowOf(preferits).getResultCode(), shadowOf(preferits).getResultIntent());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals(HOME, loaded());
    }

    @Test
    public void settingsScreenShowsTheSixSettingsAndTheyApplyWhenItReturns() throws Exception {
        start("http://example.org/1");
        Phone.finishLoad(webView);
        follow("http://example.org/2");
        Phone.finishLoad(webView);
        click(R.id.btnConfig);
        Intent request = started();
        PreferenceActivity config = Robolectric.buildActivity(ConfigActivity.class, request).setup().get();
        assertEquals(6, config.getPreferenceScreen().getPreferenceCount());
        // Values written straight to the default shared preferences take effect only when the
        // settings result arrives, even a cancelled one, as the JavaScript check before and after
        // shows.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("javaScriptKey", false).putBoolean("backFuncionKey", true).commit();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        // With backFuncionKey on, the back key exits even though page 1 is still in history.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Phone.idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void panelsHideAfterTheCountdownAndComeBackOnTouchOrFocusAndTypingPinsThem() throws Exception {
        // Auto-hide must be on before the activity starts for the countdown to run.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("autoHideKey", true).commit();
        // Timer threads already alive are recorded first, so only the one this activity starts is
        // counted later.
        Set<Thread> others = timers();
        start("http://example.org/1");
        Phone.finishLoad(webView);
        // Within DEFAULT_TIMER_DELAY + 200 ticks the URL panel shrinks to 0, and the tools panel
        // is gone as well.
        tickUntil(0, MainActivity.DEFAULT_TIMER_DELAY + 200);
        assertEquals(0, height(R.id.toolsSurface));
        long now = SystemClock.uptimeMillis();
        // A touch brings both panels back to their full heights, 96 for the URL panel and 74 for
        // the tools panel.
        activity.findViewById(R.id.touchSurface).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tickUntil(96, 200);
        assertEquals(74, height(R.id.toolsSurface));
        // Waits until the URL panel has shrunk to 48 or less, then gives the URL field focus,
        // which brings it back to 96.
        for (int cont1 = 0; cont1 < MainActivity.DEFAULT_TIMER_DELAY + 200 && height(R.id.urlSurface) > 48; cont1++) {
            tick(1);
        }
        assertTrue(height(R.id.urlSurface) <= 48);
        assertTrue(activity.findViewById(R.id.urlText).requestFocus());
        tickUntil(96, 200);
        // Typing pins the panel, so it is still 96 after more ticks than a full countdown.
        key(KeyEvent.KEYCODE_A);
        tick(MainActivity.DEFAULT_TIMER_DELAY + 200);
        assertEquals(96, height(R.id.urlSurface));
        Set<Thread> timer = timers();
        timer.removeAll(others);
        // Exactly one new TimerEx thread belongs to this activity, and destroying the activity
        // ends it within a second.
        assertEquals(1, timer.size());
        controller.pause().stop().destroy();
        timer.iterator().next().join(1000);
        assertFalse(timer.iterator().next().isAlive());
    }

    @Test
    public void favouritesAndHomeSurviveARestartAndBadJsonFallsBackToHome() throws Exception {
        start("http://example.org/f");
        Phone.finishLoad(webView);
        click(R.id.btnPreferit);
        Intent request = started();
        // Saves favourite f by feeding the editor's answer in directly, without building the
        // editor.
        shadowOf(activity).receiveResult(request, MainActivity.RETURN_SAVE_PREFERIT, new Intent().putExtra("URL", "http://example.org/f").putExtra("TITOL", "F"));
        activity.finish();
        start(null);
        click(R.id.btnPreferits);
        request = started();
        // Favourites survive finish() in insertion order, with HOME first and later additions
        // appended.
        assertArrayEquals(new String[] {HOME, "http://example.org/f"}, request.getStringArrayExtra("URLS"));
        assertArrayEquals(new String[] {"Titani", "F"}, request.getStringArrayExtra("TITOLS"));
        follow("http://example.org/g");
        Phone.finishLoad(webView);
        click(R.id.btnPreferit);
        shadowOf(activity).receiveResult(started(), MainActivity.RETURN_SAVE_PREFERIT, new Intent().putExtra("URL", "http://example.org/g").putExtra("TITOL", "G"));
        // A pause alone is enough to store the new favourite g and the last page.
        controller.pause();
        start(null);
        assertEquals("http://example.org/g", loaded());
        click(R.id.btnPreferits);
        assertArrayEquals(new String[] {HOME, "http://example.org/f", "http://example.org/g"}, started().getStringArrayExtra("URLS"));
        // Unreadable JSON under SETTING_PREFERITS makes the next start fall back to just HOME.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString(MainActivity.SETTING_PREFERITS, "{bad").commit();
        start(null);
        click(R.id.btnPreferits);
        assertArrayEquals(new String[] {HOME}, started().getStringArrayExtra("URLS"));
    }
}

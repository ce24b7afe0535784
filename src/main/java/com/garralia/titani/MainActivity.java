/*
 * Runs a single-screen web browser around a WebView, with a URL panel and a tools panel that can
 * slide out of view, a favourites list (Preferits), a home page the user can redefine, and an
 * advertising helper (AppParams). onCreate reads the activity's private preferences and picks the
 * start URL: the launching intent's data, else the last saved page, else home. It then wires every
 * button and listener, requests the first load and starts a TimerEx that calls onTimer. The panels
 * follow the panelsStatus state machine, driven by touches, the URL field and the timerDelay
 * countdown. Each tick while showing or hiding posts a RESIZE_PANELS action to AppHandler through
 * onHandle, and refresh(Bundle) maps that action to one resizePanels step. Child screens for
 * settings, the favourites list and a favourite's title answer through onActivityResult with the
 * REQUEST_ and RETURN_ codes, and favourites, home and last page are saved as JSON and strings on
 * pause and finish.
 */
package com.garralia.titani;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cat.lib.timers.TimerEx;
import cat.lib.timers.Timezable;
import cat.lib.utils.StringUtils;

import com.garralia.titani.classes.Preferits;
import com.garralia.titani.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.jalvotra.mypubli.jdk.AppParams;
import com.jalvotra.mypubli.jdk.PubliInterface;

import java.util.Locale;

public class MainActivity extends Activity implements Timezable, AppActivity, PubliInterface
{

    // Private-Const
    public static final String GOOGLE_PLAY ="https://play.google.com/store/apps/details?id=#PACKAGE#";

    private final String ADMOB_BANNER_ID =      "";
    private final String ADMOB_INTERTITIAL_ID = "";

    /**
     * States held in panelsStatus: VISIBLE and HIDE are at rest, SHOWING and HIDDING advance one
     * step per timer tick, and FIXED keeps the panels shown while the URL field is used; only
     * losing focus on that field leaves FIXED.
     */
    public static final int PANELS_VISIBLE = 0;
    public static final int PANELS_SHOWING = 1;
    public static final int PANELS_HIDDING = 2;
    public static final int PANELS_HIDE =    3;
    public static final int PANELS_FIXED =   4;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int REQUEST_PREFERITS = 1;
    public static final int REQUEST_TITOL_PREFERIT = 2;
    public static final int REQUEST_CONFIG = 3;

    /**
     * Result codes expected back from the child activities; RETURN_NONE is also the request code
     * onActivityResult skips and the initial value of page.
     */
    public static final int RETURN_NONE = -1;
    public static final int RETURN_PREFERIT = 1;
    public static final int RETURN_SAVE_PREFERIT = 2;
    public static final int RETURN_CANCEL_PREFERIT = 3;

    /**
     * Keys in the activity's private preferences: the favourites as JSON, the page to reopen at
     * the next start and the user-chosen home URL.
     */
    public static final String SETTING_PREFERITS = "com.garralia.titani.preferits";
    public static final String SETTING_LAST =      "com.garralia.titani.last";
    public static final String SETTING_HOME =      "com.garralia.titani.home";

    public static final int PAGE_WEB_BROWSER = 0;

    /**
     * Start page when no home has been saved, and the favourite onCreate adds on every start under
     * DEFAULT_HOME_NAME.
     */
    public String DEFAULT_HOME =            "http://www.browserhome.example/web/main.xml";
    public String DEFAULT_HOME_NAME =       "Titani";
    public boolean DEFAULT_SHOW_URL_PANEL =    true;
    public boolean DEFAULT_SHOW_TOOLS_PANEL =  true;
    /**
     * Visibility of the tool buttons in the order back, forward, home, share, favourite and apps,
     * applied once in onCreate.
     */
    public boolean[] DEFAULT_SHOW_TOOLS_BUTTONS = {true, true, true, true, true, true};

    /**
     * Number of timer ticks the panels stay visible before auto-hide starts, counted down in
     * onTimer.
     */
    public static final int DEFAULT_TIMER_DELAY = 1000;


    // Private-Var
    private LinearLayout surface = null;               // Superficie global
    private LinearLayout publiSurfaceTop = null;       // Superficie Top de publicidat
    private LinearLayout publiSurfaceBottom = null;    // Superficie Bottom de publicidat

    private WebView webView = null;                    // WebView per mostrar el contingut del Browser
    private MyWebViewClient myWebViewClient = null;    // Controlador del WebView
    private MyChromeViewClient myChromeViewClient = null;

    private Preferits preferits = null;                // Control dels Preferits

    /**
     * Lets the anonymous listeners reach the activity, where this would be the listener itself.
     */
    private MainActivity activity = null;              // Referencia a la activitat
    private AppHandler handler = null;                 // Controlador que gestiona la communicació amb altres Threads.
    private SharedPreferences settings = null;         // Guarda els settings del l'App.
    private AppParams appParams = null;
    private Gson json = null;                          // Controla la serialització per guardar els settings a un String.
    private TimerEx timer = null;
    private ToneGenerator toneGenerator = null;        // Beep of a new home, released on destroy.

    private int panelsStatus = PANELS_VISIBLE;         // Estat actual de la barra de panells.
    /**
     * Counts timer ticks down to zero; a touch on hidden panels sets it to 1 so the very next tick
     * starts showing them.
     */
    private int timerDelay = DEFAULT_TIMER_DELAY;      // Delay of PANELS_SHOWING.
    /**
     * Each resize tick moves a panel by maxSize / timeSteps pixels with integer division, at least
     * 1 px. At density 2 the 48 dp URL panel is 96 px, so it moves 1 px per step and takes 96 steps.
     */
    private final int timeSteps = 50;                  // Quantitat de steps per ensenya o amagar els panells.
    /**
     * Set in onResume and cleared in onPause; onTimer does nothing while it is false, so the
     * countdown and the panel animation freeze in the background.
     */
    private boolean appFocused = false;                // Indica si l'App està en primer pla o no.

    private int page = RETURN_NONE;
    private String homeUrl = null;
    /**
     * Pixel sizes for 0 to MAX_SIZES - 1 dp, built once by initSizes and read by getPixels.
     */
    public int[] sizeInPx = null;
    /**
     * Display density, used by getPixels for sizes outside the table.
     */
    private float SCALE = 0f;
    private final int MAX_SIZES = 200;

    /**
     * User options reloaded by configChanged; these initial values match the defaults it reads
     * with.
     */
    private boolean autoHideKey = false;
    private boolean backFuncionKey = false;
    private boolean canRedefineHomeKey = true;
    private boolean javaScriptKey = true;
    private boolean passwordsKey = false;
    private boolean formsKey = false;

    /**
     * Builds the screen in a fixed order: the window feature before setContentView, as Android
     * requires; preferences and favourites before the views that read them; the WebView client
     * before the first load; and the timer last, because onTimer uses myWebViewClient.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide title on the Activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the graphic XML resource
        setContentView(R.layout.activity_main);

        // Save reference to the Activity
        activity = this;

        // Enable the Inflater to manage publicitat from the App.
	    LayoutInflater myInflater = LayoutInflater.from(activity);
		// The panels layout is added over activity_main and fills the whole window.
		View panells = myInflater.inflate(R.layout.panells, null);
        activity.addContentView(panells, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        // Init SIZES
        initSizes(getResources().getDisplayMetrics().density);

        // Init variables and controllers.
        json =      new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // getPreferences is private to this activity, unlike the default preferences that
        // configChanged reads for the user options.
        settings =  getPreferences(Context.MODE_PRIVATE);
        homeUrl =   settings.getString(SETTING_HOME, DEFAULT_HOME);

        // Return to last page saved or resume on the last Activity.
        String url = null;
        // Start URL priority: data of the launching intent, then the page stored by saveLast, then
        // the home URL.
        if(getIntent().getData()!=null) {
            url = getIntent().getData().toString();
        }
        if(StringUtils.isEmpty(url)) {
            url = settings.getString(SETTING_LAST, null);
        }
        if(StringUtils.isEmpty(url)) {
            url = homeUrl;
        }

        // Init Preferits & Add Home
        initPreferits(settings.getString(SETTING_PREFERITS, null));
        // Home is added after the stored favourites are loaded, on every start.
        preferits.add(DEFAULT_HOME,DEFAULT_HOME_NAME);

        // Init Structure Variables & Buttons
        surface = (LinearLayout) this.findViewById(R.id.surface);
        publiSurfaceTop =       (LinearLayout) this.findViewById(R.id.publicitatSurfaceTop);
        publiSurfaceBottom =    (LinearLayout) this.findViewById(R.id.publicitatSurfaceBottom);

        LinearLayout urlSurface =       (LinearLayout) this.findViewById(R.id.urlSurface);

        if(!DEFAULT_SHOW_URL_PANEL) {
            urlSurface.setVisibility(View.GONE);
        }

        LinearLayout toolsSurface =       (LinearLayout) this.findViewById(R.id.toolsSurface);

		if(!DEFAULT_SHOW_TOOLS_PANEL) {
			toolsSurface.setVisibility(View.GONE);
		}

        LinearLayout backSurface =       (LinearLayout) this.findViewById(R.id.backSurface);

        if(!DEFAULT_SHOW_TOOLS_BUTTONS[0]) {
            backSurface.setVisibility(View.GONE);
        }

        LinearLayout forwardSurface =       (LinearLayout) this.findViewById(R.id.forwardSurface);

        if(!DEFAULT_SHOW_TOOLS_BUTTONS[1]) {
            forwardSurface.setVisibility(View.GONE);
        }

        LinearLayout homeSurface =       (LinearLayout) this.findViewById(R.id.homeSurface);

        if(!DEFAULT_SHOW_TOOLS_BUTTONS[2]) {
            homeSurface.setVisibility(View.GONE);
        }

        LinearLayout shareSurface =       (LinearLayout) this.findViewById(R.id.shareSurface);

        if(!DEFAULT_SHOW_TOOLS_BUTTONS[3]) {
            shareSurface.setVisibility(View.GONE);
        }

        LinearLayout preferitsSurface =       (LinearLayout) this.findViewById(R.id.preferitsSurface);

        if(!DEFAULT_SHOW_TOOLS_BUTTONS[4]) {
            preferitsSurface.setVisibility(View.GONE);
        }

        LinearLayout appsSurface =       (LinearLayout) this.findViewById(R.id.appsSurface);

        if(!DEFAULT_SHOW_TOOLS_BUTTONS[5]) {
            appsSurface.setVisibility(View.GONE);
        }

        ImageView btnConfig = (ImageView) this.findViewById(R.id.btnConfig);
        btnConfig.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openConfig();
            }
        });

        /////////////////////////////////////////
        ///////               // Botons
        // BACK ¦
        //////
        ////
        // onClickListener // prem sobre el botó BACK
        ImageView btnBack = (ImageView) this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The icons are refreshed right after asking to go back, without waiting for the
                // page to load.
                if(webView.canGoBack()==true) {
                    webView.goBack();
                    complited();
                }
            }
        });

        /////////////////////////////////////////
        ///////               // Botons
        // FORWARD ¦
        //////
        ////
        // onClickListener // prem sobre el botó FORWARD
        ImageView btnForward = (ImageView) this.findViewById(R.id.btnForward);
        btnForward.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(webView.canGoForward()==true) {
                    webView.goForward();
                    complited();
                }
            }
        });

        /////////////////////////////////////////
        ///////               // Botons
        // HOME ¦class¦
        //////
        ////
        // onClickListener // prem sobre el botó HOME
        ImageView btnHome = (ImageView) this.findViewById(R.id.btnHome);
        btnHome.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Loads the current homeUrl, which a long press may have changed, passing true as
                // the extra argument that the other loads do not pass.
                myWebViewClient.loadUrl(homeUrl, true);
            }
        });

        ////
        // onLongClickListener // prem durant molta estona el botó HOME
        btnHome.setOnLongClickListener(new OnLongClickListener(){
            // Returning true consumes the long press, so the normal click that loads home does not
            // also fire.
            public boolean onLongClick(View v) {
                // Home is redefined only after the page has finished loading and when the setting
                // allows it. The new value is persisted by saveConfig.
                if(myWebViewClient.isComplited()&&canRedefineHomeKey) {
                    homeUrl = webView.getUrl();
                    Toast.makeText(activity, activity.getResources().getString(R.string.newHome),Toast.LENGTH_LONG).show();
                    // The tone generator is created on first use and reused for later beeps.
                    if(toneGenerator==null) {
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                    }
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                }
                return true;
            }
        });

        /////////////////////////////////////////
        ///////               // Botons
        // SHARE ¦
        //////
        ////
        // onClickListener // prem sobre el botó SHARE
        ImageView btnShare = (ImageView) this.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Shares the address of the current page; a null address makes
                // shareLinkToSocialApps use the plain share text.
                shareLinkToSocialApps(webView.getUrl());
            }
        });

        /////////////////////////////////////////
        ///////               // Botons
        // PREFERIT ¦
        //////
        ////
        // onClickListener // prem sobre el botó PREFERIT
        ImageView btnPreferit = (ImageView) this.findViewById(R.id.btnPreferit);
        btnPreferit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only a fully loaded page is passed on, so a half-loaded URL or title is not
                // stored.
                if(myWebViewClient.isComplited()) {
                    addRemovePreferit(webView.getUrl(), webView.getTitle());
                }
            }
        });

        /////////////////////////////////////////
        ///////               // Botons
        // APPS ¦
        //////
        ////
        // onClickListener // prem sobre el botó APPS
        ImageView btnApps = (ImageView) this.findViewById(R.id.btnApps);
        btnApps.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appParams.showInterstitial(AppParams.SHOW_MY_PUBLI);
            }
        });

        /////////////////////////////////////////
        ///////               // Botons
        // RELOAD ¦class¦
        //////
        ////
        // onClickListener // prem sobre el botó RELOAD
        ImageView btnReload = (ImageView) this.findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Reloads by loading the current URL again through the client, then refreshes the
                // icons.
                myWebViewClient.loadUrl(webView.getUrl());
                complited();
            }
        });

        /////////////////////////////////////////
        ///////               // Botons
        // PREFERITS ¦class¦
        //////
        ////
        // onClickListener // prem sobre el botó PREFERITS
        ImageView btnPreferits = (ImageView) this.findViewById(R.id.btnPreferits);
        btnPreferits.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openPreferits();
            }
        });

        /////////////////////////////////////////
        ///////               // URL Text
        // URL TEXT ¦class¦
        //////
        ////
        // onKeyListener // prem sobre el CONTROL URL TEXT
        final EditText urlText = (EditText) this.findViewById(R.id.urlText);
        urlText.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean res = false;
                // Any key while the panels are at rest pins them as FIXED, so the countdown cannot
                // hide them while the user types.
                if(panelsStatus==PANELS_VISIBLE) {
                    panelsStatus = PANELS_FIXED;
                }
                // Only the key-down of Enter is handled and consumed: it loads the typed text as
                // it stands and hides the soft keyboard; every other key returns false and reaches
                // the EditText.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        String url = urlText.getText().toString();
                        myWebViewClient.loadUrl(url);

                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(urlText.getApplicationWindowToken(), 0);

                        res = true;
                    }
                }
                return res;
            }
        });

        ////
        // onFocusChangeListener // prem sobre el CONTROL URL TEXT
        urlText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus brings hidden or hiding panels back and pins visible ones; losing
                // focus returns to VISIBLE from any state and refreshes the button icons.
                if(hasFocus) {
                    if(panelsStatus==PANELS_HIDDING||panelsStatus==PANELS_HIDE) {
                        panelsStatus = PANELS_SHOWING;
                    }
                    else {
                        if(panelsStatus==PANELS_VISIBLE) {
                            panelsStatus = PANELS_FIXED;
                        }
                    }
                }
                else {
                    panelsStatus = PANELS_VISIBLE;
                    complited();
                }
            }
        });

        /////////////////////////////////////////
        ///////               // PROGRESS BAR
        // PROGRESS BAR INIT ¦
        //////
        ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        // Progress is a percentage; onProgressChanged turns 100 back into 0.
        progressBar2.setMax(100);
        progressBar2.setProgress(0);

        // onHandle, whose sender parameter is an AppParams, posts to this handler, so the handler
        // is created before appParams.
        handler =       new AppHandler(this);

        appParams =     new AppParams(this, getPackageName());
        // The advertising helper gets its defaults, ids, surfaces, language, position and extras
        // before init() is called.
        appParams.setDefault(AppParams.SHOW_NONE, AppParams.SHOW_NONE);
        appParams.setAdmobId(ADMOB_BANNER_ID);
        appParams.setAdmobIntertitialId(ADMOB_INTERTITIAL_ID);
        appParams.setSurface(publiSurfaceTop, publiSurfaceBottom);
        appParams.setLanguage(Locale.getDefault().getLanguage());

        // Put the extra parameters into the publicitat.
        appParams.setDefaultPosition(AppParams.POSITION_BOTTOM);
        appParams.setId("YOUR_PUBLI_APP_ID");
        appParams.putExtra("package", "com.garralia.titani");

        // Inici de l'AppParams, controla tot el que ha de fer la publicitat del programa
        appParams.init();

        // Gestor de la pantalla principal del navegador
        webView =           (WebView) this.findViewById(R.id.webView);

        myWebViewClient =   new MyWebViewClient(this, webView);
        myWebViewClient.setNullWebPage(DEFAULT_HOME);

        // Web browser
        myChromeViewClient = new MyChromeViewClient(this);

        webView.setWebViewClient(myWebViewClient);
        // These WebView settings are only starting values; configChanged, called at the end of
        // onCreate, replaces JavaScript, password saving and form saving with the user's choices.
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);
        webView.setWebChromeClient(myChromeViewClient);
        webView.requestFocus();

        // onTouchListener TOUCH SCREEN CONTROL //
        LinearLayout touchSurface = (LinearLayout) findViewById(R.id.touchSurface);
        touchSurface.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is never consumed (returns false). Hidden panels get timerDelay 1, so
                // the next tick turns them to SHOWING; hiding panels reverse at once; visible
                // panels restart their countdown; SHOWING and FIXED are left as they are.
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                {
                    if(panelsStatus==PANELS_HIDE) {
                        timerDelay = 1;
                    }
                    else {
                        if(panelsStatus==PANELS_HIDDING) {
                            panelsStatus = PANELS_SHOWING;
                        }
                        else {
                            if(panelsStatus==PANELS_VISIBLE) {
                                timerDelay = DEFAULT_TIMER_DELAY;
                            }
                        }
                    }
                }
                return false;
            }
        });

        myWebViewClient.loadUrl(url);
        configChanged();

        timer = new TimerEx();
        // Started only after every field that onTimer reads has been set.
        timer.start(this, 10);
    }

    /**
     * The table is built only on the first call; later calls update only SCALE. Each entry rounds
     * dp times density to the nearest pixel: at density 1.5, entry 37 is (int)(55.5 + 0.5) = 56.
     */
    private void initSizes(Float SCALE) {
        this.SCALE = SCALE;
        if(sizeInPx==null) {
            sizeInPx = new int[MAX_SIZES];
            for(int cont1=0;cont1<MAX_SIZES;cont1++) {
                sizeInPx[cont1] = (int) ((cont1 * SCALE) + 0.5f);
            }
        }
    }

    /**
     * Acts on a tick only while the app is in front. The countdown acts when it reaches 0: hidden
     * panels start showing, and visible ones start hiding if auto-hide is on; otherwise timerDelay
     * stays at 0 until a touch or a finished show resets it. Resize steps are posted only while
     * the page reports complete, so the animation pauses during page loads.
     */
    public void onTimer(TimerEx sender) {

        // No funciona si no està en front l'App.
        if(appFocused) {

            if(timerDelay>0) {
                timerDelay--;
                if(timerDelay==0) {
                    if(panelsStatus==PANELS_HIDE) {
                        panelsStatus = PANELS_SHOWING;
                    }
                    if(panelsStatus==PANELS_VISIBLE&&autoHideKey) {
                        panelsStatus = PANELS_HIDDING;
                    }
                }
            }

            if(myWebViewClient.isComplited()) {
                if(panelsStatus==PANELS_SHOWING||panelsStatus==PANELS_HIDDING) {
                    // The resize is posted as a RESIZE_PANELS action through the handler instead
                    // of being done here; refresh(Bundle) carries it out.
                    onHandle(null, "RESIZE_PANELS", null);
                }
            }

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        appFocused = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        appFocused = false;
        // A paused app may be killed: favourites and home are saved, and the last page stays.
        String last = settings.getString(SETTING_LAST, null);
        saveConfig();
        saveLast(last);
    }

    /**
     * Indica si l'App està en primer pla.
     */
    public boolean isInFront() {
        return appFocused;
    }

    @Override
    public void onDestroy() {
        // The timer is stopped first so no tick arrives while the helpers are torn down.
        timer.stop();
        if(toneGenerator!=null) {
            // Released only if a long press on home created it.
            toneGenerator.release();
        }
        appParams.destroy();
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back is always consumed. With backFuncionKey off it walks the WebView history and exits
        // only when there is none; with it on it exits at once. Other keys get the default
        // handling.
        boolean res = true;
        //handle key events here
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK ¦
            if(!backFuncionKey) {
                if(webView.canGoBack()==true) {
                    webView.goBack();
                }
                else {
                    exit();
                }
            }
            else {
                exit();
            }
        }
        else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    // ############################### HANDLERS ###############################
    // ########### Funcions Handleres que comparteixen Thread ##############
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Unknown request codes and results other than the expected RETURN_ codes are ignored. A
        // chosen favourite comes back in the URL extra; REQUEST_CONFIG reloads the options
        // whatever the result code; a saved title comes back in the URL and TITOL extras and is
        // added before the icons are refreshed.
        if (requestCode != RETURN_NONE) {
            if (requestCode==REQUEST_PREFERITS) {
                // S'ha pres una de les opciones del actual Activity.
                if (resultCode==RETURN_PREFERIT) {
                    // El Usuari ha prems sobre un Preferit
                    String url = data.getStringExtra("URL");
                    webView.clearHistory();
                    myWebViewClient.loadUrl(url);
                }
            }
            else {
                if(requestCode==REQUEST_CONFIG) {
                    configChanged();
                }
                else {
                    if(requestCode==REQUEST_TITOL_PREFERIT) {
                        if(resultCode==RETURN_SAVE_PREFERIT) {
                            String url = data.getStringExtra("URL");
                            String titol = data.getStringExtra("TITOL");
                            preferits.add(url, titol);
                            complited();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void finish() {
        // Favourites and home are persisted here and on pause; only finish() drops the last page.
        saveConfig();
        super.finish();
    }

    /**
     * Stops the page and hands over to appParams.exit() without calling finish; refresh(Bundle)
     * calls finish when the INTERTITIAL_COMPLITED action arrives.
     */
    public void exit() {
        myWebViewClient.loadUrl("");
        webView.stopLoading();
        appParams.exit();
    }

    /**
     * Puts the action, and the value only when it is not empty, into a Bundle on a message for
     * handler, so the work runs later from the handler's queue; sender is not used.
     */
    public void onHandle(AppParams sender, String action, String value) {
        Message message =   handler.obtainMessage();
        Bundle b =          new Bundle();
        b.putString("action", action);
        if(StringUtils.isNotEmpty(value)) {
            b.putString("value", value);
        }
        message.setData(b);
        handler.sendMessage(message);
    }

    /**
     * Function called when the publicitat needs a new upgrade.
     */
    public void needUpgrade() {

    }

    /**
     * Function called when the publicitat needs a new package file.
     */
    public void newPackage(String packageName) {

    }

    /**
     * Brings the toolbar in line with the WebView: the drawables ending in 1 mark an available
     * back or forward step or a saved favourite, those ending in 2 the opposite. It then hides the
     * progress surface, shows reload and passes the URL to showHead. It is called after
     * navigation, reload, favourite changes and loss of focus on the URL field.
     */
    public void complited() {
        ImageView btnBack =             (ImageView)findViewById(R.id.btnBack);
        ImageView btnForward =          (ImageView)findViewById(R.id.btnForward);
        ImageView btnPreferit =         (ImageView)findViewById(R.id.btnPreferit);
        LinearLayout progressSurface =  (LinearLayout) activity.findViewById(R.id.progressSurface);
        ImageView btnReload =           (ImageView)activity.findViewById(R.id.btnReload);

        if(webView.canGoBack()==true) {
            btnBack.setImageResource(R.drawable.boto_back1);
        }
        else {
            btnBack.setImageResource(R.drawable.boto_back2);
        }
        if(webView.canGoForward()==true) {
            btnForward.setImageResource(R.drawable.boto_forward1);
        }
        else {
            btnForward.setImageResource(R.drawable.boto_forward2);
        }
        if(preferits.contains(webView.getUrl())) {
            btnPreferit.setImageResource(R.drawable.boto_preferit1);
        }
        else {
            btnPreferit.setImageResource(R.drawable.boto_preferit2);
        }

        progressSurface.setVisibility(View.GONE);
        btnReload.setVisibility(View.VISIBLE);

        myWebViewClient.showHead(webView.getUrl());
    }

    public void onProgressChanged(int progress)
    {
        // A finished load empties the progress bar.
        if(progress==100) {
            progress = 0;
        }

        ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar2.setProgress(progress);
    }

    /**
     * Reads the user options from the default preferences at start and on every return from the
     * settings screen. The three WebView options take effect at once; the other three are read by
     * the listeners when they fire.
     */
    private void configChanged() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        autoHideKey =           sharedPref.getBoolean("autoHideKey", false);
        backFuncionKey =        sharedPref.getBoolean("backFuncionKey", false);
        canRedefineHomeKey =    sharedPref.getBoolean("canRedefineHomeKey", true);
        javaScriptKey =         sharedPref.getBoolean("javaScriptKey", true);
        passwordsKey =          sharedPref.getBoolean("passwordsKey", false);
        formsKey =              sharedPref.getBoolean("formsKey", false);

        // Set settings
        webView.getSettings().setJavaScriptEnabled(javaScriptKey);
        webView.getSettings().setSavePassword(passwordsKey);
        webView.getSettings().setSaveFormData(formsKey);
    }

    /**
     * At density 2, 48 dp is the table entry 96. 250 dp lies outside the 200-entry table and is
     * computed the same way as (int)(500 + 0.5) = 500; negative values also take the computed
     * path.
     */
    public int getPixels(int dps) {
        int res;
        if(dps>=0&&dps<MAX_SIZES) {
            res = sizeInPx[dps];
        }
        else {
            res = (int) ((dps * SCALE) + 0.5f);
        }
        return res;
    }

    private void saveConfig() {
        // Finalize Preferits
        preferits.finish();

        String data = null;
        // Serialize preferits
        try {
            data = json.toJson(preferits);
        }
        catch(Exception e) {
        }

        // Save Preferits
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTING_PREFERITS, data);
        editor.putString(SETTING_HOME, homeUrl);
        editor.putString(SETTING_LAST, null);
        editor.commit();
    }

    /**
     * Stores the page to reopen at the next start; a null url removes the key, and onCreate then
     * falls back to the home URL.
     */
    public void saveLast(String url) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTING_LAST, url);
        editor.commit();
    }

    public void showVariables() {
        appParams.showVariables();
    }

    public void showExtra() {
        appParams.showExtra();
    }

    public void openPackage(String url) {
        appParams.openPackage(activity, url);
    }

    // ########### Funcions de salt a una nova Activiry que tornaran per RequestCode ###########
    private void openConfig() {
        // When this screen returns, onActivityResult reloads the options under REQUEST_CONFIG.
        Intent intent = new Intent(activity, ConfigActivity.class);
        activity.startActivityForResult(intent, REQUEST_CONFIG);
    }

    private void openPreferits() {
        // finish() is called before the arrays are read, as saveConfig also does before
        // serializing. URLs and titles go out as two parallel arrays under URLS and TITOLS.
        preferits.finish();
        String[] urlsTABLE =    preferits.getUrlsAsArray();
        String[] titolsTABLE =  preferits.getTitolsAsArray();

        Intent intent = new Intent(activity, PreferitsActivity.class);
        intent.putExtra("URLS", urlsTABLE);
        intent.putExtra("TITOLS", titolsTABLE);
        activity.startActivityForResult(intent, REQUEST_PREFERITS);
    }

    private void openTitolPreferit(String url, String titol) {
        // The title screen returns URL and TITOL, and the favourite is added only on
        // RETURN_SAVE_PREFERIT.
        Intent intent = new Intent(activity, TitolPreferitActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("TITOL", titol);
        activity.startActivityForResult(intent, REQUEST_TITOL_PREFERIT);
    }

    // ##### Funcions anexes, sense interficie gràfica o controladores al servei dels Handlers #####
    private void shareLinkToSocialApps(String link) {
        // The template depends on whether a link is given. The markers are then replaced in order,
        // with #PACKAGE# last because the store address inserted for #LINK# still carries that
        // marker.
        String message;
        if(link==null) {
            message = getResources().getString(R.string.share);
        }
        else {
            message = getResources().getString(R.string.share_link);
        }
        message = StringUtils.substString(message, "#SHARE_LINK#", link, (byte) 1, 0, true);
        message = StringUtils.substString(message, "#LINK#", GOOGLE_PLAY, (byte) 1, 0, true);
        message = StringUtils.substString(message, "#APP_NAME#", getResources().getString(R.string.app_name), (byte) 1, 0, true);
        message = StringUtils.substString(message, "#PACKAGE#", getPackageName(), (byte) 1, 0, true);

        AppUtils.shareToSocialApps(this, getResources().getString(R.string.app_name), message);
    }

    private void shareToSocialApps() {
        // Shares the app itself, using the template without a page link.
        shareLinkToSocialApps(null);
    }

    private void initPreferits(String preferitsJSON) {

        // A parse failure leaves preferits null, so the code falls through to a fresh Preferits;
        // init() runs in both cases.
        if(preferitsJSON!=null) {
            try {
                preferits = json.fromJson(preferitsJSON, Preferits.class);
            }
            catch(JsonSyntaxException |  JsonIOException | IllegalArgumentException e) {

            }
            catch(Exception e) {

            }
        }

        if(preferits==null) {
            preferits = new Preferits();
        }

        preferits.init();

    }

    /**
     * Membership is tested on the WebView's current URL, while removal and the title screen use
     * url; the favourite button passes the current URL for both. A saved page is removed at once;
     * a new one opens the title screen and is added only if that screen returns
     * RETURN_SAVE_PREFERIT.
     */
    public void addRemovePreferit(String url, String titol) {
        if(preferits.contains(webView.getUrl())) {
            preferits.remove(url);
            complited();
        }
        else {
            openTitolPreferit(url, titol);
        }
    }

    /**
     * Moves one panel a single step toward 0 or toward maxSizeInDp in pixels, as panelsStatus
     * says, and returns true once the height is clamped at either end. At density 3, 37 dp is 111
     * px and the step is 111 / 50 = 2 px, so the move takes 56 ticks; a panel that is already
     * clamped returns true again on every call.
     */
    public boolean resizeLayout(int layoutId, int maxSizeInDp) {
        boolean complited = false;

        int maxSize = getPixels(maxSizeInDp);
        int stepSize = Math.max(1, maxSize / timeSteps);
        LinearLayout layout = (LinearLayout)this.findViewById(layoutId);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        int newSize = params.height;

        if(panelsStatus==PANELS_HIDDING) {
            newSize = newSize - stepSize;
        }
        if(panelsStatus==PANELS_SHOWING) {
            newSize = newSize + stepSize;
        }
        if(newSize<=0) {
            newSize = 0;
            complited = true;
        }
        if(newSize>=maxSize) {
            newSize = maxSize;
            complited = true;
        }

        params.height = newSize;
        layout.setLayoutParams(params);

        return complited;
    }

    /**
     * The state changes only when both panels are clamped. The shorter one stops first and keeps
     * reporting true until the taller one ends: at density 2 the 74 px tools panel is done after
     * 74 ticks and the 96 px URL panel after 96. A finished show also restarts the auto-hide
     * countdown.
     */
    public void resizePanels() {
        boolean complited1 = resizeLayout(R.id.urlSurface, 48);
        boolean complited2 = resizeLayout(R.id.toolsSurface, 37);

        if(complited1&&complited2) {
            // Panels fully hidden or fully shown.
            if(panelsStatus==PANELS_HIDDING) {
                panelsStatus = PANELS_HIDE;
            }
            if(panelsStatus==PANELS_SHOWING) {
                panelsStatus = PANELS_VISIBLE;
                timerDelay = DEFAULT_TIMER_DELAY;
            }
        }

    }

    public void refresh() {
    }

    /**
     * Acts on the action names that onHandle packs: RESIZE_PANELS takes one panel step,
     * INIT_PUBLICITAT goes to appParams.initPublicitat, and INTERTITIAL_COMPLITED finishes the
     * activity. A null bundle, a missing action or any other name does nothing.
     */
    public void refresh(Bundle b) {
        String action = null;
        if(b!=null) {
            action = b.getString("action");
        }
        if(action!=null) {
            if(action.equals("RESIZE_PANELS")) {
                resizePanels();
            }

            if(action.equals("INIT_PUBLICITAT")) {
                appParams.initPublicitat();
            }

            if(action.equals("INTERTITIAL_COMPLITED")) {
                finish();
            }
        }

    }

}

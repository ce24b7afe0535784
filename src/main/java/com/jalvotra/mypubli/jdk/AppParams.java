/*
 * Configures and shows advertising for a host Activity from settings fetched from a remote server.
 * init runs on a background thread: it posts the app's package name to up to three servers in
 * turn, parses the JSON reply into the params map, adds debug and copy checks, persists a
 * first-run flag and a counter in the Activity's preferences, and then calls the activity back
 * with INIT_PUBLICITAT. initPublicitat reads params to pick banner and interstitial networks,
 * fills one of two container views, and prompts for an upgrade or a replacement package. params is
 * state shared between the worker thread and the getters, while extra holds values the host stores
 * itself.
 */
package com.jalvotra.mypubli.jdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import cat.lib.cript.CriptUtils;
import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.locale.LocaleUtils;
import cat.lib.tcpIP.HttpUtils;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StreamUtils;
import cat.lib.utils.StringToNumber;
import cat.lib.utils.StringUtils;

import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The PubliInterface passed in must also be an Activity, because almost every method casts it to
 * one.
 */
public class AppParams {
    
    public static final int POSITION_TOP = 0;
    public static final int POSITION_BOTTOM = 1;
    public static final int SHOW_NONE = 0;
    public static final int SHOW_ADMOB = 1;
    public static final int SHOW_MY_PUBLI = 3;
    public static final int SHOW_APP_BRAIN = 4;
    /**
     * init tries FIRST_URL and then SECOND_URL, appending "apis" to each as the endpoint folder.
     */
    static final String FIRST_URL = "http://www.publi-host.example/publicitat2";
    static final String SECOND_URL = "http://ads.publi-host.example/publicitat2";
    static final String WEB = "http://web.publi-host.example/web/mobile";
    /**
     * ANTILLADRE and ANTILLADRE_SERVLET are used only through CriptUtils.bookUncript, which yields
     * the third server's base and path; init reaches them only on non-debug builds when both other
     * servers fail.
     */
    static final String ANTILLADRE = "547730573627188497497627553583580628479007579573010056479569100578497627553583209571569545573015573240";
    static final String ANTILLADRE_SERVLET = "548627571625";
    private final String PUBLI_JDK_VERSION = "v1.0.21";
    private Gson json;
    private PubliInterface activity;
    private SharedPreferences settings;
    /**
     * Results of init (server reply fields, server variables, diagnostics), read by getParam, the
     * typed getters and initPublicitat.
     */
    private Map params;
    /**
     * Host-supplied values; the get*Extra methods return them only once init has started.
     */
    private Map extra;
    private String packageName;
    /**
     * Set by setId and compared with packageName in init to flag a copy.
     */
    private String realPackageName;
    private ErrorEx serverError;
    private String lang;
    private String serverUrl;
    private String sessionId;
    private String SETTINGS_FIRST_TIME;
    private String SETTINGS_FAKE_COUNTER;
    /**
     * Set true at the start of init's worker, before any network call; until then every get*Extra
     * returns its default.
     */
    private boolean started;
    /**
     * Guards the one-time view setup in initPublicitat; the upgrade checks after it run on every
     * call.
     */
    private boolean initialitzed;
    private boolean autoUpgrade;
    private ViewGroup surfaceTop;
    private ViewGroup surfaceBottom;
    private AdView admobView;
    private PubliView myPubliView;
    private AppBrainBanner appBrainView;
    private InterstitialAd interstitialAdmob;
    /**
     * Always this, so anonymous inner classes can hand the instance to callbacks and to PubliView.
     */
    private AppParams owner;
    private int DEFAULT_PUBLI_NETWORK;
    private int DEFAULT_INTERSTITIAL;
    private int DEFAULT_POSITION;
    private String ADMOB_BANNER_ID;
    private String ADMOB_INTERTITIAL_ID;
    /**
     * Each limits its automatic dialog to one showing per instance; once set, later calls go to
     * the activity's needUpgrade or newPackage callback instead.
     */
    private boolean showedNewPackageDialog;
    private boolean showedUpgradeVersionDialog;
    private boolean firstTime;
    private int fakeCounter;
    /**
     * SHOW_* values chosen by initPublicitat; the no-argument showInterstitial uses
     * intertitialNetwork.
     */
    int publiNetwork;
    int intertitialNetwork;
    /**
     * Column indexes into each MESSAGES row.
     */
    private final int MESSAGE_LANGUAGE = 0;
    private final int MESSAGE_TITLE = 1;
    private final int MESSAGE_UPGRADE = 2;
    private final int MESSAGE_REPLACE = 3;
    private final int MESSAGE_OK = 4;
    /**
     * One row per language; column 0 is the upper-case language code openDialog matches, and row 0
     * is the fallback when none matches.
     */
    private final String[][] MESSAGES = {
        {"EN", "Notice", "To run, you must upgrade the latest version of this application", "To run, this version must be replaced", "Go to a Google Play"},
        {"CA", "Avís", "Per a poder utilitzar aquesta aplicació has de descarregar l'última versió", "Per a poder utilitzar aquesta aplicació has de substituir-la per una de nova", "Anar a Google Play"},
        {"ES", "Aviso", "Para poder funcionar debe descargar la última versión de esta aplicación", "Para poder funcionar debe sustituir esta versión por otra más reciente", "Ir a Google Play"},
        {"FR", "Délai", "Pour fonctionner, vous devez télécharger la dernière version", "Pour exécuter cette version doit être remplacé", "Accéder à Google Play"},
        {"IT", "Avviso", "Per funzionare è necessario scaricare l'ultima versione", "Per eseguire questa versione deve essere sostituito", "Vai a Google Play"},
        {"PT", "Aviso", "Para funcionar você deve baixar a versão mais recente", "Para executar esta versão deve ser substituído", "Vá para Google Play"}
    };

    /**
     * Resets every field, then binds to the activity and loads the persisted first-run flag
     * (default true) and copy counter (default 0) that init sends and updates. The casts throw
     * ClassCastException if activity is not an Activity.
     */
    public AppParams(PubliInterface activity, String packageName) {
        surfaceTop = null;
        surfaceBottom = null;
        json = null;
        owner = null;
        this.activity = null;
        settings = null;
        params = null;
        extra = null;
        this.packageName = null;
        realPackageName = null;
        serverError = null;
        lang = null;
        serverUrl = null;
        SETTINGS_FIRST_TIME = null;
        SETTINGS_FAKE_COUNTER = null;
        started = false;
        initialitzed = false;
        autoUpgrade = true;
        admobView = null;
        myPubliView = null;
        appBrainView = null;
        interstitialAdmob = null;
        DEFAULT_PUBLI_NETWORK = SHOW_MY_PUBLI;
        DEFAULT_INTERSTITIAL = SHOW_NONE;
        DEFAULT_POSITION = POSITION_TOP;
        ADMOB_BANNER_ID = "none";
        ADMOB_INTERTITIAL_ID = "none";
        showedNewPackageDialog = false;
        showedUpgradeVersionDialog = false;
        firstTime = true;
        fakeCounter = 0;
        // The chosen networks equal the defaults until initPublicitat picks others.
        publiNetwork = DEFAULT_PUBLI_NETWORK;
        intertitialNetwork = DEFAULT_INTERSTITIAL;

        this.packageName = packageName;
        this.activity = activity;
        owner = this;
        // Preference keys are built from the running package name, so they follow the installed
        // app rather than the packageName argument.
        SETTINGS_FAKE_COUNTER = ((Activity)activity).getPackageName() + ".publi.fakeCounter";
        SETTINGS_FIRST_TIME = ((Activity)activity).getPackageName() + ".publi.firstTime";
        settings = ((Activity)activity).getPreferences(Context.MODE_PRIVATE);
        firstTime = settings.getBoolean(SETTINGS_FIRST_TIME, true);
        fakeCounter = settings.getInt(SETTINGS_FAKE_COUNTER, 0);
        json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        params = new HashMap();
        extra = new HashMap();
        serverError = new ErrorEx();
    }

    /**
     * Network work happens on a new thread so the caller is not blocked; setId must be called
     * before this so realPackageName is set when compared below.
     */
    public void init() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                started = true;
                String signature = getSignature((Context)activity);
                boolean isDebug = detectIsDebug(signature);
                boolean isFake = false;
                if (StringUtils.isEmpty(FIRST_URL) || StringUtils.isEmpty(SECOND_URL)) {
                    isFake = true;
                }
                // If setId never ran, realPackageName is still null at this comparison.
                if (!StringUtils.equals(realPackageName, packageName, true)) {
                    isFake = true;
                }
                ErrorEx error = new ErrorEx();
                Map httpParams = new HashMap();
                httpParams.put("package", packageName);
                httpParams.put("action", "getApp");
                // The firstTime flag is sent as "T" only until a reply has been parsed and the
                // flag committed as false.
                if (firstTime) httpParams.put("firstTime", "T");
                String response = null;
                String url = null;
                // Servidor 1
                serverUrl = FIRST_URL;
                url = FileUtils.concatFolder(serverUrl, "apis");
                response = getHttpService(url, httpParams, error);
                // Clearing the error before the second attempt makes that attempt's outcome judged
                // on its own; params records which server answered, e.g. "server 1" mapped to the
                // url used.
                if (error.getError() != null) {
                    params.put("server 1 offline", url);
                    error.clearErrors();
                    // Servidor 2
                    serverUrl = SECOND_URL;
                    url = FileUtils.concatFolder(serverUrl, "apis");
                    response = getHttpService(url, httpParams, error);
                    if (error.getError() != null) {
                        params.put("server 2 offline", url);
                        // A null serverUrl means no server answered; showInterstitial then skips
                        // the MYPUBLI interstitial.
                        serverUrl = null;
                    } else {
                        params.put("server 2", url);
                    }
                } else {
                    params.put("server 1", url);
                }
                // Servidor 3
                if (!isDebug && error.getError() != null) {
                    error.clearErrors();
                    serverUrl = CriptUtils.bookUncript(ANTILLADRE, error);
                    url = FileUtils.concatFolder(serverUrl, CriptUtils.bookUncript(ANTILLADRE_SERVLET, error));
                    response = getHttpService(url, httpParams, error);
                    if (error.getError() != null) {
                        params.put("server 3 offline", url);
                        serverUrl = null;
                    } else {
                        params.put("server 3", url);
                    }
                }
                PubliTransport transport = null;
                if (response != null) {
                    try {
                        // Any parse exception is stored in serverError and leaves transport null,
                        // which records "Datos erróneos" below.
                        transport = json.fromJson(response, PubliTransport.class);
                    } catch(JsonSyntaxException e) {
                        serverError.setError("JSON_ERROR","DESCRIPTION: Error de serialització", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    } catch(JsonIOException e) {
                        serverError.setError("JSON_ERROR","DESCRIPTION: Error de serialització", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    } catch(IllegalArgumentException e) {
                        serverError.setError("JSON_ERROR","DESCRIPTION: Error de serialització", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    } catch(Exception e) {
                        serverError.setError("JSON_ERROR","DESCRIPTION: Error de serialització", "CODE: SYNTAX_ERROR", "EXCEPTION: " + e.getMessage());
                    }
                    if (transport != null) {
                        // The network field is four ':'-separated parts: banner type, banner id,
                        // interstitial type, interstitial id. For "ADMOB:abc:MYPUBLI" banner is
                        // ADMOB, bannerId abc, intertitial MYPUBLI and no intertitialId is stored.
                        // A missing field becomes "error", an unknown name that initPublicitat
                        // maps to the default network.
                        String publiNetwork = StringUtils.notEmpty(transport.getPubliNetwork(), "error");
                        String typeBanner = StringUtils.getParam(publiNetwork, ':', 0);
                        String idBanner = StringUtils.getParam(publiNetwork, ':', 1);
                        String typeIntertitial = StringUtils.getParam(publiNetwork, ':', 2);
                        String idIntertitial = StringUtils.getParam(publiNetwork, ':', 3);
                        params.put("publiNetwork", publiNetwork);
                        params.put("banner", typeBanner);
                        if (StringUtils.isNotEmpty(idBanner)) params.put("bannerId", idBanner);
                        params.put("intertitial", typeIntertitial);
                        if (StringUtils.isNotEmpty(idIntertitial)) params.put("intertitialId", idIntertitial);
                        params.put("newPackage", transport.getPackage());
                        params.put("upgradeVersion", NumberToString.toString(transport.getVersio()));
                        // Variables are added after the built-in keys, so a server variable named
                        // "banner" or "newPackage" replaces them; it can also supply keys such as
                        // "position" or "banner_14h".
                        addVariables(transport.getVariables());
                        // The first-run flag is cleared and committed only after a successful
                        // parse, so failed starts keep sending firstTime.
                        firstTime = false;
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(SETTINGS_FIRST_TIME, firstTime);
                        editor.commit();
                    } else {
                        params.put("error", "Datos erróneos");
                    }
                } else {
                    params.put("error", "Servidor no encontrado");
                }
                // These diagnostics are added whatever the outcome; autoUpgrade is added only when
                // no server variable already set it, so a server value overrides setAutoUpgrade.
                params.put("publiJdkVersion", PUBLI_JDK_VERSION);
                params.put("appVersion", "v" + getAppVersion());
                if (!params.containsKey("autoUpgrade")) params.put("autoUpgrade", autoUpgrade);
                params.put("firstTime", firstTime);
                params.put("owner", "@2014 Example Software SL");
                params.put("developer", "Joan Exemple");
                params.put("signature", signature);
                params.put("isDebug", isDebug);
                // Debug builds are never counted; each flagged non-debug start increments and
                // commits the counter.
                if (!isDebug && isFake) {
                    params.put("isFake", "true");
                    fakeCounter++;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(SETTINGS_FAKE_COUNTER, fakeCounter);
                    editor.commit();
                    // Còpia no original: després de 10 arrencades obrim el paquet real
                    if (fakeCounter > 10 && StringUtils.isNotEmpty(realPackageName)) {
                        // The check follows the increment, so the eleventh flagged start is the
                        // first to redirect; passing true launches the package if installed and
                        // otherwise opens its store page.
                        openPackage((Activity)activity, realPackageName, true);
                        ((Activity)activity).finish();
                    }
                }
                // The callback runs on this worker thread, not on the UI thread.
                if (activity != null) {
                    activity.onHandle(owner, "INIT_PUBLICITAT", null);
                }
            }
        });
        thread.start();
    }

    /**
     * The sessionId passed at the request is the field, since the local of the same name is
     * declared only afterwards. A response session id replaces the field only when non-empty, so a
     * reply without one keeps the previous value. The result stays null when the stream could not
     * be opened or an error was set, and the connection is always disconnected.
     */
    private String getHttpService(String url, Map httpParams, ErrorEx error) {
        String result = null;
        HttpURLConnection connection = HttpUtils.requestUrlConnection(url, 1, HttpUtils.encodeParams(httpParams), null, sessionId, 5000, error);
        String sessionId = HttpUtils.getSessionId(connection);
        if (!StringUtils.isEmpty(sessionId)) this.sessionId = sessionId;
        InputStream in = HttpUtils.getInputStream(connection, url, error);
        if (in != null && error.getError() == null) {
            result = StreamUtils.inputStreamToString(in, "utf-8", error);
        }
        HttpUtils.disconnect(connection, error);
        return result;
    }

    /**
     * Splits on the platform line separator and stores each "name=value" line trimmed; e.g. where
     * the separator is "\n", "position=BOTTOM\nbanner_14h=ADMOB" yields two params. Lines with an
     * empty name are skipped and later duplicates overwrite earlier ones.
     */
    private void addVariables(String variables) {
        if (StringUtils.isNotEmpty(variables)) {
            String[] vars = variables.split(System.getProperty("line.separator"));
            if (vars != null && vars.length > 0) {
                for(int cont1 = 0; cont1 < vars.length; cont1++) {
                    String name = StringUtils.getParam(vars[cont1], '=', 0).trim();
                    String value = StringUtils.getParam(vars[cont1], '=', 1).trim();
                    if (StringUtils.isNotEmpty(name)) params.put(name, value);
                }
            }
        }
    }

    /**
     * True when the certificate text from getSignature contains "debug"; an empty signature gives
     * false.
     */
    private boolean detectIsDebug(String signature) {
        return StringUtils.stringPos(signature, "debug", 0, false) != -1;
    }
    
    /**
     * Concatenates "[subject, SN=serial]" for each signing certificate; on a certificate or
     * package lookup failure it returns what was built so far, possibly an empty string.
     */
    private String getSignature(Context context) {
        String res = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                byte[] rawCert = signature.toByteArray();
                InputStream certStream = new ByteArrayInputStream(rawCert);
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
                res += "[" + x509Cert.getSubjectDN() + ", SN=" + x509Cert.getSerialNumber() + "]";
            }
        } catch(CertificateException e) {
        } catch(PackageManager.NameNotFoundException e) {
        }
        return res;
    }

    /**
     * index selects the message column; packageName and openIfExist are passed through to
     * openPackage when the button is pressed.
     */
    private void openDialog(int index, final String packageName, final boolean openIfExist) {
        // Búscam el missatge
        Locale locale = Locale.getDefault();
        String idioma = StringUtils.toUpperCase(LocaleUtils.getISO1Language(locale));
        int resMessage = -1;
        // The loop stops at the first row whose language code matches.
        for(int cont1 = 0; resMessage == -1 && cont1 < MESSAGES.length; cont1++) {
            if (MESSAGES[cont1][MESSAGE_LANGUAGE].equals(idioma)) resMessage = cont1;
        }
        if (resMessage == -1) resMessage = 0;
        // Construeixo una caixa diàleg de cancel·lació
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity)activity);
        builder.setTitle(MESSAGES[resMessage][MESSAGE_TITLE]);
        builder.setMessage(MESSAGES[resMessage][index]);
        builder.setCancelable(true);
        // dialog.cancel() in the button handler also fires the OnCancelListener, so pressing the
        // button opens the package and then finishes the activity, just as dismissing with back
        // does.
        builder.setPositiveButton(MESSAGES[resMessage][MESSAGE_OK], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openPackage((Activity)activity, packageName, openIfExist);
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ((Activity)activity).finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public Map getParams() {
        return this.params;
    }

    /**
     * Never returns null: a missing key gives "" and non-string values use toString, so the
     * Boolean firstTime reads as "true" or "false".
     */
    public String getParam(String name) {
        Object res = null;
        if (params != null) {
            res = params.get(name);
        }
        return res == null ? "" : ( res instanceof String ? (String)res : res.toString() );
    }

    /**
     * versionCode of the running package, or -1 when no activity is bound or the package lookup
     * fails.
     */
    public int getAppVersion() {
        int res = -1;
        try {
            if (activity != null) {
                String packageName  =   ((Activity)activity).getPackageName();
                PackageInfo pInfo   =   ((Activity)activity).getPackageManager().getPackageInfo(packageName, 0);
                if (pInfo != null) {
                    res = pInfo.versionCode;
                }
            }
        } catch(PackageManager.NameNotFoundException e) {
        }
        return res;
    }

    /**
     * The server's upgradeVersion parsed as an int, defaulting to 0 when the key is absent.
     */
    public int getVersion() {
        return params == null
            ? 0
            : StringToNumber.intValue( (String)params.get("upgradeVersion"), 0);
    }

    public String getNewPackage() {
        return params == null
            ? null
            : (String)params.get("newPackage");
    }

    public String getPubliNetwork() {
        return params == null
            ? null
            : (String)params.get("publiNetwork");
    }

    public boolean getAutoUpgrade() {
        return autoUpgrade;
    }

    String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    PubliInterface getActivity() {
        return this.activity;
    }

    public boolean isDebug() {
        boolean result = false;
        if (params != null) {
            // "isDebug" es desa com a Boolean
            Object value = params.get("isDebug");
            // "isDebug" holds a Boolean, so it is converted with toString before parsing instead
            // of being cast to String.
            String isDebug = value == null ? null : value.toString();
            result = StringToNumber.booleanValue(isDebug, false);
        }
        return result;
    }

    public boolean isFake() {
        // init stores "isFake" only as the string "true", so an absent key reads as false.
        return params == null
            ? false
            : StringToNumber.booleanValue((String)params.get("isFake"), false);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Decodes id with CriptUtils.bookUncript and discards any decoding error; call before init so
     * the copy check sees the result.
     */
    public void setId(String id) {
        realPackageName = CriptUtils.bookUncript(id, new ErrorEx());
    }

    /**
     * These defaults feed the no-argument initPublicitat and apply when the server names no
     * network, "DEFAULT", or an unknown one.
     */
    public void setDefault(int DEFAULT_PUBLI_NETWORK, int DEFAULT_INTERSTITIAL) {
        this.DEFAULT_PUBLI_NETWORK = DEFAULT_PUBLI_NETWORK;
        this.DEFAULT_INTERSTITIAL = DEFAULT_INTERSTITIAL;
    }

    public void setDefaultPosition(int DEFAULT_POSITION) {
        this.DEFAULT_POSITION = DEFAULT_POSITION;
    }

    public void setAdmobId(String ADMOB_BANNER_ID) {
        this.ADMOB_BANNER_ID = ADMOB_BANNER_ID;
    }

    public void setAdmobIntertitialId(String ADMOB_INTERTITIAL_ID) {
        this.ADMOB_INTERTITIAL_ID = ADMOB_INTERTITIAL_ID;
    }

    public void setSurface(ViewGroup surfaceTop, ViewGroup surfaceBottom) {
        this.surfaceTop = surfaceTop;
        this.surfaceBottom = surfaceBottom;
    }

    public void setAutoUpgrade(boolean autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }

    /**
     * Also forwarded to an existing PubliView and later sent as the LANG extra to the interstitial
     * activity.
     */
    public void setLanguage(String lang) {
        this.lang = lang;
        params.put("language", lang);
        if (myPubliView != null) {
            myPubliView.setLanguage(lang);
        }
    }

    /**
     * Each typed getter returns a value only when its wrapper type matches exactly; e.g.
     * putExtra("n", (short) 3) stores a Short, so getIntExtra("n") returns 0.
     */
    public String getStringExtra(String key) {
        String res = null;
        if (started && extra != null) {
            Object objecte = extra.get(key);
            if (objecte != null && objecte instanceof String) {
                res = (String)objecte;
            }
        }
        return res;
    }

    public int getIntExtra(String key) {
        int res = 0;
        if (started && extra != null) {
            Object objecte = extra.get(key);
            if (objecte != null && objecte instanceof Integer) {
                res = (Integer)objecte;
            }
        }
        return res;
    }

    public float getFloatExtra(String key) {
        float res = 0;
        if (started && extra != null) {
            Object objecte = extra.get(key);
            if (objecte != null && objecte instanceof Float) {
                res = (Float)objecte;
            }
        }
        return res;
    }

    public long getLongExtra(String key) {
        long res = 0;
        if (started && extra != null) {
            Object objecte = extra.get(key);
            if (objecte != null && objecte instanceof Long) {
                res = (Long)objecte;
            }
        }
        return res;
    }

    public double getDoubleExtra(String key) {
        double res = 0.0;
        if (started && extra != null) {
            Object objecte = extra.get(key);
            if (objecte != null && objecte instanceof Double) {
                res = (Double)objecte;
            }
        }
        return res;
    }

    /**
     * Each overload autoboxes into its own wrapper type, which decides which get*Extra can read it
     * back.
     */
    public void putExtra(String key, String value) {
        if (extra != null) extra.put(key, value);
    }

    public void putExtra(String key, short value) {
        if (extra != null) extra.put(key, value);
    }

    public void putExtra(String key, int value) {
        if (extra != null) extra.put(key, value);
    }

    public void putExtra(String key, long value) {
        if (extra != null) extra.put(key, value);
    }

    public void putExtra(String key, float value) {
        if (extra != null) extra.put(key, value);
    }

    public void putExtra(String key, double value) {
        if (extra != null) extra.put(key, value);
    }

    /**
     * The parameters shadow the fields of the same names, so within this method the defaults and
     * ids passed in are the ones used. Reads params filled by init, so calling it before the
     * INIT_PUBLICITAT callback works only from defaults.
     */
    public void initPublicitat(int DEFAULT_PUBLI_NETWORK, int DEFAULT_INTERSTITIAL, String ADMOB_BANNER_ID, String ADMOB_INTERTITIAL_ID, ViewGroup surfaceTop, ViewGroup surfaceBottom) {
        if (!initialitzed) {
            initialitzed = true;
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(new Date());
            // The hour selects a per-hour override: at 14:30 "banner_14h" is looked up first and
            // "banner" only when that is empty; interstitials follow the same rule.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            String position = getParam("position");
            String network = getParam("banner_" + hour + "h");
            if (StringUtils.isEmpty(network)) {
                network = getParam("banner");
            }
            String intertitial = getParam("intertitial_" + hour + "h");
            if (StringUtils.isEmpty(intertitial)) {
                intertitial = getParam("intertitial");
            }
            String bannerId = getParam("bannerId");
            String intertitialId = getParam("intertitialId");
            int positionNum;
            // getParam never returns null, so a missing "position" reads as "" and falls to
            // DEFAULT_POSITION; "top" and "bottom" match in any case.
            if (position == null) {
                positionNum = POSITION_TOP;
            } else if (position.equalsIgnoreCase("TOP")) {
                positionNum = POSITION_TOP;
            } else if (position.equalsIgnoreCase("BOTTOM")) {
                positionNum = POSITION_BOTTOM;
            } else {
                positionNum = DEFAULT_POSITION;
            }
            // "DEFAULT", an empty value or an unknown name all select the DEFAULT_PUBLI_NETWORK
            // argument.
            if (network != null && !network.equalsIgnoreCase("DEFAULT")) {
                if (network.equalsIgnoreCase("ADMOB")) {
                    this.publiNetwork = SHOW_ADMOB;
                } else if (network.equalsIgnoreCase("MYPUBLI")) {
                    this.publiNetwork = SHOW_MY_PUBLI;
                } else if (network.equalsIgnoreCase("APPBRAIN")) {
                    this.publiNetwork = SHOW_APP_BRAIN;
                } else if (network.equalsIgnoreCase("NONE")) {
                    this.publiNetwork = SHOW_NONE;
                } else {
                    this.publiNetwork = DEFAULT_PUBLI_NETWORK;
                }
            } else {
                this.publiNetwork = DEFAULT_PUBLI_NETWORK;
            }
            if (intertitial != null && !intertitial.equalsIgnoreCase("DEFAULT")) {
                if (intertitial.equalsIgnoreCase("ADMOB")) {
                    this.intertitialNetwork = SHOW_ADMOB;
                } else if (intertitial.equalsIgnoreCase("MYPUBLI")) {
                    this.intertitialNetwork = SHOW_MY_PUBLI;
                } else if (intertitial.equalsIgnoreCase("APPBRAIN")) {
                    this.intertitialNetwork = SHOW_APP_BRAIN;
                } else if (intertitial.equalsIgnoreCase("NONE")) {
                    this.intertitialNetwork = SHOW_NONE;
                } else {
                    this.intertitialNetwork = DEFAULT_INTERSTITIAL;
                }
            } else {
                this.intertitialNetwork = DEFAULT_INTERSTITIAL;
            }
            // Both containers are emptied before one is refilled, so leftover views do not stay
            // beside the new banner.
            if (surfaceTop != null) {
                surfaceTop.removeAllViews();
            }
            if (surfaceBottom != null) {
                surfaceBottom.removeAllViews();
            }
            // The bottom container is used only when BOTTOM was chosen and it exists; otherwise
            // the top one is used and the bottom is hidden.
            ViewGroup surface = surfaceTop;
            if (positionNum == POSITION_BOTTOM && surfaceBottom != null) {
                surface = surfaceBottom;
                if (surfaceTop != null) {
                    surfaceTop.setVisibility(View.GONE);
                }
            } else if (surfaceBottom != null) {
                surfaceBottom.setVisibility(View.GONE);
            }
            if (surface != null) {
                surface.setVisibility(View.VISIBLE);
                
                // Inicialitzam el banner
                if (publiNetwork == SHOW_NONE) {
                    surface.setVisibility(View.GONE);
                } else if (publiNetwork == SHOW_ADMOB) {
                    // A server-supplied banner id takes precedence over the ADMOB_BANNER_ID
                    // argument.
                    if (StringUtils.isEmpty(bannerId)) bannerId = ADMOB_BANNER_ID;
                    admobView = new AdView((Activity)activity);
                    admobView.setAdUnitId(bannerId);
                    admobView.setAdSize(AdSize.SMART_BANNER);
                    surface.addView(admobView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    admobView.loadAd(adRequest);
                } else if (publiNetwork == SHOW_MY_PUBLI) {
                    myPubliView = new PubliView(owner);
                    myPubliView.setLanguage(lang);
                    surface.addView(myPubliView);
                    myPubliView.start();
                } else if (publiNetwork == SHOW_APP_BRAIN) {
                    appBrainView = new AppBrainBanner((Activity)activity);
                    surface.addView(appBrainView);
                    appBrainView.requestAd();
                }
                // Inicialitzam l'intertitial
                if (StringUtils.isEmpty(intertitialId)) intertitialId = ADMOB_INTERTITIAL_ID;
                // The AdMob interstitial is loaded for any non-empty id whatever
                // intertitialNetwork was chosen; showInterstitial decides later which network is
                // shown.
                if (StringUtils.isNotEmpty(intertitialId)) {
                    interstitialAdmob = new InterstitialAd((Activity)activity);
                    interstitialAdmob.setAdUnitId(intertitialId);
                    AdRequest interstitialRequest = new AdRequest.Builder().build();
                    interstitialAdmob.loadAd(interstitialRequest);
                }
                AppBrain.initApp((Activity)activity);
            }
        }
        // These checks run on every call, not only the first; the server's "autoUpgrade" text wins
        // over the field when it parses as a boolean.
        if (activity != null) {
            boolean autoUpgrade = StringToNumber.booleanValue(getParam("autoUpgrade"), this.autoUpgrade);
            String newPackage = getNewPackage();
            // A server version of 12 with installed versionCode 10 shows the upgrade dialog once,
            // pointing to this app's store page; later calls, or autoUpgrade off, go to
            // needUpgrade.
            if (getVersion() > getAppVersion()) {
                if (autoUpgrade && !showedNewPackageDialog) {
                    showedNewPackageDialog = true;
                    openDialog(MESSAGE_UPGRADE, packageName, false);
                } else {
                    activity.needUpgrade();
                }
            } else if (StringUtils.isNotEmpty(newPackage)) {
                if (autoUpgrade && !showedUpgradeVersionDialog) {
                    showedUpgradeVersionDialog = true;
                    Intent intent = ((Activity)activity).getPackageManager().getLaunchIntentForPackage(newPackage);
                    if (intent == null) {
                        openDialog(MESSAGE_REPLACE, newPackage, true);
                    } else {
                        openPackage((Activity)activity, newPackage, true);
                        ((Activity)activity).finish();
                    }
                } else {
                    activity.newPackage(newPackage);
                }
            }
        }
    }

    /**
     * Uses the values stored through setDefault, setAdmobId, setAdmobIntertitialId and setSurface.
     */
    public void initPublicitat() {
        initPublicitat(DEFAULT_PUBLI_NETWORK, DEFAULT_INTERSTITIAL, ADMOB_BANNER_ID, ADMOB_INTERTITIAL_ID, surfaceTop, surfaceBottom);
    }

    /**
     * One "key = value" line per entry, in HashMap iteration order, which is not defined.
     */
    public String getParamsAsString() {
        StringBuilder res = new StringBuilder();
        Iterator iterator = params.entrySet().iterator();
        Map.Entry entry = null;
        while(iterator.hasNext()) {
            entry = (Map.Entry)iterator.next();
            res.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }
        return res.toString();
    }

    /**
     * Null values are shown as an empty string after " = ".
     */
    public String getExtraAsString() {
        StringBuilder res = new StringBuilder();
        Iterator iterator = extra.entrySet().iterator();
        Map.Entry entry = null;
        while(iterator.hasNext()) {
            entry = (Map.Entry)iterator.next();
            Object value = entry.getValue();
            String str = "";
            if (value != null) {
                str = value.toString();
            }
            res.append(entry.getKey()).append(" = ").append(str).append("\n");
        }
        return res.toString();
    }

    /**
     * Shows getParamsAsString in a dismissable dialog, e.g. to inspect which server answered and
     * what the server sent.
     */
    public void showVariables() {
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity)activity);
        builder.setTitle("Variables");
        builder.setMessage(getParamsAsString());
        builder.setCancelable(true);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showExtra() {
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity)activity);
        builder.setTitle("Extra");
        builder.setMessage(getExtraAsString());
        builder.setCancelable(true);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Releases the AdMob banner and the PubliView if they were created by initPublicitat.
     */
    public void destroy() {
        if (admobView != null) {
            admobView.destroy();
        }
        if (myPubliView != null) {
            myPubliView.free();
        }
    }

    /**
     * AdMob is shown only once its interstitial has loaded; MYPUBLI needs a server that answered
     * and opens InterstitialActivity with the language and server url as extras; any other value
     * shows nothing.
     */
    public void showInterstitial(int intertitialNetwork) {
        if (intertitialNetwork == SHOW_ADMOB) {
            if (interstitialAdmob != null && interstitialAdmob.isLoaded()) {
                interstitialAdmob.show();
            }
        } else if (intertitialNetwork == SHOW_MY_PUBLI && serverUrl != null) {
            Intent intent = new Intent((Activity)owner.getActivity(), InterstitialActivity.class);
            intent.putExtra("LANG", lang);
            intent.putExtra("URL", serverUrl);
            ((Activity)owner.getActivity()).startActivity(intent);
        } else if (intertitialNetwork == SHOW_APP_BRAIN) {
            AppBrain.getAds().showInterstitial((Context)activity);
        }
    }

    public void showInterstitial() {
        showInterstitial(intertitialNetwork);
    }

    /**
     * onHandle fires right after the interstitial is started, not after it closes, and receives
     * null as its first argument.
     */
    public void exit() {
        showInterstitial();
        activity.onHandle(null, "INTERTITIAL_COMPLITED", null);
    }

    /**
     * Loads a Drawable from urlStr; an OutOfMemoryError or any other exception while decoding is
     * recorded in error and returns null, and the connection is disconnected in every case.
     */
    public Drawable getHttpImage(String urlStr, String srcName, ErrorEx error) {
		Drawable d = null;
    	HttpURLConnection connection = HttpUtils.requestUrlConnection(urlStr, 0, null, null, null, 5000, error);
        if (error.getError() == null) {
            InputStream in = HttpUtils.getInputStream(connection, urlStr, error);
            if (in != null && error.getError() == null) {
                try {
                    d = Drawable.createFromStream(in, srcName);
                } catch (OutOfMemoryError e) {
                    error.setError("OUT_OF_MEMORY","CODE: OUT_OF_MEMORY", "DESCRIPTION: No s'ha pogut carregar la imatge", "EXCEPTION: " + e.getMessage());
                } catch (Exception e) {
                    error.setError("UNKNOW_ERROR","DESCRIPTION: No s'ha pogut carregar la imatge",  "EXCEPTION: " + e.getMessage());
                }
            }
        }
        HttpUtils.disconnect(connection, error);
        return d;
    }
    
    public void openUrl(Activity activity, String urlName) {
        if (activity != null && urlName != null) {
            if (!StringUtils.copy(urlName, 0, 4).equalsIgnoreCase("http")) {
				urlName = "http://" + urlName;
			}
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlName));	
            activity.startActivity(intent);
        }
    }
    
    public void openUrl(String urlName) {
		openUrl((Activity)activity, urlName);
	}
    
    public boolean openPackage(Activity activity, String newPackage, boolean openIfExist) {
        boolean result = false;
        if (newPackage != null) {
            String currentPackage = activity.getApplicationContext().getPackageName();
            if (StringUtils.equals(currentPackage, newPackage, false)) {
                openIfExist = false;
            }            
            Intent intent = null;
            if (openIfExist) {
                intent = activity.getPackageManager().getLaunchIntentForPackage(newPackage);
            }
            if (intent != null) {
                activity.startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + newPackage));
                activity.startActivity(intent);
            }
        } else {
            result = true;
        }
        return result;
    }

    public boolean openPackage(String newPackage, boolean openIfExist) {
        return openPackage((Activity)activity, newPackage, openIfExist);
    }

    public boolean openPackage(Activity activity, String newPackage) {
        return openPackage(activity, newPackage, true);
    }

    public boolean openPackage(String newPackage) {
        return openPackage((Activity)activity, newPackage, true);
    }
}

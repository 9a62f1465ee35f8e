/*
 * Wraps a remote web app in a full-screen WebView. It loads the www home first and switches once
 * to the apex home if that load errors or no home page finishes within the watchdog delay; a
 * second failure leaves an error overlay whose Retry button starts again from the www home. An
 * attempt counter ties each watchdog run and error callback to the load that started it, so stale
 * callbacks are ignored. The client tracks the current URL, which gates a JavaScript bridge that
 * reads and writes saved login fields. Separately, a background thread fetches version.json from
 * each host in turn and may show an update dialog.
 */
package com.weltezo.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

/**
 * Native shell around the remote web app.
 *
 * The WebView loads the live web app from the preferred host and falls
 * back to the other host if the preferred one hangs or fails.
 *
 * A native splash/error overlay is shown OVER the WebView while it connects
 * or when the host cannot be reached.
 */
public class MainActivity extends Activity {
    /**
     * Appended to the WebView's default user-agent string rather than replacing it.
     */
    static final String UA = "SampleNetRemote/3.1";
    /**
     * Sent as the app= query parameter on every home load, returned by the bridge, and compared
     * with versionCode and minVersionCode from version.json.
     */
    static final int VERSION_CODE = 31;
    static final String VERSION_NAME = "3.1";

    static final String WWW_HOME = "https://www.samplenet.example/remote-app/";
    static final String APEX_HOME = "https://samplenet.example/remote-app/";
    static final String HOST = "samplenet.example"; // both www.* and apex are allowed in-app

    static final int GREEN = 0xFF0F7A3A;
    /**
     * Both the first and the fallback watchdog use this delay, so two silent hosts take about 12 s
     * before the error overlay appears.
     */
    static final int FALLBACK_MS = 6000; // watchdog: no page within 6s -> error overlay (+ fallback host)

    /**
     * Stays null when the WebView constructor throws; every later use checks for null first.
     */
    private WebView web;
    private LinearLayout overlay;
    private TextView statusTv, errTv;
    private Button retryBtn;
    private ValueCallback<Uri[]> fileCb;
    /**
     * Volatile because bridge methods read it on the WebView's JavaScript thread, not the main
     * thread.
     */
    private volatile String currentUrl = "";
    private volatile String activeHome = WWW_HOME;
    /**
     * pageOk is set only by onHomeLoaded; fallbackTried allows one host switch per startLoad;
     * destroyed makes queued runnables exit after onDestroy.
     */
    private volatile boolean pageOk = false, fallbackTried = false, destroyed = false;
    /**
     * attempt grows on every loadHome. failedAttempt marks the attempt whose main frame reported
     * an error; its start value of -1 never equals attempt, which is at least 1 after the first
     * load.
     */
    private int attempt = 0, failedAttempt = -1;
    private Runnable watchdog;
    private boolean updateChecked = false;

    /**
     * Watchdog, error handling and update dialogs are posted here so views are only touched on the
     * main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(GREEN);
        getWindow().setNavigationBarColor(GREEN);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(GREEN);

        // Creating the WebView can fail when the system WebView is unavailable.
        try {
            web = new WebView(this);
        } catch (Exception e) {
            // No usable WebView: show only the overlay with the error.
            setContentView(root);
            buildOverlay(root);
            showError("Android System WebView",
                    "Hindi magamit ang WebView sa telepono na ito (" + e.getClass().getSimpleName() + ": " + safe(e.getMessage()) + "). I-enable ang Android System WebView sa Settings, tapos Retry.");
            return;
        }
        web.setBackgroundColor(GREEN);
        web.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added before the overlay, so the overlay, added later to the same FrameLayout, draws on
        // top of it.
        root.addView(web);

        buildOverlay(root);
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE); // always fetch the page fresh from the network
        // Blocks plain-http subresources on the https pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setUserAgentString(s.getUserAgentString() + " " + UA);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        // Exposed to page scripts as window.JmRemote; the methods that touch credentials check
        // isAppPage themselves before acting.
        web.addJavascriptInterface(new Bridge(), "JmRemote");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // A new chooser request first answers any pending one with null, so the earlier
                // page callback is not left waiting.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    // Request code 77 is matched in onActivityResult. Returning true keeps cb for
                    // later; if no chooser can start, cb is dropped and false tells the WebView
                    // the request did not open.
                    startActivityForResult(params.createIntent(), 77);
                    return true;
                } catch (Exception e) {
                    fileCb = null;
                    return false;
                }
            }
        });
        // Downloads go to whatever app handles ACTION_VIEW for the URL; if none exists the
        // exception is swallowed and nothing happens.
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {}
        });

        showSplash("Kumokonekta sa www.samplenet.example…");
        // startLoad sets the same splash and starts the watchdog; checkUpdate then runs in
        // parallel without waiting for the page.
        startLoad();
        checkUpdate();
    }

    private void buildOverlay(FrameLayout root) {
        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER_HORIZONTAL);
        overlay.setBackgroundColor(GREEN);
        overlay.setPadding(dp(24), dp(64), dp(24), dp(24));
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(this);
        title.setText("SampleNet Remote");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        overlay.addView(title);

        statusTv = new TextView(this);
        statusTv.setText("Kumokonekta…");
        statusTv.setTextColor(0xEEFFFFFF);
        statusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        statusTv.setGravity(Gravity.CENTER_HORIZONTAL);
        statusTv.setPadding(0, dp(12), 0, dp(12));
        overlay.addView(statusTv);

        errTv = new TextView(this);
        errTv.setTextColor(0xEEFFFFFF);
        errTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        errTv.setGravity(Gravity.CENTER_HORIZONTAL);
        errTv.setVisibility(View.GONE);
        errTv.setPadding(dp(8), dp(8), dp(8), dp(16));
        overlay.addView(errTv);

        retryBtn = new Button(this);
        retryBtn.setText("Retry");
        retryBtn.setTextColor(GREEN);
        retryBtn.setAllCaps(false);
        // Retry reruns startLoad, which resets the fallback state and begins again at the www
        // home.
        retryBtn.setOnClickListener(v -> startLoad());
        retryBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(8);
        retryBtn.setLayoutParams(rp);
        overlay.addView(retryBtn);

        root.addView(overlay);
    }

    private int dp(int v) {
        // Converts dp to pixels by display density; at density 2.75, dp(24) is round(66.0) = 66
        // and dp(64) is 176.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Leaves any scheduled watchdog running, unlike showError.
     */
    private void showSplash(String msg) {
        overlay.setVisibility(View.VISIBLE);
        overlay.setBackgroundColor(GREEN);
        statusTv.setText(msg);
        errTv.setVisibility(View.GONE);
        retryBtn.setVisibility(View.GONE);
    }

    private void showError(String title, String msg) {
        // Cancelling first keeps a pending timeout from replacing this error with a new splash or
        // fallback.
        cancelWatchdog();
        overlay.setVisibility(View.VISIBLE);
        overlay.setBackgroundColor(GREEN);
        // Headline in statusTv; the diagnostic `msg` goes in errTv only.
        statusTv.setText(title == null ? "Hindi maka-connect" : title);
        // A null or blank message hides errTv entirely.
        String m = msg == null ? "" : msg.trim();
        errTv.setText(m);
        errTv.setVisibility(m.isEmpty() ? View.GONE : View.VISIBLE);
        retryBtn.setVisibility(View.VISIBLE);
    }
    private void hideOverlay() {
        // Only onHomeLoaded hides the overlay, so it stays up until a home page finishes.
        overlay.setVisibility(View.GONE);
    }

    // ---------- page loading ----------

    private void startLoad() {
        if (web == null) return; // WebView unavailable (already showed error overlay)
        // Clearing both flags gives a retry its own single fallback to the apex host.
        pageOk = false;
        fallbackTried = false;
        activeHome = WWW_HOME;
        showSplash("Kumokonekta sa www.samplenet.example…");
        loadHome(WWW_HOME);
        scheduleWatchdog();
    }

    private void loadHome(String home) {
        // Incrementing attempt invalidates every watchdog and error callback captured for earlier
        // loads; clearing currentUrl makes isAppPage false until the new page starts.
        attempt++;
        activeHome = home;
        currentUrl = "";
        // Produces, for example, home + "?app=31&t=" + millis; the changing t value avoids cached
        // copies, and the query still starts with the home prefix that onPageFinished checks.
        if (web != null) web.loadUrl(home + "?app=" + VERSION_CODE + "&t=" + System.currentTimeMillis());
    }

    private void scheduleWatchdog() {
        cancelWatchdog();
        // Each watchdog remembers its attempt and does nothing if a newer load began, a page
        // finished or the activity is gone.
        final int my = attempt;
        watchdog = () -> {
            if (destroyed || pageOk || my != attempt) return;
            if (!fallbackTried) {
                fallbackTried = true;
                // Picks the other home; since startLoad always begins at www, the single fallback
                // goes to the apex host.
                String fb = WWW_HOME.equals(activeHome) ? APEX_HOME : WWW_HOME;
                showSplash("Walang sagot sa loob ng 6 segundo mula sa "
                        + hostOf(activeHome) + ". Sinusubukan ang " + hostOf(fb) + "…");
                loadHome(fb);
                // Rearms for the fallback host; when that run fires, fallbackTried is already true
                // and the error overlay is shown.
                scheduleWatchdog();
            } else {
                showError("Timeout (6 segundo)",
                        "Hindi na-load ang " + WWW_HOME + " at " + APEX_HOME + ".\n"
                        + "Kung gumagana ang Chrome sa www.samplenet.example, i-off/on ang airplane mode "
                        + "para ma-clear ang DNS, tapos Retry.");
            }
        };
        ui.postDelayed(watchdog, FALLBACK_MS);
    }

    private void cancelWatchdog() {
        if (watchdog != null) {
            // removeCallbacks needs the same Runnable instance, which is why it is kept in a
            // field.
            ui.removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    private static String hostOf(String home) {
        return home != null && home.contains("www.") ? "www.samplenet.example" : HOST;
    }

    private static String safe(String s) { return s == null ? "" : s; }

    private boolean isOurHost(Uri u) {
        // Exact host match only; this host receives a JavascriptInterface bridge.
        if (u == null || !"https".equals(u.getScheme())) return false;
        String h = u.getHost();
        // Only https on exactly these two hosts is kept in the WebView; other subdomains and plain
        // http open externally.
        return HOST.equals(h) || ("www." + HOST).equals(h);
    }

    boolean isAppPage() {
        // Exact host + path-prefix check; gates the credential bridge.
        String u = currentUrl;
        // Prefix match on the current URL; an empty URL right after loadHome returns false, and
        // local asset pages also pass.
        return u.startsWith(WWW_HOME) || u.startsWith(APEX_HOME)
                || u.startsWith("file:///android_asset/");
    }

    private void onMainFrameFailed(final String msg) {
        final int my = attempt;
        // Set right away on the callback thread, before posting, so the onPageFinished that
        // follows this failure does not count it as a success.
        failedAttempt = my; // the WebView still calls onPageFinished for the failed page
        ui.post(() -> {
            // Drops errors that arrive after a page loaded or after a newer attempt started, such
            // as a late error from the first host during fallback.
            if (destroyed || pageOk || my != attempt) return;
            if (!fallbackTried) {
                fallbackTried = true;
                String fb = WWW_HOME.equals(activeHome) ? APEX_HOME : WWW_HOME;
                // Shares fallbackTried with the watchdog, so a timeout and an error together still
                // allow only one host switch.
                showSplash(msg + "\n\nSinusubukan ang " + hostOf(fb) + "…");
                loadHome(fb);
                scheduleWatchdog();
            } else {
                showError("Hindi maabot ang SampleNet", msg);
            }
        });
    }

    private void onHomeLoaded(String url) {
        // With pageOk set, any queued watchdog or error runnable returns without acting.
        pageOk = true;
        cancelWatchdog();
        currentUrl = url == null ? "" : url;
        hideOverlay();
        CookieManager.getInstance().flush();
    }

    class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            // Returning false lets the WebView load the URL itself.
            if (isOurHost(u)) return false;
            // Anything off-host opens in the real browser and the WebView stays put.
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
            return true;
        }

        @Override
        public void onPageStarted(WebView v, String url, Bitmap f) {
            currentUrl = url == null ? "" : url;
        }

        @Override
        public void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
            currentUrl = url == null ? "" : url;
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            currentUrl = url == null ? "" : url;
            CookieManager.getInstance().flush();
            // Example: an HTTP 500 on the www home sets failedAttempt to attempt, so the
            // onPageFinished for that page skips onHomeLoaded. Later in-app navigations under
            // either home also pass and simply run it again.
            if (failedAttempt != attempt && url != null && (url.startsWith(WWW_HOME) || url.startsWith(APEX_HOME))) {
                onHomeLoaded(url);
            }
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Subresource failures are ignored; a null request is treated as the main frame.
            if (r != null && !r.isForMainFrame()) return;
            String d = e == null ? "unknown" : (e.getErrorCode() + " " + e.getDescription());
            String url = r != null && r.getUrl() != null ? r.getUrl().toString() : currentUrl;
            onMainFrameFailed("WebView error: " + d + "\nURL: " + url);
        }

        @Override
        public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
            // This older overload carries no frame information, so every error it reports is
            // handled as a main-frame failure.
            onMainFrameFailed("WebView error: " + code + " " + safe(desc) + "\nURL: " + safe(failingUrl));
        }

        @Override
        public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
            if (r == null || !r.isForMainFrame()) return;
            // A null response is reported as HTTP 0 with no reason text.
            int c = resp == null ? 0 : resp.getStatusCode();
            String reason = resp == null ? "" : safe(resp.getReasonPhrase());
            onMainFrameFailed("HTTP " + c + (reason.isEmpty() ? "" : " " + reason)
                    + "\nURL: " + (r.getUrl() != null ? r.getUrl().toString() : ""));
        }

        @Override
        public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
            // Cancelling aborts the load instead of continuing past the certificate error; the
            // failure then goes through the same fallback path as other errors.
            if (h != null) h.cancel();
            String url = e == null ? "" : safe(e.getUrl());
            int primary = e == null ? -1 : e.getPrimaryError();
            String sslKind;
            // Maps the primary error to a readable label; a null error gives -1 and falls to the
            // default, "SSL error -1".
            switch (primary) {
                case SslError.SSL_EXPIRED:    sslKind = "SSL_EXPIRED (expired certificate)"; break;
                case SslError.SSL_IDMISMATCH: sslKind = "SSL_IDMISMATCH (hostname mismatch)"; break;
                case SslError.SSL_NOTYETVALID: sslKind = "SSL_NOTYETVALID"; break;
                case SslError.SSL_UNTRUSTED:  sslKind = "SSL_UNTRUSTED (certificate not trusted)"; break;
                case SslError.SSL_DATE_INVALID: sslKind = "SSL_DATE_INVALID"; break;
                case SslError.SSL_INVALID:   sslKind = "SSL_INVALID"; break;
                default:                      sslKind = "SSL error " + primary; break;
            }
            onMainFrameFailed("SSL error: " + sslKind + "\nURL: " + url);
        }
    }

    class Bridge {
        private SharedPreferences prefs() {
            // Credentials live in the private "jmremote" preferences under keys e (email) and p
            // (password).
            return getSharedPreferences("jmremote", MODE_PRIVATE);
        }

        @JavascriptInterface
        public String version() { return VERSION_NAME + "|" + VERSION_CODE; }

        @JavascriptInterface
        public String getLogin() {
            // Only the app page may read the saved credentials.
            if (!isAppPage()) return "";
            try {
                JSONObject jo = new JSONObject();
                // Missing keys yield empty strings, so an empty store gives a JSON object with
                // both fields blank.
                jo.put("email", prefs().getString("e", ""));
                jo.put("password", prefs().getString("p", ""));
                return jo.toString();
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void saveLogin(String e, String p) {
            if (!isAppPage()) return; // only our page may write credentials
            // Null arguments are stored as empty strings; apply writes in the background.
            prefs().edit().putString("e", e == null ? "" : e)
                    .putString("p", p == null ? "" : p).apply();
        }

        @JavascriptInterface
        public void clearLogin() {
            if (!isAppPage()) return;
            // Removes only the password, so getLogin afterwards returns the saved email with an
            // empty password.
            prefs().edit().remove("p").apply();
        }

        @JavascriptInterface
        public void reloadHome() {
            // Posted because bridge calls arrive off the main thread, while startLoad touches
            // views and the WebView.
            ui.post(MainActivity.this::startLoad);
        }
    }

    // ---------- file chooser result ----------
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == 77 && fileCb != null) {
            // parseResult gives null on cancel, which tells the page the selection was cancelled;
            // the callback is then cleared so the next chooser starts fresh.
            Uri[] uris = WebChromeClient.FileChooserParams.parseResult(res, data);
            fileCb.onReceiveValue(uris);
            fileCb = null;
        } else {
            super.onActivityResult(req, res, data);
        }
    }

    // ---------- lifecycle ----------
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Writes the WebView's back/forward list into the saved-state bundle.
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null && isAppPage()) {
            // The expression checks for the function first, so a page without jmRemoteResume
            // ignores the call.
            web.evaluateJavascript("window.jmRemoteResume && window.jmRemoteResume()", null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushing on pause keeps cookies if the process is killed while in the background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // Set before cancelling so any posted error handler or update dialog that runs later
        // returns at once.
        destroyed = true;
        cancelWatchdog();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when there is none.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    // ---------- self-update (independent of the server page) ----------
    private boolean okApkUrl(String u) {
        // The prefixes end in a slash, so a host that merely begins with the same name, such as
        // one with extra labels after it, does not match.
        return u != null && (u.startsWith("https://samplenet.example/")
                          || u.startsWith("https://www.samplenet.example/"));
    }

    private void checkUpdate() {
        // Guards against a second fetch; the flag is read and set on the main thread in onCreate.
        if (updateChecked) return;
        updateChecked = true;
        new Thread(() -> {
            // Tries www, then apex; an exception or non-200 reply moves on to the next base.
            String[] bases = { WWW_HOME, APEX_HOME };
            for (String base : bases) {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(base + "version.json?t=" + System.currentTimeMillis()).openConnection();
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(6000);
                    c.setUseCaches(false);
                    c.setInstanceFollowRedirects(true);
                    // continue still runs the finally block, so the connection is closed before
                    // the next base.
                    if (c.getResponseCode() != 200) continue;
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                        String ln;
                        while ((ln = br.readLine()) != null) sb.append(ln);
                    }
                    JSONObject m = new JSONObject(sb.toString());
                    // Missing fields default to 0 or empty; versionCode 0 never exceeds 31, so no
                    // dialog appears.
                    int vc = m.optInt("versionCode", 0);
                    String apk = m.optString("apk_url", "");
                    String vn = m.optString("versionName", "");
                    String notes = m.optString("notes", "");
                    // Example: minVersionCode 32 is above 31, so the dialog has no later button
                    // and cannot be dismissed with back.
                    boolean mandatory = m.optInt("minVersionCode", 0) > VERSION_CODE;
                    // Example: versionCode 32 with an apk_url under either host shows the dialog;
                    // the same reply with an apk on any other host shows nothing.
                    if (vc > VERSION_CODE && okApkUrl(apk)) {
                        ui.post(() -> {
                            // The activity may have been destroyed while the request was in
                            // flight.
                            if (destroyed) return;
                            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("May bagong update: v" + vn)
                                    .setMessage((notes.isEmpty() ? "" : notes + "\n\n") + "I-download at i-install ang bagong SampleNet Remote?");
                            b.setPositiveButton("I-update",
                                    (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))));
                            if (!mandatory) b.setNegativeButton("Mamaya", null);
                            else b.setCancelable(false);
                            b.show();
                        });
                    }
                    // Any 200 reply that parses ends the loop, update or not, so the second base
                    // is not asked.
                    return;
                } catch (UnknownHostException e) {
                    // Host can't be resolved — skip silently, try next base.
                } catch (SocketTimeoutException e) {
                    // Host too slow — skip silently, try next base.
                } catch (Exception e) {
                    // Any other error — skip silently; auto-update is non-critical.
                } finally {
                    // Runs after success, continue and every caught exception alike.
                    if (c != null) c.disconnect();
                }
            }
        }).start();
    }
}

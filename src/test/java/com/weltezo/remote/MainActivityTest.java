/*
 * Robolectric tests that drive MainActivity through its launch, its splash overlay, the fallback
 * from www to the apex host, link routing, the JavaScript bridge, resume and back handling, a
 * missing WebView, the file chooser and the update dialog. Each test starts with launch(),
 * launchServing() or updateDialogFor(), which build the activity, wait for its background update
 * check, flush the main looper and pick out the WebView and overlay views that the small accessors
 * read. Tests then call the captured WebViewClient and WebChromeClient directly, move the looper
 * clock forward with pass(), and check Robolectric shadows for loaded URLs, started intents and
 * dialogs.
 */
package com.weltezo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import samplenet.Site;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected script for a resume, compared against the last JavaScript that the WebView
     * evaluated.
     */
    static final String RESUME_JS = "window.jmRemoteResume && window.jmRemoteResume()";

    /**
     * Set by launch(); web stays null when the content root's first child is not a WebView, as in
     * the missing-WebView test.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    LinearLayout overlay;

    /** Launches MainActivity as Android does and waits for its update check to end. */
    void launch() throws InterruptedException {
        // Threads are snapshotted before setup so that only threads started during the launch are
        // joined afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only default-named new threads are joined, each for at most 20 seconds, so a stuck
            // check cannot hang the test forever.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000); // checkUpdate()
        }
        // Runs the main-thread work that the finished check posted, such as showing the update
        // dialog, before the views are read.
        idle();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The overlay is taken to be the root's last child, drawn above the WebView at index 0.
        overlay = (LinearLayout) root.getChildAt(root.getChildCount() - 1);
        if (root.getChildAt(0) instanceof WebView) web = (WebView) root.getChildAt(0);
    }

    /**
     * Overlay children are read by position: 0 is the title, 1 the status, 2 the detail and 3 the
     * retry button; changing the overlay's layout order breaks these accessors.
     */
    String status() { return ((TextView) overlay.getChildAt(1)).getText().toString(); }
    String detail() { return ((TextView) overlay.getChildAt(2)).getText().toString(); }
    View retry() { return overlay.getChildAt(3); }
    WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    String loaded() { return shadowOf(web).getLastLoadedUrl(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Moves the main looper clock forward by ms and runs tasks that fall due on the way, such as
     * the fallback watchdog.
     */
    static void pass(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    Intent nextView() {
        // Takes the intent off the shadow's queue, so each started activity is seen once; a null
        // here fails the test with a NullPointerException.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i;
    }

    /**
     * A minimal request in which only the URL and the main-frame flag vary, enough for the
     * client's error and routing callbacks.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchShowsSplashOverTheWebViewLoadingTheWwwHome() throws Exception {
        launch();
        // Resolves the launcher activity from the manifest, which shows that MainActivity is the
        // entry point.
        Intent main = activity.getPackageManager().getLaunchIntentForPackage("com.weltezo.remote");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("SampleNet Remote", ((TextView) overlay.getChildAt(0)).getText().toString());
        assertEquals("Kumokonekta sa www.samplenet.example…", status());
        assertEquals(View.GONE, retry().getVisibility());
        // Matched by prefix because the t= value varies between launches.
        assertTrue(loaded().startsWith(MainActivity.WWW_HOME + "?app=31&t="));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" SampleNetRemote/3.1"));
        assertTrue(shadowOf(web).getJavascriptInterface("JmRemote") instanceof MainActivity.Bridge);
    }

    @Test
    public void homePageHidesTheOverlayOtherPagesDoNot() throws Exception {
        launch();
        // A page other than the home page finishing leaves the splash up.
        client().onPageFinished(web, "https://www.samplenet.example/other/");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The apex home with a fragment still counts as the home page and hides the overlay.
        client().onPageFinished(web, MainActivity.APEX_HOME + "#login");
        assertEquals(View.GONE, overlay.getVisibility());
        pass(MainActivity.FALLBACK_MS * 2); // the watchdog is off once the page is there
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void noPageFallsBackToTheApexHostThenTimesOutAndRetryStartsOver() throws Exception {
        launch();
        // One FALLBACK_MS without a finished page switches the load to the apex host, and a second
        // one gives up with the timeout diagnostic.
        pass(MainActivity.FALLBACK_MS);
        assertTrue(loaded().startsWith(MainActivity.APEX_HOME + "?app=31"));
        assertEquals("Walang sagot sa loob ng 6 segundo mula sa www.samplenet.example. "
                + "Sinusubukan ang samplenet.example…", status());
        pass(MainActivity.FALLBACK_MS);
        assertEquals("Timeout (6 segundo)", status());
        assertTrue(detail().startsWith("Hindi na-load ang " + MainActivity.WWW_HOME + " at " + MainActivity.APEX_HOME));
        assertEquals(View.VISIBLE, retry().getVisibility());

        // Retry starts over at the www host with the retry button hidden again.
        retry().performClick();
        assertTrue(loaded().startsWith(MainActivity.WWW_HOME));
        assertEquals("Kumokonekta sa www.samplenet.example…", status());
        assertEquals(View.GONE, retry().getVisibility());
    }

    @Test
    public void mainFrameErrorsFallBackThenShowTheDiagnostic() throws Exception {
        launch();
        String first = loaded();
        // Sub-resource failures (mainFrame false) must not trigger the fallback, so the loaded URL
        // and status stay as they were.
        client().onReceivedError(web, request(MainActivity.WWW_HOME + "logo.png", false), null);
        client().onReceivedHttpError(web, request(MainActivity.WWW_HOME + "app.js", false), null);
        idle();
        assertEquals(first, loaded());
        assertEquals("Kumokonekta sa www.samplenet.example…", status());

        // The null error yields "unknown" in the status text checked below.
        client().onReceivedError(web, request(MainActivity.WWW_HOME, true), null);
        client().onPageFinished(web, first); // the WebView ends the failed load too
        idle();
        assertTrue(loaded().startsWith(MainActivity.APEX_HOME));
        assertEquals("WebView error: unknown\nURL: " + MainActivity.WWW_HOME
                + "\n\nSinusubukan ang samplenet.example…", status());
        // An HTTP 503 on the apex main frame is the second failure, so the diagnostic with retry
        // is shown instead of another fallback.
        client().onReceivedHttpError(web, request(MainActivity.APEX_HOME, true),
                new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null));
        client().onPageFinished(web, loaded());
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Hindi maabot ang SampleNet", status());
        assertEquals("HTTP 503 Service Unavailable\nURL: " + MainActivity.APEX_HOME, detail());
        assertEquals(View.VISIBLE, retry().getVisibility());

        retry().performClick();
        // A certificate built with the plain string constructor, enough to carry the two SSL
        // errors below.
        SslCertificate cert = new SslCertificate("samplenet.example", "Unknown CA", "2026-01-01", "2027-01-01");
        // An SSL error on www falls back to the apex host in the same way as a load error, and one
        // on the apex host ends with the named SSL error in the detail.
        client().onReceivedSslError(web, null, new SslError(SslError.SSL_UNTRUSTED, cert, MainActivity.WWW_HOME));
        idle();
        assertTrue(loaded().startsWith(MainActivity.APEX_HOME));
        client().onReceivedSslError(web, null, new SslError(SslError.SSL_EXPIRED, cert, MainActivity.APEX_HOME));
        idle();
        assertEquals("Hindi maabot ang SampleNet", status());
        assertEquals("SSL error: SSL_EXPIRED (expired certificate)\nURL: " + MainActivity.APEX_HOME, detail());
    }

    @Test
    public void ourHttpsLinksStayOtherLinksAndDownloadsOpenTheBrowser() throws Exception {
        launch();
        // HTTPS links on either of our hosts return false and stay in the WebView without starting
        // an activity.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://samplenet.example/remote-app/x", true)));
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://www.samplenet.example/help", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A host that only begins with samplenet.example and plain http on our host are both
        // handed to an ACTION_VIEW intent.
        for (String url : new String[] {"https://samplenet.example.evil.test/", "http://www.samplenet.example/"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, request(url, true)));
            assertEquals(url, nextView().getDataString());
        }
        String file = MainActivity.WWW_HOME + "files/report.pdf";
        // A download is handed to an ACTION_VIEW intent for the file URL rather than fetched
        // inside the app.
        shadowOf(web).getDownloadListener().onDownloadStart(file, "UA", "attachment", "application/pdf", 10);
        assertEquals(file, nextView().getDataString());
    }

    @Test
    public void bridgeKeepsTheLoginForAppPagesOnly() throws Exception {
        launch();
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("JmRemote");
        assertEquals("3.1|31", bridge.version());
        // Before any page has finished there is no app page, so the save is dropped and getLogin
        // returns the empty string.
        bridge.saveLogin("ana@example.com", "lihim");
        assertEquals("", bridge.getLogin());

        client().onPageFinished(web, MainActivity.WWW_HOME);
        // On the home page the stored login is empty JSON, confirming that the earlier save was
        // ignored.
        assertEquals("{\"email\":\"\",\"password\":\"\"}", bridge.getLogin());
        bridge.saveLogin("ana@example.com", "lihim");
        assertEquals("{\"email\":\"ana@example.com\",\"password\":\"lihim\"}", bridge.getLogin());

        // Moving to another page through history withdraws the login again.
        client().doUpdateVisitedHistory(web, "https://www.samplenet.example/other/", false);
        assertEquals("", bridge.getLogin());
        // clearLogin and saveLogin on a non-app page are both ignored: the apex settings page
        // below still gets the saved values.
        bridge.clearLogin();
        bridge.saveLogin("x", "y");
        client().onPageStarted(web, MainActivity.APEX_HOME + "settings", null);
        assertEquals("{\"email\":\"ana@example.com\",\"password\":\"lihim\"}", bridge.getLogin());
        bridge.clearLogin();
        // clearLogin on an app page clears only the password and keeps the email.
        assertEquals("{\"email\":\"ana@example.com\",\"password\":\"\"}", bridge.getLogin());

        assertEquals(View.GONE, overlay.getVisibility());
        // reloadHome runs via the main looper, so idle() is needed before the overlay shows and
        // the fallback timer is live again.
        bridge.reloadHome();
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Kumokonekta sa www.samplenet.example…", status());
        pass(MainActivity.FALLBACK_MS);
        assertTrue(loaded().startsWith(MainActivity.APEX_HOME));
    }

    @Test
    public void resumeTellsOnlyTheAppPageAndBackWalksTheHistory() throws Exception {
        launch();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client().onPageFinished(web, MainActivity.WWW_HOME);
        // Only after an app page has finished does a pause and resume evaluate the resume script.
        controller.pause().resume();
        assertEquals(RESUME_JS, shadowOf(web).getLastEvaluatedJavascript());

        shadowOf(web).pushEntryToHistory(MainActivity.WWW_HOME);
        shadowOf(web).pushEntryToHistory(MainActivity.WWW_HOME + "#orders");
        // With two history entries the first back press steps back in the WebView; the second
        // finds nothing behind and finishes the activity without another goBack.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Implements(WebView.class)
    public static class ShadowMissingWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context) {
            throw new IllegalStateException("no WebView provider");
        }
    }

    @Test
    @Config(shadows = ShadowMissingWebView.class)
    public void missingWebViewShowsTheErrorWithRetry() throws Exception {
        launch();
        assertNull(web);
        assertEquals("Android System WebView", status());
        assertTrue(detail().startsWith("Hindi magamit ang WebView sa telepono na ito "
                + "(IllegalStateException: no WebView provider)."));
        assertEquals(View.VISIBLE, retry().getVisibility());
        // Retry tries again, meets the same exception, and shows the same status.
        retry().performClick();
        assertEquals("Android System WebView", status());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        launch();
        List<Object> results = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Records each callback value, null for a cancel and otherwise the URIs as a list, so the
        // order of results can be checked.
        ValueCallback<Uri[]> page = uris -> results.add(uris == null ? null : List.of(uris));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        assertTrue(chrome.onShowFileChooser(web, page, params));
        assertTrue(chrome.onShowFileChooser(web, page, params)); // a second chooser drops the first
        assertEquals(1, results.size());
        assertNull(results.get(0));

        // Discards the intent from the first, dropped chooser so that the second one is checked.
        shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(77, started.requestCode);
        Intent chooser = started.intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(List.of(photo), results.get(1));

        chrome.onShowFileChooser(web, page, params);
        // A cancel gives the page null as the third result.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(3, results.size());
        assertNull(results.get(2));
    }

    /** Launches the app while the stand-in SampleNet site serves the folder. */
    void launchServing(Path folder) throws Exception {
        // The site binds a fixed port, so it is stopped in finally even if launch() throws,
        // freeing the port for the next launch.
        HttpsServer site = Site.start(folder);
        try {
            // launch() joins the update-check thread, so the check is over before the site stops.
            launch();
        } finally {
            site.stop(0);
        }
    }

    /** Serves a version.json that the test writes and launches the app. */
    AlertDialog updateDialogFor(String versionJson) throws Exception {
        // A fresh folder holding only remote-app/version.json, so any other request gets 404.
        Path folder = Files.createTempDirectory("samplenet");
        Files.createDirectories(folder.resolve("remote-app"));
        Files.writeString(folder.resolve("remote-app/version.json"), versionJson);
        launchServing(folder);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String version(int code, int min, String apk) {
        // The versionName comes from the code: version(33, 32, APK) gives versionCode 33,
        // versionName "3.3" and minVersionCode 32.
        return "{\"versionCode\":" + code + ",\"versionName\":\"3." + (code - 30) + "\",\"minVersionCode\":" + min
                + ",\"notes\":\"Mas mabilis.\",\"apk_url\":\"" + apk + "\"}";
    }

    static final String APK = "https://samplenet.example/remote-app/SampleNetRemote.apk";

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        AlertDialog dialog = updateDialogFor(version(32, 0, APK));
        assertTrue(dialog.isShowing());
        assertEquals("May bagong update: v3.2", shadowOf(dialog).getTitle().toString());
        assertEquals("Mas mabilis.\n\nI-download at i-install ang bagong SampleNet Remote?",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Mamaya", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        Button update = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("I-update", update.getText().toString());
        update.performClick();
        idle();
        assertEquals(APK, nextView().getDataString());
    }

    @Test
    public void minVersionAboveOursMakesTheUpdateMandatory() throws Exception {
        // minVersionCode 32 is above our code 31 (the "3.1|31" that the bridge reports), so the
        // dialog hides the negative button and cannot be cancelled.
        AlertDialog dialog = updateDialogFor(version(33, 32, APK));
        assertEquals("May bagong update: v3.3", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void noUpdateWhenNotNewerOrTheApkIsOffOurHosts() throws Exception {
        // Code 31 equals ours and is not newer; code 32 with an APK on a look-alike host is
        // refused too, so no dialog appears in either case.
        assertNull(updateDialogFor(version(31, 0, APK)));
        assertNull(updateDialogFor(version(32, 0, "https://samplenet.example.evil.test/app.apk")));
    }
}

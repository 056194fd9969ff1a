/*
 * Robolectric tests that start MainActivity the way a launcher would and check its behaviour: the
 * page and headers it loads, which source of settings wins (managed restrictions, then saved
 * preferences, then built-in defaults), the HTTPS and host filter on navigation, sub-resources and
 * camera or microphone requests, the file chooser, the screen guard, kiosk pinning, the admin
 * dialog, back handling and recreation. Static helpers find views by child position, with the web
 * view first and the gear second, and StartApp uses them too. Tests write preferences or
 * restrictions before calling launch(), because the activity reads them while it is being set up.
 */
package com.dorvadex.seeos.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String ENDPOINT = "https://portal.example/app/?os=1&edition=enterprise";

    /**
     * Application context, used to reach the same preferences file and restrictions service that
     * the activity reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity from the package's launch intent and runs it through Robolectric's
     * setup(), which covers create, start and resume, so the first page load has already happened
     * when this returns.
     */
    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * The activity's own root layout is the first child of the content frame; the other helpers
     * index into it.
     */
    static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity a) {
        return (WebView) root(a).getChildAt(0);
    }

    static ShadowWebView web(Activity a) {
        return shadowOf(webView(a));
    }

    /**
     * True when FLAG_SECURE is set in the window flags, which is how the screen guard setting
     * shows up.
     */
    static boolean screenGuarded(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * Any lock-task state other than NONE counts as pinned.
     */
    static boolean pinned(Activity a) {
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Opens the preferences file the activity keeps its settings in, so tests can seed values
     * before launch and read them back after the dialog.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("seeos_enterprise_cfg", Context.MODE_PRIVATE);
    }

    private void save(String url) {
        prefs().edit().putString("intranet_url", url).commit();
    }

    /**
     * Builds the exact map that prefs().getAll() must equal, so an equality check also proves that
     * no other keys were written.
     */
    private static Map<String, Object> settings(String url, boolean strict, boolean dlp, boolean kiosk) {
        return Map.of("intranet_url", url, "intranet_only_lock", strict, "dlp_screen_guard", dlp, "lock_task_kiosk", kiosk);
    }

    /** Long-presses the gear, fills the admin dialog and presses one of its buttons. */
    private static void adminDialog(Activity a, int button, String url, boolean strict, boolean dlp, boolean kiosk) {
        // The gear is child 1 of the root, and a long press is what opens the dialog; the
        // assertion fails if the long press is not handled.
        assertTrue(root(a).getChildAt(1).performLongClick());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The form's children are in a fixed order: URL field, then the strict, screen-guard and
        // kiosk checkboxes.
        ViewGroup form = (ViewGroup) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText(url);
        ((CheckBox) form.getChildAt(1)).setChecked(strict);
        ((CheckBox) form.getChildAt(2)).setChecked(dlp);
        ((CheckBox) form.getChildAt(3)).setChecked(kiosk);
        d.getButton(button).performClick();
        // Runs the work queued on the main looper, so the effects of the click are applied before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Minimal request that only varies the URL and whether it targets the main frame, which is all
     * the client's checks read here.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Sets managed configuration on the shadow restrictions service; it must happen before
     * launch() for the activity to see it.
     */
    private void push(Bundle limits) {
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(limits);
    }

    @Test
    public void launchShowsLabelAndOpensEndpointWithHeaders() {
        MainActivity a = launch().get();
        assertEquals("SeeOS Enterprise", a.getTitle().toString());
        // With nothing saved and no restrictions, the activity opens the built-in endpoint.
        assertEquals(ENDPOINT, web(a).getLastLoadedUrl());
        // Exact map equality: exactly these two headers are sent with the first load.
        assertEquals(Map.of("Sec-GPC", "1", "X-SeeOS-Edition", "Enterprise-ZeroTrust"), web(a).getLastAdditionalHttpHeaders());
    }

    @Test
    public void managedConfigurationOverridesSavedSettings() {
        save("https://saved.portal.example/");
        Bundle limits = new Bundle();
        limits.putString("intranet_url", "https://os.corp.internal/home");
        limits.putBoolean("intranet_only_lock", false);
        limits.putBoolean("dlp_screen_guard", false);
        limits.putBoolean("lock_task_kiosk", true);
        push(limits);
        MainActivity a = launch().get();
        assertEquals("https://os.corp.internal/home", web(a).getLastLoadedUrl());
        // false means the WebView may load the URL; with the managed lock off, an external host is
        // allowed.
        assertFalse(web(a).getWebViewClient().shouldOverrideUrlLoading(webView(a), "https://external.example/"));
        assertFalse(screenGuarded(a));
        assertTrue(pinned(a));
    }

    @Test
    public void managedNonHttpsEndpointIsIgnored() {
        save("https://saved.portal.example/");
        Bundle limits = new Bundle();
        limits.putString("intranet_url", "http://os.corp.internal/");
        push(limits);
        // An http restriction is dropped in favour of the saved https URL, rather than replacing
        // it.
        assertEquals("https://saved.portal.example/", web(launch().get()).getLastLoadedUrl());
    }

    @Test
    public void manifestPublishesRestrictionSchemaWithCodeDefaults() {
        RestrictionsManager rm = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        // The restriction schema comes from the manifest; the test pins both its order and its
        // defaults to the values the code uses.
        List<RestrictionEntry> entries = rm.getManifestRestrictions(app.getPackageName());
        String[] keys = {"intranet_url", "intranet_only_lock", "dlp_screen_guard", "lock_task_kiosk"};
        Object[] defaults = {ENDPOINT, true, true, false};
        assertEquals(4, entries.size());
        for (int i = 0; i < 4; i++) {
            RestrictionEntry e = entries.get(i);
            assertEquals(keys[i], e.getKey());
            assertEquals(i == 0 ? RestrictionEntry.TYPE_STRING : RestrictionEntry.TYPE_BOOLEAN, e.getType());
            assertEquals(defaults[i], i == 0 ? e.getSelectedString() : (Object) e.getSelectedState());
            // Relies on each entry's title and description ids being adjacent, with entries two
            // ids apart, so for entry i = 2 the title id is conf_url_title + 4.
            assertEquals(app.getString(R.string.conf_url_title + 2 * i), e.getTitle());
            assertEquals(app.getString(R.string.conf_url_desc + 2 * i), e.getDescription());
        }
    }

    @Test
    public void fileChooserHandsPickedFileToPageAndNullWhenCancelled() {
        MainActivity a = launch().get();
        WebChromeClient chrome = web(a).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        List<Uri[]> received = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/file/7");

        // true means the activity took over the chooser and started an activity for the result.
        assertTrue(chrome.onShowFileChooser(webView(a), received::add, params));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The request code must match what the activity checks in its result handler, or the
        // picked file would never reach the page.
        assertEquals(4301, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        assertTrue(chrome.onShowFileChooser(webView(a), received::add, params));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A second entry, and only one, shows the callback runs once for each chooser, including
        // when it is cancelled.
        assertEquals(2, received.size());
        // A cancel hands null to the page instead of an empty array.
        assertNull(received.get(1));
    }

    @Test
    public void screenGuardSetWhileOnAndClearedWhenOff() {
        MainActivity a = launch().get();
        assertTrue(screenGuarded(a));
        // Only the screen-guard box changes here, so turning off FLAG_SECURE comes from that
        // setting alone.
        adminDialog(a, AlertDialog.BUTTON_POSITIVE, ENDPOINT, true, false, false);
        assertFalse(screenGuarded(a));
    }

    @Test
    public void kioskPinsTaskWhileOnAndUnpinsWhenOff() {
        MainActivity a = launch().get();
        assertFalse(pinned(a));
        adminDialog(a, AlertDialog.BUTTON_POSITIVE, ENDPOINT, true, true, true);
        assertTrue(pinned(a));
        // Unticking kiosk again takes the running activity out of lock task, not only the next
        // launch.
        adminDialog(a, AlertDialog.BUTTON_POSITIVE, ENDPOINT, true, true, false);
        assertFalse(pinned(a));
    }

    @Test
    public void navigationRefusesNonHttpsAndExternalLinksWithToast() {
        MainActivity a = launch().get();
        WebViewClient client = web(a).getWebViewClient();
        // Returning true blocks the load; plain http is refused even when the host is the
        // endpoint's own host.
        assertTrue(client.shouldOverrideUrlLoading(webView(a), "http://portal.example/app/"));
        assertEquals("Zero-Trust Policy: Only HTTPS intranet origins permitted", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView(a), "https://external.example/news"));
        // The toast names the blocked host in parentheses.
        assertEquals("Zero-Trust Policy: External domain blocked (external.example)", ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(webView(a), "https://portal.example/app/mail"));
    }

    @Test
    public void zeroTrustFilterPermitsIntranetHostsAndExternalOnesOnlyWithLockOff() {
        // Intranet hosts are then the saved host and its subdomains, the endpoint's host and its
        // subdomains, .internal and .local names, and private IPv4 ranges.
        save("https://os.corp.example/");
        String[] intranet = {"os.corp.example", "MAIL.os.corp.example", "wiki.internal", "nas.local", "portal.example",
                "cdn.portal.example", "10.0.0.1", "172.16.5.4", "172.31.255.1", "192.168.1.20"};
        // These near misses must not pass: a parent domain, a saved host used as a prefix, a name
        // ending in the same letters but not at a dot, and addresses just outside 172.16–172.31 or
        // 192.168.
        String[] external = {"corp.example", "os.corp.example.evil.com", "evilportal.example", "internal.evil",
                "172.32.0.1", "172.15.0.1", "192.169.1.1", "11.0.0.1", "10.0.0.1.evil.com"};
        for (boolean lock : new boolean[]{true, false}) {
            prefs().edit().putBoolean("intranet_only_lock", lock).commit();
            MainActivity a = launch().get();
            WebViewClient client = web(a).getWebViewClient();
            for (String host : intranet) assertFalse(host, client.shouldOverrideUrlLoading(webView(a), "https://" + host + "/"));
            // With the lock on, each external host is blocked (true); with it off, each one loads
            // (false). Intranet hosts load in both cases.
            for (String host : external) assertEquals(host, lock, client.shouldOverrideUrlLoading(webView(a), "https://" + host + "/"));
        }
    }

    @Test
    public void subResourceFromUnpermittedHostGetsEmptyResponse() throws Exception {
        MainActivity a = launch().get();
        WebViewClient client = web(a).getWebViewClient();
        // A blocked sub-resource gets a response whose stream is already empty, so read() returns
        // -1 straight away instead of the WebView fetching it.
        assertEquals(-1, client.shouldInterceptRequest(webView(a), request("https://tracker.example/t.js", false)).getData().read());
        // null lets the WebView fetch a permitted host as usual.
        assertNull(client.shouldInterceptRequest(webView(a), request("https://cdn.portal.example/app.js", false)));
    }

    @Test
    public void mainFrameErrorShowsOfflinePageWithEscapedReconnectLink() {
        save("https://portal.example/a?x='\"<b>&y=1");
        MainActivity a = launch().get();
        WebViewClient client = web(a).getWebViewClient();
        // Errors on sub-resources must not replace the page, so no data load happens.
        client.onReceivedError(webView(a), request("https://portal.example/img.png", false), null);
        assertNull(web(a).getLastLoadDataWithBaseURL());
        client.onReceivedError(webView(a), request("https://portal.example/a", true), null);
        ShadowWebView.LoadDataWithBaseURL page = web(a).getLastLoadDataWithBaseURL();
        // The offline page is loaded against the origin of the failing URL.
        assertEquals("https://portal.example/", page.baseUrl);
        // The reconnect link keeps the saved URL but escapes it for an attribute: ' becomes &#39;,
        // " becomes &quot;, < and > become &lt; and &gt;, and & becomes &amp;.
        assertTrue(page.data.contains("<a href='https://portal.example/a?x=&#39;&quot;&lt;b&gt;&amp;y=1'>"));
    }

    @Test
    public void cameraAndMicrophoneGrantedOnlyToIntranetOriginsEvenWithLockOff() {
        String[] av = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        for (boolean lock : new boolean[]{true, false}) {
            prefs().edit().putBoolean("intranet_only_lock", lock).commit();
            MainActivity a = launch().get();
            List<Object> answers = new ArrayList<>();
            for (String origin : new String[]{"https://meet.portal.example/", "https://meet.external.example/"}) {
                web(a).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                    public Uri getOrigin() { return Uri.parse(origin); }
                    public String[] getResources() { return av; }
                    public void grant(String[] resources) { answers.add(resources); }
                    public void deny() { answers.add("denied"); }
                });
            }
            // The intranet origin is granted exactly the resources it asked for and the external
            // origin is denied, whichever way the lock is set.
            assertEquals(List.of(av, "denied"), answers);
        }
    }

    @Test
    public void adminSettingsApplyResetAndCancel() {
        MainActivity a = launch().get();
        // The surrounding spaces in the URL are trimmed before it is saved and loaded.
        adminDialog(a, AlertDialog.BUTTON_POSITIVE, " https://os.corp.internal/ ", false, false, true);
        assertEquals(settings("https://os.corp.internal/", false, false, true), prefs().getAll());
        assertEquals("https://os.corp.internal/", web(a).getLastLoadedUrl());
        assertFalse(web(a).getWebViewClient().shouldOverrideUrlLoading(webView(a), "https://external.example/"));

        // Cancel writes nothing and reloads nothing, even though the form was edited.
        adminDialog(a, AlertDialog.BUTTON_NEGATIVE, "https://other.example/", true, true, false);
        assertEquals(settings("https://os.corp.internal/", false, false, true), prefs().getAll());
        assertEquals("https://os.corp.internal/", web(a).getLastLoadedUrl());

        // The neutral button ignores the form and writes the defaults: endpoint, lock on, guard
        // on, kiosk off.
        adminDialog(a, AlertDialog.BUTTON_NEUTRAL, "https://other.example/", false, false, true);
        assertEquals(settings(ENDPOINT, true, true, false), prefs().getAll());
        assertEquals(ENDPOINT, web(a).getLastLoadedUrl());
        // The reset also applies at once: the screen guard comes back and the task is unpinned.
        assertTrue(screenGuarded(a));
        assertFalse(pinned(a));
    }

    @Test
    public void adminSettingsRefuseNonHttpsEndpointAndSaveNothing() {
        MainActivity a = launch().get();
        adminDialog(a, AlertDialog.BUTTON_POSITIVE, "http://os.corp.internal/", false, false, true);
        assertEquals("HTTPS endpoint required (Zero-Trust TLS)", ShadowToast.getTextOfLatestToast());
        // A refused URL leaves nothing saved, including the checkbox values that were valid.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(screenGuarded(a));
        assertEquals(ENDPOINT, web(a).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryWhileItCanThenLeaves() {
        MainActivity a = launch().get();
        // While there is history, back steps through it and the activity keeps running.
        web(a).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        web(a).setCanGoBack(false);
        // With no history left, back falls through to finishing the activity, and goBack is not
        // called again.
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotationRestoresWebViewStateInsteadOfReloading() {
        ActivityController<MainActivity> controller = launch();
        assertEquals(ENDPOINT, web(controller.get()).getLastLoadedUrl());
        // Adds a history entry so that restored state can be told apart from a fresh load of the
        // endpoint.
        web(controller.get()).pushEntryToHistory("https://portal.example/app/inbox");
        MainActivity rotated = controller.recreate().get();
        // The recreated activity shows the pushed entry, not the endpoint, so the web view's state
        // was restored rather than the page reloaded.
        assertEquals("https://portal.example/app/inbox", web(rotated).getLastLoadedUrl());
    }
}

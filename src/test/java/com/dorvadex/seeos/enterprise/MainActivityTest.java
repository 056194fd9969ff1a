package com.dorvadex.seeos.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String ENDPOINT = "https://portal.example/app/?os=1&edition=enterprise";

    private final Context app = RuntimeEnvironment.getApplication();

    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity a) {
        return (WebView) root(a).getChildAt(0);
    }

    static ShadowWebView web(Activity a) {
        return shadowOf(webView(a));
    }

    static boolean screenGuarded(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    static boolean pinned(Activity a) {
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    private void save(String url) {
        app.getSharedPreferences("seeos_enterprise_cfg", Context.MODE_PRIVATE).edit().putString("intranet_url", url).commit();
    }

    private void push(Bundle limits) {
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(limits);
    }

    @Test
    public void launchShowsLabelAndOpensEndpointWithHeaders() {
        MainActivity a = launch().get();
        assertEquals("SeeOS Enterprise", a.getTitle().toString());
        assertEquals(ENDPOINT, web(a).getLastLoadedUrl());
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
        assertEquals("https://saved.portal.example/", web(launch().get()).getLastLoadedUrl());
    }

    @Test
    public void manifestPublishesRestrictionSchemaWithCodeDefaults() {
        RestrictionsManager rm = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        List<RestrictionEntry> entries = rm.getManifestRestrictions(app.getPackageName());
        assertEquals(4, entries.size());
        assertEquals("intranet_url", entries.get(0).getKey());
        assertEquals(RestrictionEntry.TYPE_STRING, entries.get(0).getType());
        assertEquals(ENDPOINT, entries.get(0).getSelectedString());
        assertEquals(app.getString(R.string.conf_url_title), entries.get(0).getTitle());
        assertEquals(app.getString(R.string.conf_url_desc), entries.get(0).getDescription());
        String[] keys = {"intranet_only_lock", "dlp_screen_guard", "lock_task_kiosk"};
        boolean[] defaults = {true, true, false};
        int[] titles = {R.string.conf_intranet_title, R.string.conf_dlp_title, R.string.conf_locktask_title};
        for (int i = 0; i < 3; i++) {
            RestrictionEntry e = entries.get(i + 1);
            assertEquals(keys[i], e.getKey());
            assertEquals(RestrictionEntry.TYPE_BOOLEAN, e.getType());
            assertEquals(defaults[i], e.getSelectedState());
            assertEquals(app.getString(titles[i]), e.getTitle());
            assertEquals(app.getString(titles[i] + 1), e.getDescription());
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

        assertTrue(chrome.onShowFileChooser(webView(a), received::add, params));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4301, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        assertTrue(chrome.onShowFileChooser(webView(a), received::add, params));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }
}

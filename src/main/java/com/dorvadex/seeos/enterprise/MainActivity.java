/*
 * Runs a full-screen WebView that is held to one HTTPS endpoint and a set of permitted hosts.
 * loadEnterprisePolicy merges local preferences with managed app restrictions into five policy
 * fields. applySecurityWindowFlags, the WebViewClient filters and the permission handler all read
 * those fields, so onCreate resolves policy before it applies window flags or does the first load.
 * A long-press on a faint gear opens a dialog that writes the same preference keys, then
 * re-resolves policy, reapplies flags and reloads. Main-frame load errors show an inline offline
 * page, and file-chooser picks flow back through onActivityResult via one pending callback.
 */
package com.dorvadex.seeos.enterprise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Zero-Trust enterprise WebView shell.
 * HTTPS intranet endpoint, external domain blocks, DLP screen guard.
 */
public class MainActivity extends Activity {

    private static final String PREFS_NAME = "seeos_enterprise_cfg";
    /**
     * Request code that onActivityResult matches to route a picker result to filePathCallback
     * rather than to other activity results.
     */
    private static final int FILE_CHOOSER_REQ = 4301;

    private WebView webView;
    /**
     * Holds at most one pending file-chooser callback; it is set in onShowFileChooser and cleared
     * once answered or when launching the picker fails.
     */
    private ValueCallback<Uri[]> filePathCallback;

    // Zero-Trust Policy Fields
    private String activeEndpoint = "https://portal.example/app/?os=1&edition=enterprise";
    /**
     * Lowercased host of activeEndpoint, recomputed by loadEnterprisePolicy and kept unchanged if
     * parsing yields no host; isHostPermitted matches it exactly and as a subdomain suffix.
     */
    private String allowedHost = "portal.example";
    private boolean strictIntranetOnly = true;
    private boolean dlpScreenGuard = true;
    private boolean lockTaskKiosk = false;

    private void loadEnterprisePolicy() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String url = prefs.getString("intranet_url", "https://portal.example/app/?os=1&edition=enterprise");
        boolean lock = prefs.getBoolean("intranet_only_lock", true);
        boolean screenGuard = prefs.getBoolean("dlp_screen_guard", true);
        boolean kiosk = prefs.getBoolean("lock_task_kiosk", false);

        // Managed MDM app restrictions override local preferences
        try {
            RestrictionsManager rm = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
            if (rm != null) {
                Bundle limits = rm.getApplicationRestrictions();
                // An empty bundle means no managed configuration is set, so local values stand
                // unchanged.
                if (limits != null && !limits.isEmpty()) {
                    if (limits.containsKey("intranet_url")) {
                        String mdmUrl = limits.getString("intranet_url");
                        if (mdmUrl != null && mdmUrl.startsWith("https://")) url = mdmUrl;
                    }
                    // The containsKey guards make an absent managed key keep the local choice
                    // instead of resetting it to the getBoolean default.
                    if (limits.containsKey("intranet_only_lock")) lock = limits.getBoolean("intranet_only_lock", true);
                    if (limits.containsKey("dlp_screen_guard")) screenGuard = limits.getBoolean("dlp_screen_guard", true);
                    if (limits.containsKey("lock_task_kiosk")) kiosk = limits.getBoolean("lock_task_kiosk", false);
                }
            }
        } catch (Exception ignored) {}

        activeEndpoint = (url != null && url.startsWith("https://")) ? url : "https://portal.example/app/?os=1&edition=enterprise";
        strictIntranetOnly = lock;
        dlpScreenGuard = screenGuard;
        lockTaskKiosk = kiosk;

        // Parse base domain host from activeEndpoint
        try {
            Uri u = Uri.parse(activeEndpoint);
            if (u.getHost() != null) {
                allowedHost = u.getHost().toLowerCase(Locale.US);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs at startup and after every dialog apply or reset, so both branches matter: clearing
     * FLAG_SECURE and calling stopLockTask undo a setting an earlier call turned on.
     */
    private void applySecurityWindowFlags() {
        Window w = getWindow();
        if (w != null) {
            if (dlpScreenGuard) {
                // FLAG_SECURE: prevent screenshots and recent-tasks previews (Corporate DLP Privacy Guard)
                w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        // LockTask Kiosk lock (Android 5.0+ LOLLIPOP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Exceptions from the lock-task calls are ignored so the caller still goes on to load
            // the page.
            try {
                if (lockTaskKiosk) {
                    startLockTask();
                } else {
                    stopLockTask();
                }
            } catch (Exception ignored) {}
        }
    }

    private boolean isHostPermitted(String targetHost, boolean strict) {
        // A URL with no host is rejected even when strict is false.
        if (targetHost == null || targetHost.isEmpty()) return false;
        targetHost = targetHost.toLowerCase(Locale.US);

        // Exact matches of the base intranet domain
        if (targetHost.equals(allowedHost)) return true;
        // Sub-domains of our enterprise base host
        if (targetHost.endsWith("." + allowedHost)) return true;
        // Trusted internal domain suffixes (.internal / .local)
        if (targetHost.endsWith(".internal") || targetHost.endsWith(".local")) return true;
        // Trusted vendor domains
        if (targetHost.equals("portal.example") || targetHost.endsWith(".portal.example")) return true;
        // Local Private Subnet Ranges (VLAN Ranges)
        if (targetHost.matches("^(?:10\\.\\d{1,3}|192\\.168|172\\.(?:1[6-9]|2[0-9]|3[0-1]))\\.\\d{1,3}\\.\\d{1,3}$")) return true;

        // Only non-strict mode admits hosts that none of the checks above matched.
        if (strict) return false;
        return true;
    }

    /**
     * Builds a new map on each call; the headers go only with the explicit loadUrl calls that pass
     * it, not with navigations the WebView starts on its own.
     */
    private static Map<String, String> enterpriseHeaders() {
        Map<String, String> h = new HashMap<>();
        h.put("Sec-GPC", "1");
        h.put("X-SeeOS-Edition", "Enterprise-ZeroTrust");
        return h;
    }

    /**
     * Fills the inputs from the current fields, which may already reflect managed overrides, so
     * the dialog shows the policy actually in force.
     */
    private void showEndpointConfigDialog() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(48, 32, 48, 16);

        final EditText url = new EditText(this);
        url.setSingleLine(true);
        url.setText(activeEndpoint);
        url.setHint("https://os.corp.internal/");
        wrap.addView(url);

        final CheckBox chkStrict = new CheckBox(this);
        chkStrict.setText("Strict Intranet-Only Lock");
        chkStrict.setChecked(strictIntranetOnly);
        wrap.addView(chkStrict);

        final CheckBox chkDlp = new CheckBox(this);
        chkDlp.setText("DLP Screen Guard (FLAG_SECURE)");
        chkDlp.setChecked(dlpScreenGuard);
        wrap.addView(chkDlp);

        final CheckBox chkKiosk = new CheckBox(this);
        chkKiosk.setText("LockTask Kiosk Pinning");
        chkKiosk.setChecked(lockTaskKiosk);
        wrap.addView(chkKiosk);

        new AlertDialog.Builder(this)
                .setTitle("SeeOS Enterprise 4.0 Zero-Trust")
                .setMessage("Configure organization HTTPS intranet endpoint & MDM security guards:")
                .setView(wrap)
                .setPositiveButton("Apply & Reload", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        String val = url.getText().toString().trim();
                        // Buttons dismiss the dialog by default, so a rejected URL closes it
                        // without saving anything.
                        if (!val.startsWith("https://")) {
                            Toast.makeText(MainActivity.this, "HTTPS endpoint required (Zero-Trust TLS)", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // apply() updates the in-memory preferences at once, so the
                        // loadEnterprisePolicy call just below already reads these values.
                        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                                .putString("intranet_url", val)
                                .putBoolean("intranet_only_lock", chkStrict.isChecked())
                                .putBoolean("dlp_screen_guard", chkDlp.isChecked())
                                .putBoolean("lock_task_kiosk", chkKiosk.isChecked())
                                .apply();
                        // Managed restrictions are merged again here, so the resulting policy can
                        // differ from what the checkboxes said.
                        loadEnterprisePolicy();
                        applySecurityWindowFlags();
                        webView.loadUrl(activeEndpoint, enterpriseHeaders());
                    }
                })
                .setNeutralButton("Reset Default", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Writes the same defaults that loadEnterprisePolicy falls back to.
                        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                                .putString("intranet_url", "https://portal.example/app/?os=1&edition=enterprise")
                                .putBoolean("intranet_only_lock", true)
                                .putBoolean("dlp_screen_guard", true)
                                .putBoolean("lock_task_kiosk", false)
                                .apply();
                        loadEnterprisePolicy();
                        applySecurityWindowFlags();
                        webView.loadUrl(activeEndpoint, enterpriseHeaders());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private String offlineEnterpriseHtml() {
        // Escape the endpoint before placing it into the href attribute
        String href = activeEndpoint.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
        // The endpoint is escaped with & replaced first so the entities added later are not
        // escaped twice; for example a&b'c becomes a&amp;b&#39;c. The page is right-to-left, and
        // its heading, message and link text are escaped Unicode.
        return "<!doctype html><html lang='fa' dir='rtl'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;padding:24px;font-family:sans-serif;background:linear-gradient(180deg,#e9f1ff,#ffffff);color:#081122;text-align:center}"
                + ".c{max-width:440px;background:#fff;border:1.5px solid rgba(0,35,102,.18);border-radius:24px;padding:30px 24px;box-shadow:0 20px 50px -24px rgba(0,35,102,.28)}"
                + "h1{margin:0 0 10px;font-size:21px;color:#002366}"
                + "p{margin:0 0 18px;font-size:13.5px;color:#475569;line-height:1.75}"
                + "a{display:inline-block;padding:12px 24px;border-radius:999px;background:#002366;color:#fff;text-decoration:none;font-weight:700;font-size:13.5px}</style></head>"
                + "<body><div class='c'><h1>SeeOS Enterprise \u00b7 \u0634\u0628\u06a9\u0647\u0654 \u062f\u0627\u062e\u0644\u06cc</h1>"
                + "<p>\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u0631 \u062f\u0627\u062e\u0644\u06cc \u0633\u0627\u0632\u0645\u0627\u0646 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a. \u0627\u0632 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0634\u0628\u06a9\u0647\u0654 \u062e\u0635\u0648\u0635\u06cc \u0633\u0627\u0632\u0645\u0627\u0646 (VLAN / VPN \u062f\u0627\u062e\u0644\u06cc) \u0627\u0637\u0645\u06cc\u0646\u0627\u0646 \u062d\u0627\u0635\u0644 \u06a9\u0646\u06cc\u062f.</p>"
                + "<a href='" + href + "'>\u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f \u00b7 Reconnect</a></div></body></html>";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Policy must be resolved next, before the window flags and the first load read the
        // fields.
        super.onCreate(savedInstanceState);
        
        // Load configuration before rendering view
        loadEnterprisePolicy();

        Window window = getWindow();
        applySecurityWindowFlags();

        // Without this flag the status and navigation bar colors set below would not be drawn.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#EDF3FC"));
        window.setNavigationBarColor(Color.parseColor("#EDF3FC"));
        // Light-status-bar mode gives dark icons on the light bar color and exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#EDF3FC"));

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.parseColor("#EDF3FC"));

        WebSettings s = webView.getSettings();
        // DOM storage and database stay enabled for web apps that keep state on the client.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false); // Strict Zero-Trust isolation
        s.setAllowContentAccess(true);
        // Plain-HTTP subresources on an HTTPS page are refused outright.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setSupportMultipleWindows(false); // Prevent popups (Zero-Trust Security)

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, false); // Block third-party tracking

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null or empty URL is left to the WebView's own handling.
                if (url == null || url.isEmpty()) return false;
                Uri u = Uri.parse(url);
                String scheme = u.getScheme();

                // Zero-Trust Protocol Filter: Only secure HTTPS schemes allowed
                if (scheme == null || !scheme.equalsIgnoreCase("https")) {
                    Toast.makeText(MainActivity.this, "Zero-Trust Policy: Only HTTPS intranet origins permitted", Toast.LENGTH_SHORT).show();
                    // Returning true cancels the navigation; the toast is the only feedback the
                    // page gets.
                    return true;
                }

                // Top-level Navigation Filter: External URLs blocked unless explicitly allowed
                if (!isHostPermitted(u.getHost(), strictIntranetOnly)) {
                    // Only the host is checked here; the scheme was already confirmed as HTTPS
                    // above.
                    Toast.makeText(MainActivity.this, "Zero-Trust Policy: External domain blocked (" + u.getHost() + ")", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false; // Safe, load into WebView
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Request-level Security Filter: block external resources
                Uri url = request.getUrl();
                // Every request passes through here, main frame included. A blocked one gets an
                // empty text/plain body instead of a network error, so onReceivedError does not
                // replace the page for it.
                if (url != null && !isHostPermitted(url.getHost(), strictIntranetOnly)) {
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
                // The default null return lets the WebView load normally.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures swap in the offline page; failed subresources leave the
                // current page as it is.
                if (request != null && request.isForMainFrame()) {
                    // The base URL gives the inline page an HTTPS origin on the fixed domain.
                    view.loadDataWithBaseURL("https://portal.example/", offlineEnterpriseHtml(), "text/html", "utf-8", null);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grant camera/microphone only if the request comes from zero-trust intranet domains, lock or not
                try {
                    Uri origin = request.getOrigin();
                    // strict is forced to true so only the allowed-host list decides, whatever
                    // strictIntranetOnly says; every requested resource is then granted together.
                    if (origin != null && isHostPermitted(origin.getHost(), true)) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                } catch (Exception e) {
                    // Any failure reading the origin ends in a denial, so the request is never
                    // left unanswered.
                    request.deny();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb,
                                             WebChromeClient.FileChooserParams params) {
                // An earlier pending callback is answered with null before being replaced, so that
                // page sees a cancel and not a hang.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = cb;
                try {
                    Intent intent = params.createIntent();
                    startActivityForResult(intent, FILE_CHOOSER_REQ);
                    return true;
                } catch (Exception e) {
                    // Returning false after clearing the callback tells the WebView no chooser was
                    // shown.
                    filePathCallback = null;
                    return false;
                }
            }
        });

        // Hidden configuration trigger (bottom-start corner, long-press opens IT admin settings)
        final TextView config = new TextView(this);
        // A small gear at 32% opacity keeps the trigger unobtrusive in the bottom-start corner.
        config.setText("\u2699");
        config.setTextSize(12f);
        config.setTextColor(Color.parseColor("#002366"));
        config.setAlpha(0.32f);
        config.setPadding(18, 8, 18, 8);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM);
        tlp.setMargins(12, 12, 12, 18);
        config.setLayoutParams(tlp);
        // Only a long press opens the dialog; an ordinary tap does nothing.
        config.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showEndpointConfigDialog();
                return true;
            }
        });

        // Adding the gear after the WebView draws it on top.
        root.addView(webView);
        root.addView(config);
        setContentView(root);

        // On recreation the saved history is restored instead of loading the endpoint again; the
        // enterprise headers go only with fresh loads.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(activeEndpoint, enterpriseHeaders());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseResult returns null on cancel, and passing it through lets the page see the cancel;
        // the callback is cleared so it is answered only once.
        if (requestCode == FILE_CHOOSER_REQ && filePathCallback != null) {
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores WebView history in the same bundle that onCreate passes to restoreState.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and leaves the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

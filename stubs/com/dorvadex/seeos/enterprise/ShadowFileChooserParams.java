package com.dorvadex.seeos.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system WebView's FileChooserParams.parseResult, which Robolectric lacks:
 * a Robolectric shadow that hands back the picked file's URI, or null for a cancelled or empty pick.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}

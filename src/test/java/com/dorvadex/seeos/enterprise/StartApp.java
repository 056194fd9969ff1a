/*
 * Launches the activity through the same helper as the tests and prints its label, loaded URL,
 * headers, and whether the screen guard and kiosk pinning are active. It asserts nothing, so it
 * can be used to look at the default start-up state.
 */
package com.dorvadex.seeos.enterprise;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a launcher does and prints what it shows: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // No preferences or restrictions are seeded here, so the output shows the built-in
        // defaults.
        Activity activity = MainActivityTest.launch().get();
        ShadowWebView webView = MainActivityTest.web(activity);
        System.out.println("Label: " + activity.getTitle());
        System.out.println("Loaded: " + webView.getLastLoadedUrl());
        System.out.println("Headers: " + webView.getLastAdditionalHttpHeaders());
        System.out.println("Screen guard (FLAG_SECURE): " + MainActivityTest.screenGuarded(activity));
        System.out.println("Kiosk pinned: " + MainActivityTest.pinned(activity));
    }
}

/*
 * Launches the app the way the launcher does and prints, without asserting anything, the started
 * activity class, the WebView's last loaded URL and whether the loading or lock screen text is
 * shown.
 */
package com.evtario.wallet;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric and prints what it opened: mvn test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity app = Phone.launch().get();
        System.out.println("Started " + app.getClass().getName());
        System.out.println("WebView loaded: " + Phone.loadedUrl(app));
        System.out.println("Loading screen shown: " + Phone.shows(app, "Loading your account"));
        System.out.println("Lock screen shown: " + Phone.shows(app, "Wallet locked"));
    }
}

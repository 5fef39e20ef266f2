/*
 * Starts the app once, as its launcher does, and checks the first screen: the WebView has loaded
 * the start page with the WalletNative bridge attached, and neither the loading nor the locked
 * native screen is visible.
 */
package com.evtario.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartOpensTheStartPageWithTheBridge() throws Exception {
        Activity app = Phone.launch().get();
        WebView webView = Phone.webView(app);

        assertEquals("https://localhost", Phone.loadedUrl(app));
        assertNotNull(shadowOf(webView).getJavascriptInterface("WalletNative"));
        // Passes only when the page's WebViewClient is a class nested inside MainActivity.
        assertEquals(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
        // Phone.shows only counts views that are actually visible.
        assertFalse(Phone.shows(app, "Loading your account"));
        assertFalse(Phone.shows(app, "Wallet locked"));
    }
}

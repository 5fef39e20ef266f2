package com.evtario.wallet;

import static com.evtario.wallet.Phone.ACCOUNT_URL;
import static com.evtario.wallet.Phone.SITE;
import static com.evtario.wallet.Phone.START_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void localServerServesTheStartPage() throws Exception {
        Activity app = Phone.launch().get();
        WebView webView = Phone.webView(app);

        // shouldInterceptRequest returns a response that carries the start page's HTML, so the
        // WebView does not fetch it itself.
        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, Phone.pageRequest(START_URL));

        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("text/html", page.getMimeType());
        assertTrue(html.contains("<h1>Sample Vault</h1>"));
        assertTrue(html.contains("WalletNative.markWelcomeSeen()"));
    }

    @Test
    public void publicHomeNeverShowsAndSitePagesStayInTheApp() throws Exception {
        Activity app = Phone.launch().get();
        WebView webView = Phone.webView(app);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Signed out, the public home is overridden and the start page is loaded instead. Once
        // authenticated, even the www host is sent to the account page.
        assertTrue(client.shouldOverrideUrlLoading(webView, Phone.pageRequest(SITE + "/")));
        assertEquals(START_URL, Phone.loadedUrl(app));

        Phone.callNative(app, "markAuthenticated");
        assertTrue(client.shouldOverrideUrlLoading(webView, Phone.pageRequest("https://www.sample-vault.example")));
        assertEquals(ACCOUNT_URL, Phone.loadedUrl(app));

        webView.loadUrl(SITE + "/withdraw");
        // A page start on the public home is also caught, and the start page is loaded once the
        // main looper runs.
        client.onPageStarted(webView, "https://www.sample-vault.example/", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START_URL, Phone.loadedUrl(app));

        // Other site pages return false, so the WebView loads them itself and no outside activity
        // is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, Phone.pageRequest(SITE + "/withdraw")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

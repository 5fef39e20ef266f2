/*
 * Checks three behaviours driven by the page: sharing an address through a chooser, scanning a QR
 * code through QrCaptureActivity with the result handed back to the page as a DOM event, and the
 * hardware back button. Each test calls window.WalletNative methods by reflection through
 * Phone.callNative, which idles the main looper afterwards. It then inspects Robolectric's record
 * of started activities or of the JavaScript the WebView evaluated.
 */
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
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    @Test
    public void shareOpensAChooserWithTheTrimmedAddressOnly() throws Exception {
        Activity app = Phone.launch().get();

        // Leading and trailing spaces must be dropped, while the colon, underscore, dot and dash
        // inside the address are kept.
        Phone.callNative(app, "shareAddress", "  bc1q:xy2_kg.9-z  ");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("bc1q:xy2_kg.9-z", send.getStringExtra(Intent.EXTRA_TEXT));

        // Each refused input must start no activity: one that is blank after trimming, a
        // 257-character string, and one with angle brackets. getNextStartedActivity removes what
        // it returns, so each null check sees only that one call.
        for (String refused : new String[] {"   ", "a".repeat(257), "bc1q<script>"}) {
            Phone.callNative(app, "shareAddress", refused);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void scannerOpensForQrCodesAndHandsItsResultToThePage() throws Exception {
        Activity app = Phone.launch().get();
        WebView webView = Phone.webView(app);

        Phone.callNative(app, "scanQrCode");
        Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(QrCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // Building the capture activity from the same intent checks that it starts and does not
        // finish at once.
        assertFalse(Robolectric.buildActivity(QrCaptureActivity.class, scan).setup().get().isFinishing());

        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bc1qxyz"));
        // Idling runs any work the result handler queued on the main looper before the evaluated
        // script is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new CustomEvent('walletQrScanned',{detail:\"bc1qxyz\"}));",
                shadowOf(webView).getLastEvaluatedJavascript());

        Phone.callNative(app, "scanQrCode");
        // A cancelled scan with no data intent must send a plain walletQrCancelled Event rather
        // than a CustomEvent.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new Event('walletQrCancelled'));",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    /** Presses back on a page of a new start, signed in by the site or not (the sign-in is kept). */
    private static Activity back(boolean signedIn, String url, boolean history) throws Exception {
        // signIn leaves the site's session cookie and the authenticated state in place, while
        // launch starts without them.
        Activity app = signedIn ? Phone.signIn("PHPSESSID=abc123").get() : Phone.launch().get();
        WebView webView = Phone.webView(app);
        webView.loadUrl(url);
        // Robolectric's WebView keeps no real history, so canGoBack is set by hand to choose which
        // branch back takes.
        shadowOf(webView).setCanGoBack(history);
        app.onBackPressed();
        return app;
    }

    @Test
    public void backButtonFollowsThePage() throws Exception {
        // Signed out, back on the start page moves the task to the background even with history.
        // On another page with no history, it finishes the activity.
        assertTrue(shadowOf(back(false, START_URL, true)).isTaskMovedToBack());
        Activity signedOut = back(false, SITE + "/settings", false);
        assertTrue(signedOut.isFinishing());
        assertFalse(shadowOf(signedOut).isTaskMovedToBack());

        // Signed in, the account page with a trailing slash moves the task back. /withdraw returns
        // to the account page even with history. /settings goes back once when it has history and
        // returns to the account page when it has none.
        assertTrue(shadowOf(back(true, ACCOUNT_URL + "/", true)).isTaskMovedToBack());
        assertEquals(ACCOUNT_URL, Phone.loadedUrl(back(true, SITE + "/withdraw", true)));
        Activity history = back(true, SITE + "/settings", true);
        assertEquals(1, shadowOf(Phone.webView(history)).getGoBackInvocations());
        assertEquals(ACCOUNT_URL, Phone.loadedUrl(back(true, SITE + "/settings", false)));
    }
}

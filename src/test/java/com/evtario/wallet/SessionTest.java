/*
 * Covers how the site's PHPSESSID cookie is kept across starts. It is saved encrypted in the
 * secure_session preferences and restored on launch, with the account page loading hidden behind a
 * loading screen. A restored session is kept when the site confirms it with markAuthenticated. It
 * is cleared on markUnauthenticated, on being sent to the public home, or when no confirmation
 * comes within 1500 ms after the page finishes. Further tests cover the welcome flag, logout, the
 * session check after a minute in the background, and saving the cookie on pause and stop.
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
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static String savedSession() throws Exception {
        // Phone.savedState opens the same encrypted preferences, so this reads the decrypted
        // value. Null means no session is stored.
        return Phone.savedState().getString("phpsessid", null);
    }

    private static Activity startWithSavedSession() throws Exception {
        // signIn stores the session; the second launch is a new activity that must restore it.
        Phone.signIn("PHPSESSID=abc123");
        return Phone.launch().get();
    }

    @Test
    public void welcomeSeenIsKeptAndTheNextStartLoadsTheStartPage() throws Exception {
        Phone.callNative(Phone.launch().get(), "markWelcomeSeen");

        Activity app = Phone.launch().get();

        assertEquals(START_URL, Phone.loadedUrl(app));
        assertFalse(Phone.shows(app, "Loading your account"));
    }

    @Test
    public void signInIsSavedEncryptedAndRestoredBehindTheLoadingScreen() throws Exception {
        Activity first = Phone.signIn("PHPSESSID=abc123").get();
        assertEquals(View.VISIBLE, Phone.webView(first).getVisibility());
        assertEquals("abc123", savedSession());
        // The raw preferences file must not hold the cookie value in plain text, so it is stored
        // only in encrypted form.
        assertFalse(first.getSharedPreferences("secure_session", Context.MODE_PRIVATE)
                .getAll().toString().contains("abc123"));

        Activity app = Phone.launch().get();

        assertEquals(ACCOUNT_URL, Phone.loadedUrl(app));
        // The restored account page loads while the WebView stays invisible under the loading
        // screen.
        assertEquals(View.INVISIBLE, Phone.webView(app).getVisibility());
        assertTrue(Phone.shows(app, "Loading your account"));
    }

    @Test
    public void restoredSessionConfirmedBySiteShowsTheAccount() throws Exception {
        Activity app = startWithSavedSession();
        WebView webView = Phone.webView(app);

        // The finished page starts the 1500 ms wait, and markAuthenticated within it confirms the
        // session. Idling past the delay therefore keeps the session and shows the WebView.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ACCOUNT_URL);
        Phone.callNative(app, "markAuthenticated");
        Phone.idle(1500);

        assertEquals(ACCOUNT_URL, Phone.loadedUrl(app));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(Phone.shows(app, "Loading your account"));
        assertEquals("abc123", savedSession());
    }

    @Test
    public void restoredSessionNotConfirmedWithinTheDelayIsCleared() throws Exception {
        Activity app = startWithSavedSession();
        WebView webView = Phone.webView(app);

        shadowOf(webView).getWebViewClient().onPageFinished(webView, ACCOUNT_URL);
        // At 1499 ms after the page finished nothing has changed. One more millisecond reaches
        // 1500 ms, which clears the session and loads the start page.
        Phone.idle(1499);
        assertEquals(ACCOUNT_URL, Phone.loadedUrl(app));
        Phone.idle(1);

        assertEquals(START_URL, Phone.loadedUrl(app));
        assertNull(savedSession());
    }

    @Test
    public void restoredSessionRefusedBySiteIsCleared() throws Exception {
        Activity app = startWithSavedSession();

        // markUnauthenticated clears the session at once, with no page-finished wait.
        Phone.callNative(app, "markUnauthenticated");

        assertEquals(START_URL, Phone.loadedUrl(app));
        assertNull(savedSession());
    }

    @Test
    public void restoredSessionSentToThePublicHomeIsCleared() throws Exception {
        Activity app = startWithSavedSession();
        WebView webView = Phone.webView(app);

        // Being sent to the site's public home while restoring counts as a refusal.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Phone.pageRequest(SITE + "/"));

        assertEquals(START_URL, Phone.loadedUrl(app));
        assertNull(savedSession());
    }

    @Test
    public void logoutClearsTheSessionAndTheCookie() throws Exception {
        Activity app = Phone.signIn("PHPSESSID=abc123").get();

        Phone.callNative(app, "logout");

        assertNull(savedSession());
        // The cookie is also removed from the CookieManager, and the next launch opens the start
        // page.
        assertFalse(CookieManager.getInstance().getCookie(SITE).contains("abc123"));
        assertEquals(START_URL, Phone.loadedUrl(Phone.launch().get()));
    }

    @Test
    public void resumeAfterAMinuteChecksTheSavedSessionAgain() throws Exception {
        ActivityController<? extends Activity> app = Phone.signIn("PHPSESSID=abc123");

        app.pause().stop();
        // 59 000 ms in the background is under the 60 000 ms threshold, so resume keeps the start
        // page. At 60 000 ms the saved session is restored again behind the loading screen.
        Phone.idle(59_000);
        app.restart().resume();
        assertEquals(START_URL, Phone.loadedUrl(app.get()));

        app.pause().stop();
        Phone.idle(60_000);
        app.restart().resume();
        assertEquals(ACCOUNT_URL, Phone.loadedUrl(app.get()));
        assertTrue(Phone.shows(app.get(), "Loading your account"));
    }

    @Test
    public void resumeAfterAMinuteWithoutSavedSessionLoadsTheStartPage() throws Exception {
        // A cookie without PHPSESSID saves no session, so even from the account page a long
        // absence returns to the start page.
        ActivityController<? extends Activity> app = Phone.signIn("lang=en");
        Phone.webView(app.get()).loadUrl(ACCOUNT_URL);

        app.pause().stop();
        Phone.idle(60_000);
        app.restart().resume();

        assertEquals(START_URL, Phone.loadedUrl(app.get()));
    }

    @Test
    public void pauseAndStopKeepTheSignedInSession() throws Exception {
        ActivityController<? extends Activity> app = Phone.signIn("PHPSESSID=abc123");

        CookieManager.getInstance().setCookie(SITE, "PHPSESSID=def456; Path=/");
        // pause and stop each save the cookie current at that moment, so a cookie the site has
        // renewed is kept.
        app.pause();
        assertEquals("def456", savedSession());

        CookieManager.getInstance().setCookie(SITE, "PHPSESSID=ghi789; Path=/");
        app.stop();
        assertEquals("ghi789", savedSession());
    }
}

/*
 * Drives the biometric lock through the WalletNative bridge against Robolectric's biometric
 * shadows: enabling it, the lock screen at start, disabling it, relocking after time in the
 * background, and relabelling the lock screen by language. The helpers set whether a sensor is
 * reported, complete the current prompt successfully, and read the WebView's last evaluated
 * JavaScript, which is how walletBiometricResult events reach the page. Storage is checked by
 * launching another activity in the same test and seeing the earlier choice.
 */
package com.evtario.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * setCanAuthenticate sets what BiometricManager reports, which isBiometricAvailable and
     * enableBiometric then follow.
     */
    private static void sensor(boolean present) {
        ShadowBiometricManager manager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(present);
    }

    private static void finger() {
        // The first idle runs pending work so that a prompt opened by the last call exists before
        // it is completed. The second idle runs whatever the success callback queued.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String pageEvent(Activity app) {
        return shadowOf(Phone.webView(app)).getLastEvaluatedJavascript();
    }

    /** Signed in, with the biometric lock enabled through the prompt. */
    private static ActivityController<? extends Activity> lockEnabled() throws Exception {
        sensor(true);
        // Sign-in is needed here, because enabling while signed out reports failed, as the first
        // test shows.
        ActivityController<? extends Activity> app = Phone.signIn("PHPSESSID=abc123");
        Phone.callNative(app.get(), "enableBiometric");
        finger();
        return app;
    }

    @Test
    public void enablingNeedsSignInAndASensorAndIsKept() throws Exception {
        Activity signedOut = Phone.launch().get();
        sensor(true);
        Phone.callNative(signedOut, "enableBiometric");
        // Signed out, enabling reports failed even though a sensor is reported.
        assertTrue(pageEvent(signedOut).contains("'walletBiometricResult',{detail:\"failed\"}"));

        sensor(false);
        Activity app = Phone.signIn("PHPSESSID=abc123").get();
        // With no sensor, availability is false and enabling reports unavailable.
        assertEquals(false, Phone.callNative(app, "isBiometricAvailable"));
        Phone.callNative(app, "enableBiometric");
        assertTrue(pageEvent(app).contains("{detail:\"unavailable\"}"));

        sensor(true);
        assertEquals(true, Phone.callNative(app, "isBiometricAvailable"));
        Phone.callNative(app, "enableBiometric");
        // With both a sensor and a sign-in, enabling opens a prompt, and enabled is reported once
        // the finger is accepted.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        finger();
        assertTrue(pageEvent(app).contains("{detail:\"enabled\"}"));
        assertEquals(true, Phone.callNative(app, "isBiometricEnabled"));

        // A fresh launch still reads the lock as enabled, so the flag outlives the activity.
        assertEquals(true, Phone.callNative(Phone.launch().get(), "isBiometricEnabled"));
    }

    @Test
    public void lockScreenAtStartUnlocksWithTheFingerOrStaysOnCancel() throws Exception {
        lockEnabled();
        Activity app = Phone.launch().get();
        // Launching after the lock was enabled shows the lock screen before anything has been
        // authenticated.
        assertTrue(Phone.shows(app, "Wallet locked"));

        // While the screen is locked, markAuthenticated opens the unlock prompt. Cancelling it
        // reports cancelled and leaves the lock screen up.
        Phone.callNative(app, "markAuthenticated");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageEvent(app).contains("{detail:\"cancelled\"}"));
        assertTrue(Phone.shows(app, "Wallet locked"));

        // The native Unlock button opens a new prompt, and a successful finger removes the lock
        // screen.
        Phone.find(app, "Unlock").performClick();
        finger();
        assertTrue(pageEvent(app).contains("{detail:\"unlocked\"}"));
        assertFalse(Phone.shows(app, "Wallet locked"));
    }

    @Test
    public void disablingDropsTheLockForGood() throws Exception {
        Activity app = lockEnabled().get();

        Phone.callNative(app, "disableBiometric");

        assertTrue(pageEvent(app).contains("{detail:\"disabled\"}"));
        // A later launch shows no lock screen, so disabling is stored and not only applied to this
        // activity.
        assertFalse(Phone.shows(Phone.launch().get(), "Wallet locked"));
    }

    @Test
    public void relocksAfterFiveMinutesInTheBackground() throws Exception {
        ActivityController<? extends Activity> app = lockEnabled();

        app.pause().stop();
        // 299 999 ms in the background is one millisecond short of five minutes. On resume no lock
        // is shown, and markAuthenticated opens no prompt.
        Phone.idle(299_999);
        app.restart().resume();
        Phone.callNative(app.get(), "markAuthenticated");
        assertFalse(Phone.shows(app.get(), "Wallet locked"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        app.pause().stop();
        // At exactly 300 000 ms the lock returns, so the timeout is reached once elapsed time
        // equals five minutes. markAuthenticated then opens a prompt.
        Phone.idle(300_000);
        app.restart().resume();
        assertTrue(Phone.shows(app.get(), "Wallet locked"));
        Phone.callNative(app.get(), "markAuthenticated");
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void languageRelabelsTheLockScreenAndIsKept() throws Exception {
        lockEnabled();
        Activity app = Phone.launch().get();

        // A tag with a region such as ru-RU still selects the Russian labels.
        Phone.callNative(app, "setAppLanguage", "ru-RU");
        assertTrue(Phone.shows(app, "Кошелёк заблокирован"));
        // Switching to es relabels the lock screen at once, without a restart.
        Phone.callNative(app, "setAppLanguage", "es");
        assertTrue(Phone.shows(app, "Billetera bloqueada"));

        Activity restarted = Phone.launch().get();
        // The restarted activity still shows the Spanish label, so the language is stored.
        // Switching to de then shows the English text.
        assertTrue(Phone.shows(restarted, "Desbloquear"));
        Phone.callNative(restarted, "setAppLanguage", "de");
        assertTrue(Phone.shows(restarted, "Wallet locked"));
    }
}

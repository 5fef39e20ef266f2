/*
 * Hosts the wallet's web interface in a Capacitor bridge WebView and keeps the server login alive
 * across restarts: the PHPSESSID cookie is copied into encrypted preferences and written back as a
 * 30-day persistent cookie. On launch, or after at least a minute in the background, a restored
 * cookie is checked by loading the account page. The check passes when the page calls
 * markAuthenticated through the WalletNative JavaScript interface; a redirect to the public home,
 * or 1.5 s with no confirmation, clears the session and returns to the start screen. A loading
 * overlay hides the WebView during the check, and an optional biometric lock overlay is armed on a
 * cold start with a saved session and again after five minutes in the background. The page and the
 * activity share the boolean flags authenticated, manualLogout, checkingRestoredSession and
 * biometricLocked, which the navigation callbacks and lifecycle methods read; native results go
 * back to the page as window events.
 */
package com.evtario.wallet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

/**
 * Activity that wires session persistence, the session check, native overlays, biometric unlock
 * and QR scanning around the bridge's WebView.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Start screen the bridge serves on the local host; it is the fallback destination whenever a
     * session is missing, rejected or logged out.
     */
    private static final String START_URL = "https://localhost/";
    /**
     * Account root page; loading it with a restored cookie, followed by a markAuthenticated call
     * from the page, is what confirms the session.
     */
    private static final String ACCOUNT_URL = "https://sample-vault.example/account";
    /**
     * Origin whose cookie header is read in saveSessionCookie and whose PHPSESSID cookie is
     * rewritten or expired.
     */
    private static final String COOKIE_URL = "https://sample-vault.example";

    /**
     * Name of the encrypted preferences file that holds the session ID, the welcome flag and the
     * biometric flag.
     */
    private static final String PREFS_NAME = "secure_session";
    private static final String SESSION_KEY = "phpsessid";
    private static final String WELCOME_SEEN_KEY = "welcome_screen_seen";
    private static final String BIOMETRIC_KEY = "biometric_app_lock_enabled";
    /**
     * Language is kept in ordinary, unencrypted preferences, separate from the session data.
     */
    private static final String LANGUAGE_PREFS = "wallet_ui_preferences";
    private static final String LANGUAGE_KEY = "app_language";
    /**
     * 300000 ms = 5 minutes in the background before onResume re-arms the biometric lock.
     */
    private static final long BIOMETRIC_RELOCK_DELAY = 300000L;

    private FrameLayout sessionLoadingOverlay;
    private TextView loadingMessageView;
    private TextView lockedTitleView;
    private TextView lockedHintView;
    private Button unlockButtonView;
    /**
     * Always one of "en", "ru" or "es", because every assignment goes through
     * normalizeAppLanguage.
     */
    private String appLanguage = "en";

    private FrameLayout biometricLockOverlay;

    private boolean biometricEnabled = false;
    /**
     * True while the lock overlay must stay up; showWebView re-shows the overlay whenever this is
     * set.
     */
    private boolean biometricLocked = false;
    /**
     * Guards against stacking a second BiometricPrompt while one is already open.
     */
    private boolean biometricPromptShowing = false;
    /**
     * Time stamped in onStop for the relock check; 0 means no pending check, and onResume resets
     * it to 0 after use.
     */
    private long biometricBackgroundAt = 0L;

    private CookieManager cookieManager;

    private boolean hasSavedSession = false;
    private boolean welcomeScreenSeen = false;
    /**
     * Set only by the page through markAuthenticated; the save, relock and back-navigation
     * decisions depend on it.
     */
    private boolean authenticated = false;
    /**
     * After an explicit logout this blocks cookie saving in onPause, onStop and saveSessionCookie
     * until the next markAuthenticated.
     */
    private boolean manualLogout = false;

    /**
     * Time stamped in onStop for the session recheck in onResume; 0 means there is nothing to
     * recheck.
     */
    private long backgroundTime = 0;
    /**
     * 60000 ms = 60 s; shorter background periods resume without re-verifying the session.
     */
    private static final long SESSION_RECHECK_DELAY = 60000L;

    /**
     * True from the moment a restored cookie is sent to the account page until the page confirms
     * it, the check times out, or a public-home load rejects it.
     */
    private boolean checkingRestoredSession = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cookies are restored before super.onCreate, so the PHPSESSID cookie is already in the
        // shared cookie store when the bridge builds its WebView.
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        appLanguage = getSavedAppLanguage();

        welcomeScreenSeen = hasSeenWelcomeScreen();
        hasSavedSession = restoreSessionCookie();

        // The bridge and its WebView exist only after this call, so getBridge() is used only below
        // it.
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();

        // Overlays are created after the bridge so they are added to the content root on top of
        // the WebView; the lock overlay, added second, sits above the loading overlay.
        createSessionLoadingOverlay();
        biometricEnabled = readBiometricEnabled();
        createBiometricLockOverlay();

        // On a cold start the lock is armed only when a saved session exists; the prompt itself
        // waits until markAuthenticated, because onResume prompts only while authenticated.
        if (biometricEnabled && hasSavedSession) {
            biometricLocked = true;
            showBiometricLockOverlay();
        }

        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Exposes WalletNativeInterface to page scripts as window.WalletNative.
        webView.addJavascriptInterface(new WalletNativeInterface(), "WalletNative");

        // Subclasses the bridge's client, so anything not handled here still reaches Capacitor's
        // own loading logic through the super calls.
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();

                if (request.isForMainFrame()) {
                    Log.d("BS_WALLET", "URL REQUEST: " + url);
                }

                // Only main-frame navigations to the public home are intercepted; returning true
                // cancels the original load and replaces it.
                if (request.isForMainFrame() && isPublicWebsiteHome(url)) {
                    // Landing on the public home while a restored session is being checked means
                    // the server did not accept the cookie, so the saved session is wiped.
                    if (checkingRestoredSession) {
                        checkingRestoredSession = false;
                        authenticated = false;
                        hasSavedSession = false;
                        clearSavedSession();
                        view.loadUrl(START_URL);
                        return true;
                    }

                    // Outside a check, a signed-in user is sent back to the account page, and
                    // anyone else to the start screen.
                    if (authenticated && !manualLogout) {
                        view.loadUrl(ACCOUNT_URL);
                    } else {
                        view.loadUrl(START_URL);
                    }

                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // shouldOverrideUrlLoading is not called for every load, for example loads started
                // with loadUrl, so the public-home check is repeated once the page starts.
                if (url != null && isPublicWebsiteHome(Uri.parse(url))) {
                    Log.d("BS_WALLET", "PUBLIC HOME BLOCKED (onPageStarted)");

                    if (checkingRestoredSession) {
                        checkingRestoredSession = false;
                        authenticated = false;
                        hasSavedSession = false;
                        clearSavedSession();
                    }

                    // The WebView is hidden so the blocked page never flashes on screen; it is
                    // shown again when the start screen finishes loading.
                    hideWebViewForSessionCheck();

                    // The replacement load is posted so it runs after this callback returns, not
                    // in the middle of the navigation that just started.
                    view.post(() -> view.loadUrl(START_URL));
                    return;
                }

                Log.d("BS_WALLET", "PAGE STARTED: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d("BS_WALLET", "PAGE FINISHED: " + url);

                if (url == null) {
                    return;
                }

                // Last line of defence against the public home, for loads that got past both
                // earlier checks.
                if (isPublicWebsiteHome(Uri.parse(url))) {
                    Log.d("BS_WALLET", "PUBLIC HOME BLOCKED (onPageFinished)");

                    if (checkingRestoredSession) {
                        checkingRestoredSession = false;
                        authenticated = false;
                        hasSavedSession = false;
                        clearSavedSession();
                    }

                    hideWebViewForSessionCheck();

                    view.loadUrl(START_URL);
                    return;
                }

                // Restored session case: the account page alone does not prove the session, since
                // the page must still call markAuthenticated; the return keeps the WebView hidden
                // until that happens.
                if (checkingRestoredSession && isAccountRootUrl(url)) {
                    Log.d("BS_WALLET", "ACCOUNT LOADED: waiting for AUTH BRIDGE");

                    // If the page has not confirmed the session through the bridge by now,
                    // the restored session is treated as invalid.
                    view.postDelayed(() -> {
                        // markAuthenticated and markUnauthenticated both clear
                        // checkingRestoredSession, so either of them arriving within the 1500 ms
                        // ends the timer here.
                        if (!checkingRestoredSession) {
                            Log.d("BS_WALLET", "SESSION CHECK: AUTH CONFIRMED");
                            return;
                        }

                        String currentUrl = view.getUrl();

                        // The session is dropped only if the WebView is still on the account root;
                        // if navigation has already moved on, nothing happens.
                        if (isAccountRootUrl(currentUrl)) {
                            Log.d("BS_WALLET", "SESSION CHECK: AUTH NOT CONFIRMED");

                            checkingRestoredSession = false;

                            authenticated = false;
                            hasSavedSession = false;
                            clearSavedSession();

                            view.loadUrl(START_URL);
                        }
                    }, 1500);

                    return;
                }

                // The start screen is revealed only after it has fully loaded, and only if it was
                // hidden by a session check or a blocked page; already visible WebViews are left
                // alone.
                if (url.startsWith(START_URL) && view.getVisibility() != View.VISIBLE) {
                    Log.d("BS_WALLET", "START SCREEN READY: showing WebView");
                    showWebView();
                    return;
                }

                if (checkingRestoredSession) {
                    try {
                        Uri uri = Uri.parse(url);

                        if (isPublicWebsiteHome(uri)) {
                            Log.d("BS_WALLET", "SESSION CHECK: PUBLIC HOME RECEIVED");

                            checkingRestoredSession = false;

                            authenticated = false;
                            hasSavedSession = false;
                            clearSavedSession();

                            view.loadUrl(START_URL);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        // Writes the cookie restored above to persistent storage before the first page load.
        cookieManager.flush();

        // On a first run the welcome flag is unset and no load is issued here, so the bridge's own
        // initial page stays. Otherwise a saved session is checked through the account page behind
        // the loading overlay, and without one the start screen is loaded.
        if (welcomeScreenSeen) {
            if (hasSavedSession) {
                checkingRestoredSession = true;
                hideWebViewForSessionCheck();
                webView.loadUrl(ACCOUNT_URL);
            } else {
                webView.loadUrl(START_URL);
            }
        }
    }

    /**
     * Matches the site's root page on the bare or www host, case-insensitively; for example a root
     * URL on the www host gives true, and /account gives false.
     */
    private boolean isPublicWebsiteHome(Uri uri) {
        if (uri == null) {
            return false;
        }

        String host = uri.getHost();
        String path = uri.getPath();

        if (host == null) {
            return false;
        }

        boolean mainDomain =
                host.equalsIgnoreCase("sample-vault.example")
                        || host.equalsIgnoreCase("www.sample-vault.example");

        // A URL with no path, an empty path or "/" all count as the home page.
        boolean homePath =
                path == null
                        || path.isEmpty()
                        || path.equals("/");

        return mainDomain && homePath;
    }

    /**
     * Solid-colour shape with rounded corners; the radius is given in dp and converted to pixels.
     */
    private GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    /**
     * Centered label; the size is in sp, because TextView.setTextSize takes scaled pixels by
     * default.
     */
    private TextView nativePanelText(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);

        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        return view;
    }

    /**
     * Builds the white card shared by both overlays: icon tile, title and hint, in that order.
     * Callers add their own spinner or button below the hint.
     */
    private LinearLayout createNativePanel(
            String iconText,
            String title,
            String hint,
            boolean includeSpinner
    ) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(25), dp(32), dp(25), dp(30));
        panel.setBackground(roundedBackground(Color.WHITE, 24));
        panel.setElevation(dp(8));

        TextView icon = nativePanelText(
                iconText,
                37,
                Color.rgb(49, 94, 214),
                true
        );

        icon.setBackground(
                roundedBackground(Color.rgb(230, 238, 255), 20)
        );

        LinearLayout.LayoutParams iconLayoutParams =
                new LinearLayout.LayoutParams(
                        dp(78),
                        dp(78)
                );
        iconLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconLayoutParams.bottomMargin = dp(24);

        panel.addView(icon, iconLayoutParams);

        TextView titleView = nativePanelText(
                title,
                22,
                Color.rgb(23, 43, 77),
                true
        );

        LinearLayout.LayoutParams titleLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        titleLayoutParams.bottomMargin = dp(12);

        panel.addView(titleView, titleLayoutParams);

        // includeSpinner only decides which fields keep references to the title and hint, so
        // refreshNativeLanguage can retranslate them; the spinner itself is added by the caller.
        if (!includeSpinner) {
            lockedTitleView = titleView;
        }

        TextView hintView = nativePanelText(
                hint,
                14,
                Color.rgb(112, 128, 150),
                false
        );

        hintView.setLineSpacing(dp(4), 1.0f);

        LinearLayout.LayoutParams hintLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        hintLayoutParams.bottomMargin = dp(26);

        panel.addView(hintView, hintLayoutParams);

        if (includeSpinner) {
            loadingMessageView = hintView;
        } else {
            lockedHintView = hintView;
        }

        return panel;
    }

    /**
     * Full-screen backdrop that starts hidden; making it clickable makes it consume touches, so
     * taps do not reach the WebView underneath while it is shown.
     */
    private FrameLayout createNativeScreen() {
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(Color.rgb(244, 248, 255));
        screen.setClickable(true);
        screen.setVisibility(View.GONE);
        return screen;
    }

    /**
     * Centers the card with 24 dp side margins and then adds the whole screen to the activity's
     * content root, so each call adds one more layer above the views already there.
     */
    private void addCenteredNativeCard(FrameLayout screen, LinearLayout card) {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                );

        layoutParams.leftMargin = dp(24);
        layoutParams.rightMargin = dp(24);

        screen.addView(card, layoutParams);

        ViewGroup root = findViewById(android.R.id.content);
        root.addView(
                screen,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    private void createSessionLoadingOverlay() {
        // Idempotent: a second call keeps the existing overlay instead of adding another layer.
        if (sessionLoadingOverlay != null) {
            return;
        }

        FrameLayout overlay = createNativeScreen();

        LinearLayout card = createNativePanel(
                "\u25C8",
                "Sample Vault",
                nativeText("loading"),
                true
        );

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);

        LinearLayout.LayoutParams progressLayoutParams =
                new LinearLayout.LayoutParams(
                        dp(38),
                        dp(38)
                );
        progressLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        card.addView(progress, progressLayoutParams);

        addCenteredNativeCard(overlay, card);

        sessionLoadingOverlay = overlay;
    }

    /**
     * Any keystore or file error reads as disabled, so a broken preferences store never locks the
     * user out.
     */
    private boolean readBiometricEnabled() {
        try {
            return getEncryptedPreferences().getBoolean(BIOMETRIC_KEY, false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * If persisting fails while enabling, the in-memory flag is rolled back and the page is told
     * "failed"; failures while disabling are ignored.
     */
    private void saveBiometricEnabled(boolean enabled) {
        try {
            getEncryptedPreferences()
                    .edit()
                    .putBoolean(BIOMETRIC_KEY, enabled)
                    .apply();
        } catch (Exception ignored) {
            if (enabled) {
                biometricEnabled = false;
                dispatchBiometricResult("failed");
            }
        }
    }

    /**
     * Builds the lock screen with an unlock button that reopens the biometric prompt in unlock
     * mode; like the loading overlay, it is created once.
     */
    private void createBiometricLockOverlay() {
        if (biometricLockOverlay != null) {
            return;
        }

        FrameLayout overlay = createNativeScreen();

        LinearLayout card = createNativePanel(
                "\u25A3",
                nativeText("locked"),
                nativeText("hint"),
                false
        );

        Button unlockButton = new Button(this);
        unlockButton.setText(nativeText("unlock"));
        unlockButton.setTextColor(Color.WHITE);
        unlockButton.setTextSize(15);
        unlockButton.setAllCaps(false);
        unlockButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        unlockButton.setBackground(
                roundedBackground(Color.rgb(49, 94, 214), 14)
        );
        unlockButton.setElevation(dp(2));
        unlockButtonView = unlockButton;

        unlockButton.setOnClickListener(view ->
                promptBiometric(false)
        );

        card.addView(
                unlockButton,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(54)
                )
        );

        TextView brand = nativePanelText(
                "\u25CF  Sample Vault",
                12,
                Color.rgb(130, 146, 168),
                false
        );

        LinearLayout.LayoutParams brandLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        brandLayoutParams.topMargin = dp(23);

        card.addView(brand, brandLayoutParams);

        addCenteredNativeCard(overlay, card);

        biometricLockOverlay = overlay;
    }

    /**
     * bringToFront puts the lock above the loading overlay even if that one was raised more
     * recently.
     */
    private void showBiometricLockOverlay() {
        if (biometricLockOverlay != null) {
            biometricLockOverlay.setVisibility(View.VISIBLE);
            biometricLockOverlay.bringToFront();
        }
    }

    private void hideBiometricLockOverlay() {
        if (biometricLockOverlay != null) {
            biometricLockOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Used on logout or a rejected session: nothing is left to protect, so the lock and any prompt
     * state are dropped.
     */
    private void unlockForUnauthenticatedScreen() {
        biometricLocked = false;
        biometricPromptShowing = false;
        hideBiometricLockOverlay();
    }

    /**
     * JSONObject.quote turns the status into an escaped JavaScript string literal; the script is
     * posted to run on the WebView's thread. The statuses sent are failed, unavailable, enabled,
     * unlocked, cancelled and disabled.
     */
    private void dispatchBiometricResult(String status) {
        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        String payload = "window.dispatchEvent(new CustomEvent('walletBiometricResult',{detail:" + JSONObject.quote(status) + "}));";

        webView.post(() -> webView.evaluateJavascript(payload, null));
    }

    /**
     * enableAfterSuccess true means the prompt turns the lock on after a successful check; false
     * means it unlocks the overlay.
     */
    private void promptBiometric(boolean enableAfterSuccess) {
        // A request while a prompt is already open returns silently; enabling without a signed-in
        // session answers "failed" without showing any prompt.
        if (biometricPromptShowing || (enableAfterSuccess && !authenticated)) {
            if (enableAfterSuccess && !authenticated) {
                dispatchBiometricResult("failed");
            }
            return;
        }

        // BIOMETRIC_WEAK accepts Class 2 sensors as well as strong ones; the same constant is used
        // in isBiometricAvailable, so the page's availability check matches this one.
        int authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;

        BiometricManager biometricManager = BiometricManager.from(this);

        if (biometricManager.canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
            dispatchBiometricResult("unavailable");
            return;
        }

        // Set before authenticate and cleared in both callbacks, so the user must succeed or
        // dismiss before another prompt can open.
        biometricPromptShowing = true;

        BiometricPrompt prompt = new BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        biometricPromptShowing = false;

                        if (enableAfterSuccess) {
                            // commit writes synchronously, and the value is then read back, so
                            // "enabled" is reported only when the flag really reached storage.
                            try {
                                getEncryptedPreferences()
                                        .edit()
                                        .putBoolean(BIOMETRIC_KEY, true)
                                        .commit();

                                biometricEnabled = readBiometricEnabled();
                                dispatchBiometricResult(biometricEnabled ? "enabled" : "failed");
                            } catch (Exception ignored) {
                                dispatchBiometricResult("failed");
                            }
                        } else {
                            biometricLocked = false;
                            hideBiometricLockOverlay();
                            dispatchBiometricResult("unlocked");
                        }
                    }

                    // Covers cancel, the negative button and hardware errors alike; the lock
                    // overlay stays up, and its button can reopen the prompt.
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        biometricPromptShowing = false;
                        dispatchBiometricResult("cancelled");
                    }
                }
        );

        // A negative button text is required because device credentials are not among the allowed
        // authenticators; prompt texts are looked up at this moment, so they follow the current
        // language.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(nativeText(enableAfterSuccess ? "enable" : "unlockWallet"))
                .setSubtitle(nativeText("confirm"))
                .setAllowedAuthenticators(authenticators)
                .setNegativeButtonText(nativeText("cancel"))
                .build();

        prompt.authenticate(info);
    }

    private String getSavedAppLanguage() {
        return normalizeAppLanguage(
                getSharedPreferences(LANGUAGE_PREFS, MODE_PRIVATE)
                        .getString(LANGUAGE_KEY, "en")
        );
    }

    /**
     * Keeps only the language prefix: " RU-ru " trims and lowercases to "ru-ru" and gives "ru";
     * "es-MX" gives "es"; "de" or null gives "en".
     */
    private String normalizeAppLanguage(String value) {
        if (value == null) {
            return "en";
        }

        String language = value.trim().toLowerCase(java.util.Locale.ROOT);

        if (language.startsWith("ru")) {
            return "ru";
        }

        if (language.startsWith("es")) {
            return "es";
        }

        return "en";
    }

    /**
     * Small lookup table for native overlay and prompt strings; an unknown key gives an empty
     * string in any language.
     */
    private String nativeText(String key) {
        if ("ru".equals(appLanguage)) {
            switch (key) {
                case "loading":
                    return "Загружаем аккаунт,\nпожалуйста, подождите";
                case "locked":
                    return "Кошелёк заблокирован";
                case "hint":
                    return "Подтвердите личность для разблокировки";
                case "unlock":
                    return "Разблокировать";
                case "unlockWallet":
                    return "Разблокировать кошелёк";
                case "enable":
                    return "Включить биометрическую защиту";
                case "confirm":
                    return "Подтвердите личность";
                case "cancel":
                    return "Отмена";
                default:
                    return "";
            }
        }

        if ("es".equals(appLanguage)) {
            switch (key) {
                case "loading":
                    return "Cargando tu cuenta,\nespera un momento";
                case "locked":
                    return "Billetera bloqueada";
                case "hint":
                    return "Confirma tu identidad para desbloquear";
                case "unlock":
                    return "Desbloquear";
                case "unlockWallet":
                    return "Desbloquear billetera";
                case "enable":
                    return "Activar bloqueo biométrico";
                case "confirm":
                    return "Confirma tu identidad";
                case "cancel":
                    return "Cancelar";
                default:
                    return "";
            }
        }

        switch (key) {
            case "loading":
                return "Loading your account,\nplease wait";
            case "locked":
                return "Wallet locked";
            case "hint":
                return "Verify your identity to unlock";
            case "unlock":
                return "Unlock";
            case "unlockWallet":
                return "Unlock wallet";
            case "enable":
                return "Enable biometric app lock";
            case "confirm":
                return "Confirm your identity";
            case "cancel":
                return "Cancel";
            default:
                return "";
        }
    }

    /**
     * Retranslates the overlay views built earlier; each field is null-checked because an overlay
     * may not have been created yet.
     */
    private void refreshNativeLanguage() {
        if (loadingMessageView != null) {
            loadingMessageView.setText(nativeText("loading"));
        }

        if (lockedTitleView != null) {
            lockedTitleView.setText(nativeText("locked"));
        }

        if (lockedHintView != null) {
            lockedHintView.setText(nativeText("hint"));
        }

        if (unlockButtonView != null) {
            unlockButtonView.setText(nativeText("unlock"));
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(24) = round(66.0) = 66 and dp(25) =
     * round(68.75) = 69.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Methods reachable from page scripts. WebView calls them on a background thread, which is why
     * view work is posted with runOnUiThread, while the flag fields are written directly.
     */
    private class WalletNativeInterface {

        @JavascriptInterface
        public void shareAddress(String address) {
            if (address == null) {
                return;
            }

            // Only a trimmed string of 1 to 256 letters, digits, colons, dots, underscores or
            // hyphens is shared; anything else, such as text with spaces, is dropped with no
            // reply.
            String cleanAddress = address.trim();

            if (
                    cleanAddress.isEmpty()
                            || cleanAddress.length() > 256
                            || !cleanAddress.matches("[A-Za-z0-9:._-]+")
            ) {
                return;
            }

            runOnUiThread(() -> {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, cleanAddress);

                String titleText = "ru".equals(appLanguage)
                        ? "Поделиться адресом"
                        : "es".equals(appLanguage)
                        ? "Compartir dirección"
                        : "Share address";
                Intent shareIntent = Intent.createChooser(sendIntent, titleText);
                startActivity(shareIntent);
            });
        }

        @JavascriptInterface
        public void setAppLanguage(String language) {
            // The normalized value is stored first, then applied on the UI thread, where the
            // already visible native texts are refreshed.
            String nextLanguage = normalizeAppLanguage(language);

            getSharedPreferences(LANGUAGE_PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(LANGUAGE_KEY, nextLanguage)
                    .apply();

            runOnUiThread(() -> {
                appLanguage = nextLanguage;
                refreshNativeLanguage();
            });
        }

        @JavascriptInterface
        public void markWelcomeSeen() {
            // Once persisted, this flag makes later launches load the account or start page
            // directly instead of leaving the bridge's first page.
            try {
                getEncryptedPreferences()
                        .edit()
                        .putBoolean(WELCOME_SEEN_KEY, true)
                        .apply();

                welcomeScreenSeen = true;
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public void markAuthenticated() {
            Log.d("BS_WALLET", "AUTH BRIDGE CALLED");

            // Flags are set before saveSessionCookie, because that method does nothing unless
            // authenticated is true and manualLogout is false.
            authenticated = true;
            manualLogout = false;
            checkingRestoredSession = false;
            hasSavedSession = true;

            saveSessionCookie();

            runOnUiThread(() -> {
                showWebView();

                // Completes the cold-start lock armed in onCreate: the prompt opens only now that
                // the page has confirmed the session.
                if (biometricEnabled && biometricLocked) {
                    showBiometricLockOverlay();
                    promptBiometric(false);
                }
            });
        }

        @JavascriptInterface
        public void markUnauthenticated() {
            // The page reports that no one is signed in, so the stored ID and cookie are removed
            // and any lock is lifted.
            authenticated = false;
            hasSavedSession = false;

            clearSavedSession();
            runOnUiThread(() -> unlockForUnauthenticatedScreen());

            // During a session check this ends the check at once and leaves the account page,
            // without waiting for the 1500 ms timer.
            if (checkingRestoredSession) {
                checkingRestoredSession = false;

                runOnUiThread(() -> getBridge().getWebView().loadUrl(START_URL));
            }
        }

        @JavascriptInterface
        public void scanQrCode() {
            runOnUiThread(() -> {
                // Starts the ZXing scan with the custom capture activity; the result comes back
                // through onActivityResult as a walletQrScanned or walletQrCancelled event.
                IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                integrator.setDesiredBarcodeFormats("QR_CODE");
                integrator.setPrompt("Scan recipient address");
                integrator.setBeepEnabled(false);
                integrator.setOrientationLocked(true);
                integrator.setCaptureActivity(QrCaptureActivity.class);
                integrator.setBarcodeImageEnabled(false);
                integrator.initiateScan();
            });
        }

        @JavascriptInterface
        public void logout() {
            // manualLogout stays true until the next markAuthenticated, so pause and stop do not
            // re-save the cookie, and public-home navigations go to the start screen.
            manualLogout = true;
            authenticated = false;
            checkingRestoredSession = false;
            hasSavedSession = false;

            clearSavedSession();
            runOnUiThread(() -> unlockForUnauthenticatedScreen());
        }

        @JavascriptInterface
        public boolean isBiometricAvailable() {
            int authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;

            return BiometricManager.from(MainActivity.this)
                    .canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS;
        }

        @JavascriptInterface
        public boolean isBiometricEnabled() {
            return biometricEnabled;
        }

        /**
         * The outcome reaches the page later as a walletBiometricResult event, not as a return
         * value.
         */
        @JavascriptInterface
        public void enableBiometric() {
            runOnUiThread(() -> promptBiometric(true));
        }

        /**
         * Flags are cleared before persisting, so the lock is gone in memory even if the write
         * fails.
         */
        @JavascriptInterface
        public void disableBiometric() {
            runOnUiThread(() -> {
                biometricEnabled = false;
                biometricLocked = false;
                saveBiometricEnabled(false);
                hideBiometricLockOverlay();
                dispatchBiometricResult("disabled");
            });
        }
    }

    private void showSessionLoadingOverlay() {
        if (sessionLoadingOverlay != null) {
            sessionLoadingOverlay.setVisibility(View.VISIBLE);
            sessionLoadingOverlay.bringToFront();
        }
    }

    private void hideSessionLoadingOverlay() {
        if (sessionLoadingOverlay != null) {
            sessionLoadingOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the WebView laid out and loading while the loading overlay covers it.
     */
    private void hideWebViewForSessionCheck() {
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }

        showSessionLoadingOverlay();
    }

    /**
     * Revealing the page re-raises the lock overlay when it is armed, so the content is never
     * shown past the lock.
     */
    private void showWebView() {
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }

        hideSessionLoadingOverlay();

        if (biometricLocked) {
            showBiometricLockOverlay();
        }
    }

    /**
     * Saves the session cookie whenever the activity leaves the foreground in a signed-in state.
     */
    @Override
    public void onPause() {
        if (authenticated && !manualLogout) {
            saveSessionCookie();
        }

        super.onPause();
    }

    /**
     * Stamps both timers here; onResume reads them to decide whether to relock or recheck.
     */
    @Override
    public void onStop() {
        if (authenticated && !manualLogout) {
            saveSessionCookie();
            backgroundTime = System.currentTimeMillis();
        }

        if (biometricEnabled && authenticated && !manualLogout) {
            biometricBackgroundAt = System.currentTimeMillis();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: stopped for 6 minutes gives 360000 ms, which is at least 300000, so the lock is
        // armed; after 2 minutes the stamp is simply cleared.
        if (biometricEnabled && authenticated && biometricBackgroundAt > 0) {
            long inactiveDuration = System.currentTimeMillis() - biometricBackgroundAt;
            biometricBackgroundAt = 0L;

            if (inactiveDuration >= BIOMETRIC_RELOCK_DELAY) {
                biometricLocked = true;
                showBiometricLockOverlay();
            }
        }

        // The prompt waits while a session check is running; markAuthenticated opens it once the
        // check passes.
        if (biometricLocked && authenticated && !checkingRestoredSession) {
            showBiometricLockOverlay();
            promptBiometric(false);
        }

        // A zero stamp, as on the first resume after onCreate or after a non-authenticated stop,
        // skips the session recheck.
        if (backgroundTime == 0 || manualLogout) {
            return;
        }

        long inactiveDuration = System.currentTimeMillis() - backgroundTime;
        backgroundTime = 0;

        Log.d("BS_WALLET", "APP RESUMED after " + (inactiveDuration / 1000) + " seconds");

        // Example: 45 s in the background gives 45000, which is under 60000, so the page is left
        // as is; after 2 minutes the session is rechecked.
        if (inactiveDuration < SESSION_RECHECK_DELAY) {
            return;
        }

        // This only puts the saved ID back into the cookie store; whether the server still accepts
        // it is decided by the account-page check started below.
        boolean sessionRestored = restoreSessionCookie();

        Log.d("BS_WALLET", "SESSION RESTORE: " + (sessionRestored ? "SAVED SESSION FOUND" : "NO SAVED SESSION"));

        if (!sessionRestored) {
            authenticated = false;
            checkingRestoredSession = false;
            hasSavedSession = false;

            WebView webView = getBridge().getWebView();
            hideWebViewForSessionCheck();
            webView.loadUrl(START_URL);
            return;
        }

        checkingRestoredSession = true;
        WebView webView = getBridge().getWebView();
        hideWebViewForSessionCheck();
        webView.loadUrl(ACCOUNT_URL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for results that are not from the scanner, which then go to the default
        // handling.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            String scannedAddress = result.getContents();

            // A cancelled scan returns no contents and is reported as walletQrCancelled.
            if (scannedAddress == null || scannedAddress.isEmpty()) {
                dispatchQrCancelled();
            } else {
                dispatchQrResult(scannedAddress);
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void dispatchQrResult(String address) {
        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        // The scanned text goes through JSONObject.quote, so quotes or backslashes in a QR code
        // cannot break out of the JavaScript string.
        String payload =
                "window.dispatchEvent(new CustomEvent('walletQrScanned',{detail:" +
                        JSONObject.quote(address) +
                        "}));";

        webView.post(() -> webView.evaluateJavascript(payload, null));
    }

    private void dispatchQrCancelled() {
        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        webView.post(() ->
                webView.evaluateJavascript(
                        "window.dispatchEvent(new Event('walletQrCancelled'));",
                        null
                )
        );
    }

    /**
     * Checked in order: account root or start screen sends the app to the background instead of
     * finishing it; withdraw returns to the account page; then WebView history; then the default
     * back action when there is no session; otherwise the account page.
     */
    @Override
    public void onBackPressed() {
        WebView webView = getBridge().getWebView();

        if (webView == null) {
            super.onBackPressed();
            return;
        }

        String currentUrl = webView.getUrl();

        if (isAccountRootUrl(currentUrl)) {
            moveTaskToBack(true);
            return;
        }

        if (currentUrl != null && currentUrl.startsWith(START_URL)) {
            moveTaskToBack(true);
            return;
        }

        if (isWithdrawUrl(currentUrl)) {
            webView.loadUrl(ACCOUNT_URL);
            return;
        }

        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }

        if (!authenticated && !hasSavedSession) {
            super.onBackPressed();
            return;
        }

        webView.loadUrl(ACCOUNT_URL);
    }

    /**
     * Exact match on the withdraw root of the bare or www host, with or without a trailing slash;
     * a subpath such as /withdraw/confirm does not match.
     */
    private boolean isWithdrawUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String path = uri.getPath();

            if (host == null) {
                return false;
            }

            boolean sameDomain =
                    host.equalsIgnoreCase("sample-vault.example")
                            || host.equalsIgnoreCase("www.sample-vault.example");

            boolean withdrawPath =
                    "/withdraw".equals(path)
                            || "/withdraw/".equals(path);

            return sameDomain && withdrawPath;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Same rule as isWithdrawUrl, for the account root: /account and /account/ match, and
     * /account/settings does not.
     */
    private boolean isAccountRootUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String path = uri.getPath();

            if (host == null) {
                return false;
            }

            boolean sameDomain =
                    host.equalsIgnoreCase("sample-vault.example")
                            || host.equalsIgnoreCase("www.sample-vault.example");

            boolean accountRootPath =
                    "/account".equals(path)
                            || "/account/".equals(path);

            return sameDomain && accountRootPath;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean hasSeenWelcomeScreen() {
        try {
            return getEncryptedPreferences().getBoolean(WELCOME_SEEN_KEY, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns the browser's session cookie into a 30-day persistent one and keeps a copy of its ID
     * in encrypted preferences. That copy lets restoreSessionCookie recreate the cookie if the
     * cookie store loses it.
     */
    private void saveSessionCookie() {
        if (!authenticated || manualLogout) {
            return;
        }

        try {
            // getCookie returns every cookie for the origin as one header string, such as "a=1;
            // PHPSESSID=abc", which getCookieValue then searches.
            String cookie = cookieManager.getCookie(COOKIE_URL);

            if (cookie == null || cookie.isEmpty()) {
                return;
            }

            String phpSessionId = getCookieValue(cookie, "PHPSESSID");

            if (phpSessionId == null || phpSessionId.isEmpty()) {
                return;
            }

            // Re-set the session cookie as persistent so it survives app restarts.
            String longCookie =
                    "PHPSESSID=" + phpSessionId +
                    "; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax";

            cookieManager.setCookie(COOKIE_URL, longCookie);
            cookieManager.flush();

            getEncryptedPreferences()
                    .edit()
                    .putString(SESSION_KEY, phpSessionId)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true as soon as a saved ID exists and the cookie has been written; an expired or
     * revoked server session is caught later by the account-page check.
     */
    private boolean restoreSessionCookie() {
        try {
            String savedSessionId = getEncryptedPreferences().getString(SESSION_KEY, null);

            if (savedSessionId == null || savedSessionId.isEmpty()) {
                return false;
            }

            String cookie =
                    "PHPSESSID=" + savedSessionId +
                    "; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax";

            cookieManager.setCookie(COOKIE_URL, cookie);
            cookieManager.flush();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The two steps have separate try blocks, so a keystore failure while removing the preference
     * still lets the cookie be expired with Max-Age=0.
     */
    private void clearSavedSession() {
        try {
            getEncryptedPreferences()
                    .edit()
                    .remove(SESSION_KEY)
                    .apply();
        } catch (Exception ignored) {
        }

        try {
            if (cookieManager != null) {
                cookieManager.setCookie(
                        COOKIE_URL,
                        "PHPSESSID=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax"
                );
                cookieManager.flush();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Splits the header on ";" and trims each part; for "a=1; PHPSESSID=abc" and name PHPSESSID,
     * the item "PHPSESSID=abc" gives "abc". The prefix includes "=", so a cookie such as
     * PHPSESSID2 is not matched, and null means not found.
     */
    private String getCookieValue(String cookie, String name) {
        String[] items = cookie.split(";");

        for (String item : items) {
            String value = item.trim();

            if (value.startsWith(name + "=")) {
                return value.substring((name + "=").length());
            }
        }

        return null;
    }

    /**
     * Opens the encrypted store with a keystore master key: keys are encrypted with deterministic
     * AES256-SIV so lookups work, and values with AES256-GCM. Callers catch the declared
     * exceptions and fall back to defaults.
     */
    private EncryptedSharedPreferences getEncryptedPreferences()
            throws GeneralSecurityException, IOException {

        MasterKey masterKey = new MasterKey.Builder(this)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        return (EncryptedSharedPreferences)
                EncryptedSharedPreferences.create(
                        this,
                        PREFS_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
    }
}

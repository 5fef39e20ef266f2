package com.evtario.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the phone: starts the app as its launcher does, and looks at what the app shows. */
final class Phone {

    static final String START_URL = "https://localhost/";
    static final String ACCOUNT_URL = "https://sample-vault.example/account";
    static final String SITE = "https://sample-vault.example";

    private Phone() {}

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        host.Host.prepare();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> app = Robolectric.buildActivity(launcher, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** A start after welcome, where the site signs in with the given cookie. */
    static ActivityController<? extends Activity> signIn(String cookie) throws Exception {
        callNative(launch().get(), "markWelcomeSeen");
        ActivityController<? extends Activity> app = launch();
        CookieManager.getInstance().setCookie(SITE, cookie + "; Path=/");
        callNative(app.get(), "markAuthenticated");
        return app;
    }

    /** Lets the given time pass on the main looper's clock. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebView webView(Activity activity) {
        return ((MainActivity) activity).getBridge().getWebView();
    }

    static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Calls a method of the page's window.WalletNative, as the site's JavaScript does. */
    static Object callNative(Activity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("WalletNative");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Whether a native screen showing this text is on screen. */
    static boolean shows(Activity activity, String text) {
        return find(activity, text) != null;
    }

    /** The view on screen whose text is this text, else the first that holds it; or null. */
    static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !view.isShown());
        return found.stream().filter(view -> ((TextView) view).getText().toString().equals(text))
                .findFirst().orElse(found.isEmpty() ? null : found.get(0));
    }

    /** The app's encrypted preferences, as the app opens them. */
    static SharedPreferences savedState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MasterKey key = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        return EncryptedSharedPreferences.create(context, "secure_session", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /** A main-frame GET request of the page, as the WebView hands it to its client. */
    static WebResourceRequest pageRequest(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

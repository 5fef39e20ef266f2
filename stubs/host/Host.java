package host;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device parts that Capacitor and the app reach at start and that Robolectric lacks:
 * the installed WebView package and the Android keystore. Called before the app is started.
 */
public final class Host {

    private Host() {}

    public static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreProvider.install();
    }
}

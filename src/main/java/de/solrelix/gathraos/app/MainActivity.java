/*
 * Starts the Capacitor bridge activity with three app plugins, marks the window secure, and opts
 * the WebView into WebAuthn where that is supported. The plugins are registered before
 * super.onCreate, which builds the bridge. The WebAuthn step runs after it because it reads the
 * bridge's WebView.
 */
package de.solrelix.gathraos.app;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(StorageSweepPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(FileDeliveryPlugin.class);
        super.onCreate(savedInstanceState);
        secureWindow();
        // The WebView only supports WebAuthn after this embedder opt-in.
        enableWebAuthn();
    }

    /**
     * Keep the screen out of recent-apps previews, screenshots and screen
     * captures.
     */
    private void secureWindow() {
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );
    }

    private void enableWebAuthn() {
        // On WebView builds without the WEB_AUTHENTICATION feature the setting is left untouched.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            return;
        }
        // If there is no bridge or WebView, the opt-in is skipped silently and WebAuthn stays off.
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        WebSettingsCompat.setWebAuthenticationSupport(
            bridge.getWebView().getSettings(),
            WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
        );
    }
}

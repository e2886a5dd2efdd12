// Stand-in for Capacitor's bridge, written from this project's calls: the activity that holds the
// WebView and the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    protected Bridge bridge;
    private final List<Class<? extends Plugin>> pluginTypes = new ArrayList<>();

    /** Plugins registered before {@link #onCreate} are loaded by the bridge it creates. */
    public void registerPlugin(Class<? extends Plugin> type) {
        pluginTypes.add(type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        for (Class<? extends Plugin> type : pluginTypes) bridge.load(type);
    }

    @Override
    protected void onDestroy() {
        bridge.destroy();
        super.onDestroy();
    }
}

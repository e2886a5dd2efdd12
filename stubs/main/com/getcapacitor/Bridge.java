// Stand-in for Capacitor's bridge, written from this project's calls: the page posts its calls to
// the WebView's JavaScript interface "androidBridge", and the answers and events go back to the
// page as scripts evaluated in the WebView, on the main thread.
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
    }

    public WebView getWebView() {
        return webView;
    }

    Activity getActivity() {
        return activity;
    }

    /** Creates the plugin, hands it this bridge and loads it. */
    void load(Class<? extends Plugin> type) {
        try {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + type.getName(), e);
        }
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    /** A call from the page: {"callbackId":..,"pluginId":..,"methodName":..,"options":{..}}. */
    @JavascriptInterface
    public void postMessage(String json) {
        // Runs the call on the main thread, unlike Capacitor, which runs plugin methods on its own
        // background thread.
        main.post(() -> call(json));
    }

    void sendToPage(JSObject message) {
        String script = "window.Capacitor.fromNative(" + message + ")";
        main.post(() -> webView.evaluateJavascript(script, null));
    }

    private void call(String json) {
        JSObject message;
        JSObject options;
        try {
            message = new JSObject(json);
            JSONObject given = message.optJSONObject("options");
            options = new JSObject(given == null ? "{}" : given.toString());
        } catch (JSONException e) {
            return;
        }
        String pluginId = message.optString("pluginId");
        String methodName = message.optString("methodName");
        PluginCall call = new PluginCall(this, pluginId, methodName, message.optString("callbackId"), options);
        Plugin plugin = plugins.get(pluginId);
        Method method = plugin == null ? null : pluginMethod(plugin, methodName);
        if (method == null) {
            call.reject(pluginId + "." + methodName + " is not implemented", "UNIMPLEMENTED");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(pluginId + "." + methodName + " failed", e);
        }
    }

    private static Method pluginMethod(Plugin plugin, String name) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class)) return method;
        }
        return null;
    }
}

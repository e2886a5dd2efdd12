// Stand-in for Capacitor's bridge, written from this project's calls: one call from the page, its
// options and its answer.
package com.getcapacitor;

public class PluginCall {

    private final Bridge bridge;
    private final String pluginId;
    private final String methodName;
    private final String callbackId;
    private final JSObject options;

    PluginCall(Bridge bridge, String pluginId, String methodName, String callbackId, JSObject options) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.callbackId = callbackId;
        this.options = options;
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = options.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.sendToPage(answer(true).put("data", data));
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    /**
     * The exception is ignored in this stub, while Capacitor writes it to its log.
     */
    public void reject(String message, String code, Exception exception) {
        JSObject error = new JSObject().put("message", message);
        if (code != null) error.put("code", code);
        bridge.sendToPage(answer(false).put("error", error));
    }

    private JSObject answer(boolean success) {
        return new JSObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("success", success);
    }
}

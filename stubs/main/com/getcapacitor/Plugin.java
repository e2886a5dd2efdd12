// Stand-in for Capacitor's bridge, written from this project's calls: the base of a native plugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

public class Plugin {

    /** Set by the bridge before {@link #load()}. */
    Bridge bridge;

    /** Called once the bridge has created the plugin. */
    public void load() {
    }

    /** Called when the activity that holds the bridge is destroyed. */
    protected void handleOnDestroy() {
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Sends an event to the page's listeners of this plugin. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.sendToPage(new JSObject()
            .put("pluginId", getClass().getAnnotation(CapacitorPlugin.class).name())
            .put("eventName", eventName)
            .put("data", data));
    }
}

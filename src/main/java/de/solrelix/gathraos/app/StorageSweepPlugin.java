/*
 * Calls FileDelivery's age sweep with a limit of zero, so no delivery directory is spared for
 * being recent.
 */
package de.solrelix.gathraos.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Removes every delivery directory that earlier runs left behind, once, when the bridge loads
 * the plugins at start.
 */
@CapacitorPlugin(name = "StorageSweep")
public class StorageSweepPlugin extends Plugin {

    @Override
    public void load() {
        FileDeliveryPlugin.sweepOlderThan(getContext(), 0);
    }
}

/*
 * Launches the app and checks three things. The activity secures its window. Page calls reach both
 * the AppUpdate and FileDelivery plugins. The StorageSweep plugin clears deliveries left in the
 * cache before launch.
 */
package de.solrelix.gathraos.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Page;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSecuresTheWindowAndCarriesThePagesCallsToThePlugins() throws Exception {
        Page page = Page.launch(null);
        int flags = page.app.get().getWindow().getAttributes().flags;
        // FLAG_SECURE must be set in the window flags.
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);

        JSONObject status = page.call("AppUpdate", "status", null);
        assertTrue(status.getBoolean("success"));
        // The expected version comes from BuildConfig, so the test follows whatever version code
        // the build carries.
        assertEquals(BuildConfig.VERSION_CODE, status.getJSONObject("data").getInt("versionCode"));
        JSONObject begun = page.call("FileDelivery", "begin", new JSONObject().put("fileName", "a.txt"));
        assertTrue(begun.getJSONObject("data").has("id"));
    }

    @Test
    public void storageSweepRemovesDeliveriesLeftByEarlierRuns() throws Exception {
        // The directory gets a file in it, so the sweep is shown to remove directories that are
        // not empty.
        File left = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deliveries/earlier");
        assertTrue(left.mkdirs());
        assertTrue(new File(left, "notes.txt").createNewFile());

        Page.launch(null);

        assertFalse(left.exists());
    }
}

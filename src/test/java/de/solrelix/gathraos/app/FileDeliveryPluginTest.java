package de.solrelix.gathraos.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Page;

@RunWith(RobolectricTestRunner.class)
public class FileDeliveryPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File deliveries = new File(app.getCacheDir(), "deliveries");
    private Page page;

    @Before
    public void launch() throws Exception {
        page = Page.launch(null);
    }

    private JSONObject call(String method, Object... options) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < options.length; i += 2) json.put((String) options[i], options[i + 1]);
        return page.call("FileDelivery", method, json);
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    /** Begins a transfer of "hello" and returns its id. */
    private String begun(String fileName, String mimeType) throws Exception {
        String id = call("begin", "fileName", fileName, "mimeType", mimeType).getJSONObject("data").getString("id");
        assertTrue(call("append", "id", id, "data", "aGVs").getBoolean("success"));
        assertTrue(call("append", "id", id, "data", "bG8=").getBoolean("success"));
        return id;
    }

    private JSONObject finish(String id, boolean open) throws Exception {
        return call("finish", "id", id, "open", open);
    }

    private void handles(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "org.example.handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void aViewableFileIsOpenedInAViewer() throws Exception {
        String id = begun("report.pdf", "application/pdf");
        assertEquals("opened", finish(id, true).getJSONObject("data").getString("action"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString().startsWith("content://de.solrelix.gathraos.app.fileprovider/"));
        assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertArrayEquals("hello".getBytes("UTF-8"), Files.readAllBytes(new File(deliveries, id + "/report.pdf").toPath()));
    }

    @Test
    public void otherTypesOrOpenFalseAreShared() throws Exception {
        assertEquals("shared", finish(begun("a.zip", "application/zip"), true).getJSONObject("data").getString("action"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().endsWith("/a.zip"));
        assertEquals(stream, send.getClipData().getItemAt(0).getUri());

        assertEquals("shared", finish(begun("a.pdf", "application/pdf"), false).getJSONObject("data").getString("action"));
    }

    @Test
    public void withoutAViewerTheFileIsSharedAndWithoutAnyAppItIsRemoved() throws Exception {
        shadowOf(app).checkActivities(true);
        handles(Intent.ACTION_CHOOSER);
        assertEquals("shared", finish(begun("a.pdf", "application/pdf"), true).getJSONObject("data").getString("action"));

        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_CHOOSER), "org.example.handler");
        String id = begun("b.pdf", "application/pdf");
        assertEquals("no_app", error(finish(id, true)));
        assertFalse(new File(deliveries, id).exists());
    }

    @Test
    public void refusalsErrorsAndTransfersAbandonedOnDestroy() throws Exception {
        assertEquals("refused", error(call("begin", "fileName", "dir/App.APK")));
        assertEquals("refused", error(call("begin", "fileName", "x", "mimeType", "Application/Vnd.Android.Package-Archive; v=1")));

        for (int i = 0; i < 4; i++) call("begin", "fileName", "f" + i);
        assertEquals("busy", error(call("begin", "fileName", "f5")));
        page.app.destroy();
        assertEquals(0, deliveries.list().length);

        launch();
        String id = call("begin", "fileName", "a.txt").getJSONObject("data").getString("id");
        assertEquals("write_failed", error(call("append", "id", id, "data", "A")));
        assertFalse(new File(deliveries, id).exists());
        assertEquals("unknown", error(call("append", "id", id, "data", "AA==")));
        String done = begun("b.txt", "text/plain");
        finish(done, false);
        assertEquals("unknown", error(finish(done, false)));
    }

    @Test
    public void discardRemovesTheTransfer() throws Exception {
        String id = begun("a.txt", "text/plain");
        assertTrue(call("discard", "id", id).getBoolean("success"));
        assertFalse(new File(deliveries, id).exists());
    }

    @Test
    public void beginSweepsDeliveriesOlderThanAnHour() throws Exception {
        File old = new File(deliveries, "old");
        File recent = new File(deliveries, "recent");
        assertTrue(old.mkdirs() && recent.mkdirs());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000L));
        call("begin", "fileName", "a.txt");
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void namesAndTypesAreNormalised() {
        assertEquals("c.pdf", FileDeliveryPlugin.safeFileName("a\\b/../c.pdf"));
        assertEquals("hidden_x.txt", FileDeliveryPlugin.safeFileName("..hidden\u0001x.txt"));
        assertEquals("download", FileDeliveryPlugin.safeFileName("..."));
        assertEquals("download", FileDeliveryPlugin.safeFileName(null));
        String cut = FileDeliveryPlugin.safeFileName("n".repeat(130) + ".pdf");
        assertEquals(120, cut.length());
        assertTrue(cut.endsWith("n.pdf"));

        assertEquals("text/plain", FileDeliveryPlugin.normaliseMime("Text/Plain; charset=utf-8"));
        assertEquals("application/octet-stream", FileDeliveryPlugin.normaliseMime("text"));
        assertEquals("application/octet-stream", FileDeliveryPlugin.normaliseMime(null));
    }
}

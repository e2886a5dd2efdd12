/*
 * Drives the AppUpdate plugin through the page bridge against an UpdateServer that serves a
 * temporary folder. Before each test, a manifest naming the build's app-100001.apk with its own
 * hash is published. Each test then changes the manifest, the package manager shadow or
 * InstallerAnswer's static fields to steer the plugin into one outcome. The page's answers are
 * read through data or error, which also assert success or failure.
 */
package de.solrelix.gathraos.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import device.InstallerAnswer;
import device.Page;
import device.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {

    /**
     * The package under test. It is used in manifests, as a launch argument and in the expected
     * settings URI.
     */
    private static final String PACKAGE = "de.solrelix.gathraos.app";
    /**
     * The folder from the device.dir system property, which holds the built archives
     * app-100001.apk and other-100001.apk.
     */
    private static final File DEVICE = new File(System.getProperty("device.dir"));

    /**
     * Its root is the update server's document root, and JUnit deletes it after each test.
     */
    @Rule
    public final TemporaryFolder served = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void serve() throws Exception {
        server = new UpdateServer(served.getRoot());
        // publish(null) writes a manifest that checks out, so a test only has to change what it
        // needs.
        publish(null);
    }

    @After
    public void stop() {
        server.close();
        // InstallerAnswer's fields are static and outlive a test, so without this reset a forced
        // failure would leak into later tests.
        InstallerAnswer.status = PackageInstaller.STATUS_SUCCESS;
        InstallerAnswer.storageFull = false;
    }

    /** Serves the build's app-100001.apk with a manifest naming it; sha256 null = its own. */
    private void publish(String sha256) throws Exception {
        // The archive sits next to apps/app/apps.json, because the manifest's file name is
        // resolved against the manifest's own URL.
        File file = new File(served.getRoot(), "apps/app/app-100001.apk");
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING is needed because a test may publish again after the one done in serve.
        Files.copy(new File(DEVICE, "app-100001.apk").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        manifest(new JSONObject().put("package", PACKAGE).put("version_code", 100001).put("version_name", "0.10.1")
            .put("file", "app-100001.apk").put("sha256", sha256 != null ? sha256 : ApkVerifier.sha256(file))
            .put("size", file.length()).toString());
    }

    private void manifest(String json) throws Exception {
        Files.write(new File(served.getRoot(), "apps/app/apps.json").toPath(), json.getBytes("UTF-8"));
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Returns the error message. The AppUpdate plugin puts its outcome word there, such as
     * store_build, while FileDelivery's tests read the code.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void statusReportsTheInstallState() throws Exception {
        // Tests launched with PACKAGE expect installerOfRecord and silentPossible. The test
        // launched with null expects consent to be refused without a dialog.
        JSONObject status = data(Page.launch(PACKAGE).call("AppUpdate", "status", null));
        assertEquals("direct", status.getString("channel"));
        assertEquals(PACKAGE, status.getString("packageName"));
        // 100000 is the installed build's version code, one below the published 100001.
        assertEquals(100000, status.getInt("versionCode"));
        // The SDK level Robolectric runs these tests at.
        assertEquals(35, status.getInt("sdkInt"));
        assertTrue(status.getBoolean("configured"));
        assertTrue(status.getBoolean("installerOfRecord"));
        assertFalse(status.getBoolean("fromStore"));
        assertTrue(status.getBoolean("silentPossible"));
        assertFalse(status.getBoolean("silentConsent"));
        // Only the presence of these keys is checked, not their values.
        assertTrue(status.has("canRequestInstalls") && status.has("unmetered"));
    }

    @Test
    public void checkReportsANewerVersion() throws Exception {
        JSONObject check = data(Page.launch(null).call("AppUpdate", "check", null));
        assertTrue(check.getBoolean("available"));
        assertEquals(100001, check.getInt("versionCode"));
        assertEquals("0.10.1", check.getString("versionName"));
    }

    @Test
    public void checkIgnoresOtherPackagesAndUnreadableManifestsAndRefusesStoreBuilds() throws Exception {
        Page page = Page.launch(null);
        // The manifest names another package, with the hash of the other archive. The check must
        // then report nothing available rather than an error.
        manifest(new JSONObject().put("package", "org.example.other").put("version_code", 100001)
            .put("file", "app-100001.apk").put("sha256", ApkVerifier.sha256(new File(DEVICE, "other-100001.apk"))).toString());
        assertFalse(data(page.call("AppUpdate", "check", null)).getBoolean("available"));
        // An unparsable manifest also gives not available, not a rejection.
        manifest("not a manifest");
        assertFalse(data(page.call("AppUpdate", "check", null)).getBoolean("available"));

        // Recording the Play Store as installer and initiator makes check reject outright.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(PACKAGE, "com.android.vending", "com.android.vending");
        assertEquals("store_build", error(page.call("AppUpdate", "check", null)));
    }

    @Test
    public void downloadFetchesAndVerifiesTheApkWithProgress() throws Exception {
        Page page = Page.launch(null);
        JSONObject download = data(page.call("AppUpdate", "download", null));
        assertEquals("ok", download.getString("verdict"));
        assertTrue(new File(app.getCacheDir(), "updates/app-100001.apk").isFile());
        // The last message is the answer to download, so the one before it is the final progress
        // event, which must read 100 percent.
        JSONObject progress = page.messages.get(page.messages.size() - 2);
        assertEquals("downloadProgress", progress.getString("eventName"));
        assertEquals(100, progress.getJSONObject("data").getInt("percent"));
    }

    @Test
    public void downloadWithAWrongHashDeletesTheFile() throws Exception {
        // The hash is well-formed 64-character hex, so the manifest still parses and the mismatch
        // is caught only after the download.
        publish("00000000000000000000000000000000000000000000000000000000000000ff");
        JSONObject download = data(Page.launch(null).call("AppUpdate", "download", null));
        assertEquals("hash_mismatch", download.getString("verdict"));
        // A mismatch leaves no archive behind in the cache.
        assertFalse(new File(app.getCacheDir(), "updates/app-100001.apk").exists());
    }

    @Test
    public void installCommitsTheDownloadedApk() throws Exception {
        Page page = Page.launch(null);
        data(page.call("AppUpdate", "download", null));
        assertEquals("success", data(page.call("AppUpdate", "install", null)).getString("status"));

        InstallerAnswer.status = PackageInstaller.STATUS_FAILURE_CONFLICT;
        // A conflict from the installer is resolved with status conflict, not rejected.
        assertEquals("conflict", data(page.call("AppUpdate", "install", null)).getString("status"));

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The session count is taken before the forced storage failure. It must be the same
        // afterwards, so a failed install leaves no session behind.
        int sessions = installer.getAllSessions().size();
        InstallerAnswer.storageFull = true;
        assertEquals("install_failed", error(page.call("AppUpdate", "install", null)));
        assertEquals(sessions, installer.getAllSessions().size());
    }

    @Test
    public void installAwaitingTheUserStartsTheSystemConfirmScreenOrRejects() throws Exception {
        Page page = Page.launch(null);
        data(page.call("AppUpdate", "download", null));
        InstallerAnswer.status = PackageInstaller.STATUS_PENDING_USER_ACTION;
        // With no system activity to confirm, a pending user action is rejected.
        assertEquals("pending_user_action", error(page.call("AppUpdate", "install", null)));

        // Registers a system-flagged installer activity that answers ACTION_CONFIRM_INSTALL, so
        // the same pending answer now leads to the confirm screen.
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = installer.activityInfo.name = "com.android.packageinstaller";
        installer.activityInfo.applicationInfo = new ApplicationInfo();
        installer.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager())
            .addResolveInfoForIntent(new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL), installer);
        page.post("AppUpdate", "install", null);
        Intent started = null;
        // Polls up to 1000 times at 10 ms, about 10 seconds, and idles the page each time until an
        // activity start shows up. If none appears, started stays null and the next line fails
        // with a NullPointerException.
        for (int i = 0; i < 1000 && started == null; i++) {
            Thread.sleep(10);
            page.idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, started.getAction());
    }

    @Test
    public void silentConsentIsAskedStoredAndRevoked() throws Exception {
        Page page = Page.launch(PACKAGE);
        // While the dialog is open no answer has come, so call gives null; the answer follows a
        // tap.
        assertNull(page.call("AppUpdate", "requestSilentConsent", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_update_silent_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.app_update_silent_message), shadowOf(dialog).getMessage().toString());
        page.tap(app.getString(R.string.app_update_silent_deny));
        assertFalse(data(page.call("AppUpdate", "status", null)).getBoolean("silentConsent"));

        assertNull(page.call("AppUpdate", "requestSilentConsent", null));
        page.tap(app.getString(R.string.app_update_silent_allow));
        // After allow, the last message is the delayed answer to the request.
        assertTrue(data(page.messages.get(page.messages.size() - 1)).getBoolean("granted"));
        assertTrue(data(page.call("AppUpdate", "status", null)).getBoolean("silentConsent"));

        assertFalse(data(page.call("AppUpdate", "revokeSilentConsent", null)).getBoolean("granted"));
        assertFalse(data(page.call("AppUpdate", "status", null)).getBoolean("silentConsent"));
    }

    @Test
    public void silentConsentIsNotAskedWhereSilentInstallIsImpossible() throws Exception {
        // Launched with null, silent install is impossible, so the answer comes at once and no
        // dialog is shown.
        assertFalse(data(Page.launch(null).call("AppUpdate", "requestSilentConsent", null)).getBoolean("granted"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openInstallSettingsOpensThisAppsUnknownSourcesSetting() throws Exception {
        data(Page.launch(null).call("AppUpdate", "openInstallSettings", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:" + PACKAGE, started.getDataString());
    }

    @Test
    public void loadSweepsCachedApksThatAreNotNewer() throws Exception {
        // Puts an archive at the installed version 100000 and one at 100001 in the cache. Launch
        // must delete only the one that is not newer.
        File updates = new File(app.getCacheDir(), "updates");
        assertTrue(updates.mkdirs());
        File old = new File(updates, "app-100000.apk");
        File newer = new File(updates, "app-100001.apk");
        assertTrue(old.createNewFile() && newer.createNewFile());
        Page.launch(null);
        assertFalse(old.exists());
        assertTrue(newer.exists());
    }
}

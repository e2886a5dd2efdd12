/*
 * Exposes a Capacitor plugin that lets the web layer check a remote JSON manifest, download the
 * APK it names into the cache, verify it, and install it through a PackageInstaller session. Each
 * of check, download and install refetches and reparses the manifest on its own background thread,
 * but install only succeeds once download has left a file that verifies, named after the
 * manifest's version code. Install results arrive asynchronously: commitSession stores the call in
 * pendingInstall, and the receiver registered in load resolves or rejects it when the session
 * status is broadcast. Silent installs also need a stored consent flag, API 31 or later, and this
 * app being its own installer of record.
 */
package de.solrelix.gathraos.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * Private preferences file whose only key here is the silent-install consent flag.
     */
    private static final String PREFS = "gathra_app_update";
    private static final String KEY_SILENT_CONSENT = "silent_consent";
    private static final String UPDATE_DIR = "updates";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * Hard ceiling of 209,715,200 bytes on a downloaded APK, also used as the expected size when
     * the manifest gives none.
     */
    private static final int MAX_APK_BYTES = 200 * 1024 * 1024;

    /**
     * Created in load and unregistered in handleOnDestroy.
     */
    private BroadcastReceiver installReceiver;
    /**
     * Holds the one install call awaiting a status broadcast; each commitSession overwrites it,
     * and the receiver clears it once it resolves or rejects that call.
     */
    private PluginCall pendingInstall;

    @Override
    public void load() {
        // Sweeping runs at plugin start so APKs for versions that are already installed are
        // removed before any new request.
        sweepUpdates();
        registerInstallReceiver();
    }

    @Override
    protected void handleOnDestroy() {
        // Any failure while unregistering is ignored; the field is cleared either way, so a second
        // destroy does nothing.
        if (installReceiver != null) {
            try {
                getContext().unregisterReceiver(installReceiver);
            } catch (Exception ignored) {
            }
            installReceiver = null;
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Reports the updater's environment without any network access; the flags come from the
        // helpers further down.
        JSObject out = new JSObject();
        out.put("apiLevel", 1);
        out.put("channel", BuildConfig.UPDATE_CHANNEL);
        out.put("packageName", getContext().getPackageName());
        out.put("versionCode", ApkVerifier.installedVersionCode(getContext()));
        out.put("sdkInt", Build.VERSION.SDK_INT);
        out.put("configured", !BuildConfig.UPDATE_MANIFEST_URL.isEmpty());
        out.put("debugBuild", BuildConfig.DEBUG);
        out.put("installerOfRecord", isInstallerOfRecord());
        out.put("fromStore", installedFromStore());
        out.put("canRequestInstalls", canRequestInstalls());
        out.put("silentConsent", hasSilentConsent());
        out.put("silentPossible", silentPossible());
        out.put("unmetered", isUnmetered());
        call.resolve(out);
    }

    @PluginMethod
    public void check(PluginCall call) {
        // usable has already rejected the call when it returns false, so returning is enough here.
        if (!usable(call)) return;
        new Thread(() -> {
            String body = fetch(BuildConfig.UPDATE_MANIFEST_URL, UpdateManifest.MAX_BYTES);
            UpdateManifest m = UpdateManifest.parse(body, BuildConfig.UPDATE_MANIFEST_URL);
            JSObject out = new JSObject();
            // A missing or unparseable manifest, or one for another package, is reported as no
            // update rather than as an error.
            if (m == null || !m.packageName.equals(getContext().getPackageName())) {
                out.put("available", false);
                call.resolve(out);
                return;
            }
            // Example: manifest 100001 against installed 100000 gives true; equal codes give
            // false, though the other fields are still returned.
            out.put("available", m.versionCode > ApkVerifier.installedVersionCode(getContext()));
            out.put("versionCode", m.versionCode);
            out.put("versionName", m.versionName);
            out.put("size", m.size);
            out.put("minSdk", m.minSdk);
            out.put("rollout", m.rollout);
            call.resolve(out);
        }).start();
    }

    @PluginMethod
    public void download(PluginCall call) {
        if (!usable(call)) return;
        new Thread(() -> {
            String body = fetch(BuildConfig.UPDATE_MANIFEST_URL, UpdateManifest.MAX_BYTES);
            UpdateManifest m = UpdateManifest.parse(body, BuildConfig.UPDATE_MANIFEST_URL);
            if (m == null) {
                call.reject("manifest_unreadable");
                return;
            }
            // Cached file name is keyed by version code, the same pattern install rebuilds and
            // sweepUpdates parses back.
            File apk = new File(updateDir(), "app-" + m.versionCode + ".apk");
            // An existing file is reused only if it verifies against the manifest hash; otherwise
            // it is deleted and fetched again.
            if (!apk.isFile() || ApkVerifier.verify(getContext(), apk, m.sha256) != ApkVerifier.Verdict.OK) {
                deleteQuietly(apk);
                if (!downloadTo(m, apk)) {
                    deleteQuietly(apk);
                    call.reject("download_failed");
                    return;
                }
            }
            // The fresh file is verified again; a non-OK verdict still resolves with its lowercase
            // name, and the bad file is deleted.
            ApkVerifier.Verdict v = ApkVerifier.verify(getContext(), apk, m.sha256);
            JSObject out = new JSObject();
            out.put("verdict", v.name().toLowerCase());
            out.put("versionCode", m.versionCode);
            if (v != ApkVerifier.Verdict.OK) deleteQuietly(apk);
            call.resolve(out);
        }).start();
    }

    @PluginMethod
    public void install(PluginCall call) {
        if (!usable(call)) return;
        // Boolean.TRUE.equals treats a null result as false.
        boolean silent = Boolean.TRUE.equals(call.getBoolean("silent", false));
        new Thread(() -> {
            String body = fetch(BuildConfig.UPDATE_MANIFEST_URL, UpdateManifest.MAX_BYTES);
            UpdateManifest m = UpdateManifest.parse(body, BuildConfig.UPDATE_MANIFEST_URL);
            if (m == null) {
                call.reject("manifest_unreadable");
                return;
            }
            File apk = new File(updateDir(), "app-" + m.versionCode + ".apk");
            // Install never downloads; without a verifying file from an earlier download it
            // rejects with verify_failed_ plus the lowercase verdict.
            ApkVerifier.Verdict v = ApkVerifier.verify(getContext(), apk, m.sha256);
            if (v != ApkVerifier.Verdict.OK) {
                deleteQuietly(apk);
                call.reject("verify_failed_" + v.name().toLowerCase());
                return;
            }
            // A silent request falls back to a user-confirmed install when consent or capability
            // is missing, without any error.
            boolean silentInstall = silent && hasSilentConsent() && silentPossible();
            try {
                // On success the call is settled later by the install receiver; only failures
                // thrown while building or committing the session reject here.
                commitSession(apk, silentInstall, call);
            } catch (Exception e) {
                call.reject("install_failed");
            }
        }).start();
    }

    @PluginMethod
    public void requestSilentConsent(PluginCall call) {
        Activity activity = getActivity();
        // Without an activity or the capability for silent installs, no dialog is shown and the
        // call resolves with granted false.
        if (activity == null || !silentPossible()) {
            call.resolve(new JSObject().put("granted", false));
            return;
        }
        // The dialog is built on the UI thread; allow, deny and cancel each resolve the call, and
        // only allow stores consent.
        activity.runOnUiThread(() ->
            new AlertDialog.Builder(activity)
                .setTitle(R.string.app_update_silent_title)
                .setMessage(R.string.app_update_silent_message)
                .setPositiveButton(R.string.app_update_silent_allow, (d, w) -> {
                    // apply writes to disk in the background, but the new value is visible to
                    // hasSilentConsent at once.
                    prefs().edit().putBoolean(KEY_SILENT_CONSENT, true).apply();
                    call.resolve(new JSObject().put("granted", true));
                })
                .setNegativeButton(R.string.app_update_silent_deny, (d, w) ->
                    call.resolve(new JSObject().put("granted", false)))
                .setOnCancelListener(d -> call.resolve(new JSObject().put("granted", false)))
                .show()
        );
    }

    @PluginMethod
    public void revokeSilentConsent(PluginCall call) {
        // Storing false reads the same in hasSilentConsent as a missing key.
        prefs().edit().putBoolean(KEY_SILENT_CONSENT, false).apply();
        call.resolve(new JSObject().put("granted", false));
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            // Opens this app's unknown-sources settings page; NEW_TASK lets startActivity work
            // from a non-activity context, and if nothing handles the intent the exception rejects
            // the call.
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("settings_unavailable");
        }
    }

    /**
     * Gate for check, download and install: rejects with not_configured when no manifest URL is
     * built in, or store_build when a known store installed the app.
     */
    private boolean usable(PluginCall call) {
        if (BuildConfig.UPDATE_MANIFEST_URL.isEmpty()) {
            call.reject("not_configured");
            return false;
        }
        if (installedFromStore()) {
            call.reject("store_build");
            return false;
        }
        return true;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean hasSilentConsent() {
        return prefs().getBoolean(KEY_SILENT_CONSENT, false);
    }

    /**
     * Skipping the user prompt relies on setRequireUserAction from API 31 and on this app being
     * the installer of record.
     */
    private boolean silentPossible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isInstallerOfRecord();
    }

    /**
     * A null installer gives false, since equals(null) is false.
     */
    private boolean isInstallerOfRecord() {
        return getContext().getPackageName().equals(installerPackage());
    }

    /**
     * An unknown installer, such as a sideload with no recorded source, counts as not from a
     * store; otherwise the installer is compared with a fixed set of store package names.
     */
    private boolean installedFromStore() {
        String installer = installerPackage();
        if (installer == null) return false;
        return installer.equals("com.android.vending")
            || installer.equals("com.amazon.venezia")
            || installer.equals("com.huawei.appmarket")
            || installer.equals("com.sec.android.app.samsungapps");
    }

    private String installerPackage() {
        try {
            // API 30 and later use the install source info; older releases use the deprecated
            // call. Any exception, such as the package not being found, yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return getContext().getPackageManager()
                    .getInstallSourceInfo(getContext().getPackageName())
                    .getInstallingPackageName();
            }
            //noinspection deprecation
            return getContext().getPackageManager()
                .getInstallerPackageName(getContext().getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    private boolean canRequestInstalls() {
        try {
            // Before API 26 there is no per-app install permission to check, so true.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isUnmetered() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager or any exception is treated as metered.
            return cm != null && !cm.isActiveNetworkMetered();
        } catch (Exception e) {
            return false;
        }
    }

    private File updateDir() {
        File dir = new File(getContext().getCacheDir(), UPDATE_DIR);
        // Ensures the folder exists before callers create files in it.
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    // Removes cached APKs whose version is not newer than the installed one.
    private void sweepUpdates() {
        try {
            File[] files = new File(getContext().getCacheDir(), UPDATE_DIR).listFiles();
            // listFiles returns null when the folder was never created, leaving nothing to sweep.
            if (files == null) return;
            long installed = ApkVerifier.installedVersionCode(getContext());
            for (File f : files) {
                // Example: with 100000 installed, app-100000.apk is removed and app-100001.apk
                // kept; names that don't parse become 0 and are swept like old versions.
                if (parseVersionCode(f.getName()) <= installed) deleteQuietly(f);
            }
        } catch (Exception ignored) {
        }
    }

    private static long parseVersionCode(String filename) {
        try {
            // Strips the prefix and suffix, so "app-100001.apk" becomes 100001; any name that
            // doesn't parse to a number gives 0.
            return Long.parseLong(filename.replace("app-", "").replace(".apk", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    private static void deleteQuietly(File f) {
        try {
            if (f != null && f.exists()) f.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the body as UTF-8 text, or null for a non-https URL, any non-200 status (redirects
     * included, since they are not followed), an oversized body, or any exception; callers pass
     * that null to UpdateManifest.parse.
     */
    private String fetch(String url, int maxBytes) {
        HttpURLConnection conn = null;
        try {
            // https only.
            if (!url.startsWith("https://")) return null;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "AppUpdater");
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The limit is checked before buffering, so an oversized body is never held
                    // whole. Callers pass UpdateManifest.MAX_BYTES.
                    if (total > maxBytes) return null;
                    bytes.write(buf, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private boolean downloadTo(UpdateManifest m, File dest) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(m.downloadUrl).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "AppUpdater");
            if (conn.getResponseCode() != 200) return false;

            // Example: size 0 falls back to the 209,715,200-byte cap; a declared size above the
            // cap fails before any body is read.
            long expected = m.size > 0 ? m.size : MAX_APK_BYTES;
            if (expected > MAX_APK_BYTES) return false;

            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[65536];
                long total = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Returning false leaves a partial file behind; download deletes it.
                    if (total > expected) return false;
                    out.write(buf, 0, n);
                    // An event fires only when the whole percent changes, so at most 101 events.
                    // Example: expected 50,000,000 and total 25,000,000 give 50; with an unknown
                    // size the cap is the divisor, so progress reads low.
                    int percent = expected > 0 ? (int) ((total * 100) / expected) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        JSObject ev = new JSObject();
                        ev.put("percent", Math.min(100, percent));
                        notifyListeners("downloadProgress", ev);
                    }
                }
            }
            // With a declared size the file must match it exactly, so a short body fails; with
            // none, any length within the cap passes.
            return m.size <= 0 || dest.length() == m.size;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void commitSession(File apk, boolean silent, PluginCall call) throws Exception {
        PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Binding the session to this package makes the system refuse an APK for any other
        // package.
        params.setAppPackageName(getContext().getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_OTHER);
            if (silent) {
                // Only asked for on a silent request; otherwise the system prompts the user before
                // installing.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
        }
        // The session id doubles as the PendingIntent request code, so each session gets its own
        // PendingIntent.
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try (InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite("app", 0, apk.length())) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            session.fsync(out);
            // The write stream must be closed before the session is committed.
            out.close();
            in.close();

            // Stored before commit so the status broadcast, which can arrive quickly, finds the
            // call.
            pendingInstall = call;
            Intent intent = new Intent(getContext(), InstallStatusReceiver.class)
                .setPackage(getContext().getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // API 31 and later need an explicit mutability flag, and the installer must be able to
            // add its status extras to this intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            // Status goes to InstallStatusReceiver; this plugin's own receiver listens for its
            // ACTION_RESULT broadcast.
            PendingIntent sender = PendingIntent.getBroadcast(getContext(), id, intent, flags);
            session.commit(sender.getIntentSender());
        } catch (Exception e) {
            // A session that was not committed is abandoned, so it doesn't count against the
            // system's per-app session limit.
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    private void registerInstallReceiver() {
        installReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status is treated as a failure.
                int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE
                );
                PluginCall call = pendingInstall;
                // A confirmation request without a pending call is ignored.
                if (call == null && status == PackageInstaller.STATUS_PENDING_USER_ACTION) return;

                // The system hands over a confirmation intent; the call stays pending so the final
                // status broadcast can settle it later.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    Activity activity = getActivity();
                    // Only start the confirmation UI when it resolves to a system app.
                    if (confirm != null && activity != null && isSystemInstallerIntent(confirm)) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(confirm);
                    } else if (call != null) {
                        pendingInstall = null;
                        call.reject("pending_user_action");
                    }
                    return;
                }

                // Final statuses without a pending call are dropped.
                if (call == null) return;
                pendingInstall = null;
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    call.resolve(new JSObject().put("status", "success"));
                    return;
                }
                // Failures resolve rather than reject, carrying a status name, such as "storage"
                // for STATUS_FAILURE_STORAGE.
                JSObject out = new JSObject();
                out.put("status", statusName(status));
                call.resolve(out);
            }
        };
        IntentFilter filter = new IntentFilter(InstallStatusReceiver.ACTION_RESULT);
        // RECEIVER_NOT_EXPORTED means other apps can't deliver this action to the receiver.
        ContextCompat.registerReceiver(
            getContext(),
            installReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    /**
     * Codes not listed, including plain STATUS_FAILURE, map to "failed".
     */
    private static String statusName(int status) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "aborted";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "blocked";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "conflict";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "incompatible";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "invalid";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "storage";
            default: return "failed";
        }
    }

    private boolean isSystemInstallerIntent(Intent intent) {
        Context ctx = getContext();
        if (ctx == null) return false;
        // Asks which activity would handle the intent; only a resolved activity whose app has
        // FLAG_SYSTEM returns true, so an unresolvable intent returns false.
        ResolveInfo info = ctx.getPackageManager().resolveActivity(intent, 0);
        return info != null
            && info.activityInfo != null
            && info.activityInfo.applicationInfo != null
            && (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}

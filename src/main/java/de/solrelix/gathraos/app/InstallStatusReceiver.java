/*
 * Each package installer result intent is relayed as exactly one new broadcast, and setPackage
 * limits that broadcast to receivers inside this app. The receiver keeps no state between calls.
 */
package de.solrelix.gathraos.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Result sink for {@link android.content.pm.PackageInstaller} commits. Copies
 * the status, session id, message and, when user action is pending, the
 * confirm intent into an app-scoped {@link #ACTION_RESULT} broadcast.
 */
public class InstallStatusReceiver extends BroadcastReceiver {

    static final String ACTION_RESULT = "de.solrelix.gathraos.app.INSTALL_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // A result that lacks a status extra is reported as STATUS_FAILURE. A missing session id
        // becomes -1.
        final int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        );
        final Intent forwarded = new Intent(ACTION_RESULT);
        forwarded.setPackage(context.getPackageName());
        forwarded.putExtra(PackageInstaller.EXTRA_STATUS, status);
        forwarded.putExtra(
            PackageInstaller.EXTRA_SESSION_ID,
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        );
        forwarded.putExtra(
            PackageInstaller.EXTRA_STATUS_MESSAGE,
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        );
        // The nested confirm intent is copied only for STATUS_PENDING_USER_ACTION. Every other
        // status is forwarded without one.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            forwarded.putExtra(
                Intent.EXTRA_INTENT,
                (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)
            );
        }
        context.sendBroadcast(forwarded);
    }
}

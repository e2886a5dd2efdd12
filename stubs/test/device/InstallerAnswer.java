// Stand-in for the system installer's answer to a committed session, which Robolectric sends with
// no extras: it answers as Android does, with EXTRA_SESSION_ID and EXTRA_STATUS, and with the
// system's confirm intent when the status asks for user action; and full storage when a test asks.
package device;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class InstallerAnswer extends ShadowPackageInstaller.ShadowSession {

    /** The status that the installer answers with: success, unless a test sets another (and resets it). */
    public static int status = PackageInstaller.STATUS_SUCCESS;
    /** Set by a test (and reset) to have the device's storage full when a session is written. */
    public static boolean storageFull;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        if (storageFull) throw new IOException("No space left on device");
        return super.openWrite(name, offsetBytes, lengthBytes);
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        // The answer carries the set status whatever was written to the session, and it is sent
        // from within commit, unlike Android, which checks the package and answers only after
        // commit returns.
        Intent answer = new Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            answer.putExtra(Intent.EXTRA_INTENT, new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId));
        }
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, answer, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}

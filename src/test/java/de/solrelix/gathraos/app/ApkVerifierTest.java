/*
 * Checks each verdict ApkVerifier.verify gives. It uses the build's update archive, another
 * package's archive, a text file, a missing file, and an installed package whose signer and
 * version code are changed through Robolectric's package manager.
 */
package de.solrelix.gathraos.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.solrelix.gathraos.app.ApkVerifier.Verdict;
import device.Page;
import device.SignedArchives;

@RunWith(RobolectricTestRunner.class)
public class ApkVerifierTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Copies a named archive from the folder in the device.dir system property into the cache
     * directory. Files.copy throws if the target already exists, so each name can be copied only
     * once per test.
     */
    private File apk(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.copy(new File(System.getProperty("device.dir"), name).toPath(), file.toPath());
        return file;
    }

    private Verdict verify(File file) {
        return ApkVerifier.verify(app, file, ApkVerifier.sha256(file));
    }

    @Test
    public void verdicts() throws Exception {
        Page.launch(null);
        File update = apk("app-100001.apk");
        // An expected hash in upper case with a trailing newline must still give OK.
        assertEquals(Verdict.OK, ApkVerifier.verify(app, update, ApkVerifier.sha256(update).toUpperCase() + "\n"));
        // A null expected hash counts as a mismatch, not as a hash to skip.
        assertEquals(Verdict.HASH_MISMATCH, ApkVerifier.verify(app, update, null));
        assertEquals(Verdict.FOREIGN_PACKAGE, verify(apk("other-100001.apk")));
        File text = new File(app.getCacheDir(), "app-100002.apk");
        Files.write(text.toPath(), "not an archive".getBytes("UTF-8"));
        assertEquals(Verdict.UNREADABLE, verify(text));
        // A file that does not exist gives UNREADABLE, not an exception.
        assertEquals(Verdict.UNREADABLE, verify(new File(app.getCacheDir(), "missing.apk")));

        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Signing the installed package with the server certificate makes the untouched update
        // archive foreign.
        installed.signingInfo = SignedArchives.signingInfo(Page.certificate("server.p12", "server"));
        assertEquals(Verdict.FOREIGN_CERTIFICATE, verify(update));
        // The installed version becomes equal to the archive's 100001. The verdict turns to
        // NOT_NEWER even though the signer is still foreign, so the version check wins over the
        // certificate check.
        installed.setLongVersionCode(100001);
        assertEquals(Verdict.NOT_NEWER, verify(update));
    }
}

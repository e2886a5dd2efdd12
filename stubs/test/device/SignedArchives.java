// Stand-in for the device's reading of an APK's signers, which Robolectric lacks: the archive is
// parsed as Robolectric does with flags 0, and the signer certificates of its v1 (JAR) signature
// are added as its SigningInfo.
package device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedArchives extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // The archive is parsed with flags 0, so nothing that other flags ask for is filled in,
        // unlike Android, which honours every flag given.
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        // Only the v1 (JAR) signature is read, where Android checks the APK Signature Scheme v2
        // and v3 first, so an archive signed only with those has no signers here.
        info.signingInfo = signingInfo(v1Signers(path));
        return info;
    }

    /** A SigningInfo holding the given signers. */
    public static SigningInfo signingInfo(Signature... signers) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    /** The certificates that sign every entry of the archive; none when it is not signed. */
    private static Signature[] v1Signers(String path) {
        Set<Certificate> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // A JAR entry's certificates are known only once it has been read to its end.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) > 0) { }
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) return new Signature[0];
                for (Certificate certificate : certificates) signers.add(certificate);
            }
            Signature[] out = new Signature[signers.size()];
            int i = 0;
            for (Certificate certificate : signers) out[i++] = new Signature(certificate.getEncoded());
            return out;
        } catch (Exception e) {
            return new Signature[0];
        }
    }
}

package de.solrelix.gathraos.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Verifies a downloaded update APK: the file's SHA-256 must match the expected hash, and the
 * archive must carry the running app's package name, a strictly newer version code and a
 * signing certificate shared with the installed app.
 */
final class ApkVerifier {

    /** Outcome of {@link #verify}; the caller decides how to surface each. */
    enum Verdict { OK, FOREIGN_PACKAGE, FOREIGN_CERTIFICATE, NOT_NEWER, HASH_MISMATCH, UNREADABLE }

    /**
     * Static helpers only, so no instances.
     */
    private ApkVerifier() { }

    /**
     * @param apk            the downloaded APK file
     * @param expectedSha256 lower- or upper-case hex
     */
    static Verdict verify(Context context, File apk, String expectedSha256) {
        // A missing, non-regular or empty file is rejected before any hashing.
        if (apk == null || !apk.isFile() || apk.length() <= 0) return Verdict.UNREADABLE;

        // 1. File hash. A null expectedSha256 counts as a mismatch.
        String actual = sha256(apk);
        // The check ignores case and trims whitespace, so "AB12…" with a trailing newline matches
        // the computed "ab12…".
        if (actual == null || expectedSha256 == null
                || !actual.equalsIgnoreCase(expectedSha256.trim())) {
            return Verdict.HASH_MISMATCH;
        }

        // The archive is parsed only after its bytes matched the expected hash.
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = archiveInfo(pm, apk.getAbsolutePath());
        if (archive == null) return Verdict.UNREADABLE;

        // 2. Same application as the one running.
        String packageName = context.getPackageName();
        if (!packageName.equals(archive.packageName)) return Verdict.FOREIGN_PACKAGE;

        // 3. Strictly newer than what is installed.
        long installed = installedVersionCode(context);
        // If the installed version code could not be read it is 0, so any archive with a positive
        // code passes this check.
        if (versionCodeOf(archive) <= installed) return Verdict.NOT_NEWER;

        // 4. Same signer.
        return sameSigner(context, archive) ? Verdict.OK : Verdict.FOREIGN_CERTIFICATE;
    }

    /** The version code the running app is installed under, or 0 if it cannot be determined. */
    static long installedVersionCode(Context context) {
        try {
            return versionCodeOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0));
        } catch (Exception e) {
            return 0L;
        }
    }

    private static long versionCodeOf(PackageInfo info) {
        // On API 28 and up the long code also carries versionCodeMajor in its high 32 bits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        //noinspection deprecation
        return info.versionCode;
    }

    private static PackageInfo archiveInfo(PackageManager pm, String path) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
            }
            //noinspection deprecation
            return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            // Any parse failure is reported by the caller as UNREADABLE.
            return null;
        }
    }

    private static boolean sameSigner(Context context, PackageInfo archive) {
        try {
            List<String> installedDigests = digests(installedSignatures(context));
            List<String> archiveDigests = digests(archiveSignatures(archive));
            // An empty set on either side never counts as a match, so missing signer data yields
            // FOREIGN_CERTIFICATE.
            if (installedDigests.isEmpty() || archiveDigests.isEmpty()) return false;
            // Any shared certificate counts.
            for (String digest : archiveDigests) {
                if (installedDigests.contains(digest)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static Signature[] installedSignatures(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            return allSignatures(info.signingInfo);
        }
        //noinspection deprecation
        return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    }

    private static Signature[] archiveSignatures(PackageInfo archive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (archive.signingInfo == null) return new Signature[0];
            // The archive's current signers, compared against the installed app's full history.
            return archive.signingInfo.getApkContentsSigners();
        }
        //noinspection deprecation
        return archive.signatures;
    }

    /** Full signer set on API >= 28, including the rotation history when there is one. */
    private static Signature[] allSignatures(SigningInfo info) {
        if (info == null) return new Signature[0];
        // With several signers there is no rotation history, so only the current signers are
        // compared.
        if (info.hasMultipleSigners()) {
            return info.getApkContentsSigners();
        }
        Signature[] history = info.getSigningCertificateHistory();
        if (history != null && history.length > 0) return history;
        return info.getApkContentsSigners();
    }

    private static List<String> digests(Signature[] signatures) throws Exception {
        List<String> out = new ArrayList<>();
        if (signatures == null) return out;
        // One digest instance is reused; digest() resets it after each signature, so every entry
        // is hashed on its own.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature s : signatures) {
            if (s == null) continue;
            out.add(hex(digest.digest(s.toByteArray())));
        }
        return out;
    }

    /** Streamed SHA-256 of a file, lower-case hex; null when it cannot be read. */
    static String sha256(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int read;
            // read() returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, masked because b is sign-extended: (byte) 0xF0 >> 4 is -1, and &
            // 0xF turns it into 15, giving "f0". forDigit yields lower-case letters.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}

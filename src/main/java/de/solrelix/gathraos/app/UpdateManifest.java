/*
 * Turns remote manifest text into an immutable value object, or null when any required check
 * fails. parse caps the text length and requires a package name, a positive version code, a
 * FILE_PATTERN file name and a 64-digit hex SHA-256. It then derives the download URL through
 * downloadUrlFor. Optional fields such as rollout, size and min_sdk are clamped instead of
 * rejected.
 */
package de.solrelix.gathraos.app;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Validates an update manifest. The manifest is remote, so the file name is
 * treated as data, not a path: only the {@code app-<number>.apk} name is accepted.
 */
final class UpdateManifest {

    /**
     * The cap is compared with the string's character count, not its encoded byte length.
     */
    static final int MAX_BYTES = 16 * 1024;

    /**
     * For example, "app-42.apk" matches, while "../app-1.apk" and "app-.apk" do not.
     */
    static final Pattern FILE_PATTERN = Pattern.compile("^app-\\d{1,9}\\.apk$");

    final String packageName;
    final String versionName;
    final long versionCode;
    final String sha256;
    final String downloadUrl;
    final long size;
    final int minSdk;
    final int rollout;

    private UpdateManifest(
        String packageName,
        String versionName,
        long versionCode,
        String sha256,
        String downloadUrl,
        long size,
        int minSdk,
        int rollout
    ) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.sha256 = sha256;
        this.downloadUrl = downloadUrl;
        this.size = size;
        this.minSdk = minSdk;
        this.rollout = rollout;
    }

    /** @return the validated manifest, or null. Any malformed security field rejects all. */
    static UpdateManifest parse(String raw, String manifestUrl) {
        if (raw == null || raw.length() > MAX_BYTES) return null;
        try {
            final JSONObject json = new JSONObject(raw);
            final String packageName = json.optString("package", "").trim();
            final String fileName = json.optString("file", "").trim();
            // The digest is lowercased so that uppercase hex still passes the lowercase-only
            // 64-character check.
            final String sha256 = json.optString("sha256", "").trim().toLowerCase();
            final long versionCode = json.optLong("version_code", 0L);
            if (packageName.isEmpty() || versionCode <= 0L) return null;
            if (!FILE_PATTERN.matcher(fileName).matches()) return null;
            if (!sha256.matches("^[0-9a-f]{64}$")) return null;
            final String downloadUrl = downloadUrlFor(manifestUrl, fileName);
            if (downloadUrl == null) return null;

            // Rollout is clamped to 1..100 and is 100 when absent. For example, 0 becomes 1 and
            // 250 becomes 100.
            final int rollout = Math.max(
                1,
                Math.min(100, json.has("rollout") ? json.optInt("rollout", 100) : 100)
            );
            // Negative size or min_sdk values are raised to 0.
            return new UpdateManifest(
                packageName,
                json.optString("version_name", "").trim(),
                versionCode,
                sha256,
                downloadUrl,
                Math.max(0L, json.optLong("size", 0L)),
                Math.max(0, json.optInt("min_sdk", 0)),
                rollout
            );
        } catch (Exception e) {
            // Any exception, such as malformed JSON, yields null instead of propagating.
            return null;
        }
    }

    /** Derives the artefact URL beside its https manifest; null for anything else. */
    static String downloadUrlFor(String manifestUrl, String fileName) {
        if (manifestUrl == null || fileName == null || !FILE_PATTERN.matcher(fileName).matches()) return null;
        if (!manifestUrl.startsWith("https://")) return null;
        // A query or fragment is refused so that neither can carry over into, or be cut off from,
        // the derived URL.
        if (manifestUrl.indexOf('?') >= 0 || manifestUrl.indexOf('#') >= 0) return null;
        final int slash = manifestUrl.lastIndexOf('/');
        // The last slash must lie after the scheme, so a bare https host with no path (last slash
        // at index 7) is refused. A manifest URL ending in /u/m.json yields one ending in
        // /u/app-7.apk.
        if (slash < "https://".length()) return null;
        return manifestUrl.substring(0, slash) + "/" + fileName;
    }
}

package de.solrelix.gathraos.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Receives files that the WebView streams over in base64 chunks, stores them
 * in a private cache directory and offers them to the user through the
 * Android viewer or share sheet.
 *
 * Package installers are refused outright, the caller's file name and MIME
 * type are only used after their shape has been validated, and a hard byte
 * ceiling bounds each transfer.
 */
@CapacitorPlugin(name = "FileDelivery")
public class FileDeliveryPlugin extends Plugin {

    /** Cache subdirectory holding one directory per transfer. */
    static final String DELIVERY_DIR = "deliveries";
    /** Hard ceiling for one delivery (chunked append). 256 MB. */
    private static final long MAX_BYTES = 256L * 1024 * 1024;
    /** Concurrent in-flight transfers; see {@link #begin}. */
    private static final int MAX_PENDING = 4;
    /** Longest file name kept for a delivery. */
    private static final int MAX_NAME_LENGTH = 120;
    /** Age after which a delivery directory left behind is swept. */
    private static final long KEEP_MS = 60 * 60 * 1000L; // 1 hour

    private static final String PACKAGE_ARCHIVE = "application/vnd.android.package-archive";
    private static final Pattern MIME = Pattern.compile("^[a-z0-9][a-z0-9.+-]*/[a-z0-9][a-z0-9.+-]*$");
    /** Types that may be opened in a viewer. Anything else is only ever shared out. */
    private static final Pattern VIEWABLE = Pattern.compile(
        "^(application/pdf|text/plain|image/(png|jpeg|gif|webp|avif|bmp)|(video|audio)/[a-z0-9.+-]+)$"
    );
    /** File names of package formats that are refused. */
    private static final Pattern PACKAGE_NAME = Pattern.compile(
        "(?i).*\\.(apk|apks|apkm|xapk|aab)$"
    );

    /** Transfers still in flight, keyed by the generated transfer id. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    private static final class Pending {
        final File file;
        final String mimeType;
        final FileOutputStream out;
        long bytes;

        Pending(File file, String mimeType, FileOutputStream out) {
            this.file = file;
            this.mimeType = mimeType;
            this.out = out;
        }
    }

    @PluginMethod
    public void begin(PluginCall call) {
        final String name = safeFileName(call.getString("fileName", ""));
        final String mime = normaliseMime(call.getString("mimeType", ""));

        // Checked after both values are normalised, so casing, MIME parameters or a path prefix
        // cannot slip a package past the refusal.
        if (PACKAGE_ARCHIVE.equals(mime) || PACKAGE_NAME.matcher(name).matches()) {
            call.reject("refused", "refused");
            return;
        }

        // Cap in-flight transfers so repeated begin() calls cannot fill the cache.
        if (pending.size() >= MAX_PENDING) {
            call.reject("busy", "busy");
            return;
        }

        // Clear delivery directories older than KEEP_MS left behind by earlier handoffs.
        sweepOlderThan(getContext(), KEEP_MS);

        // A random id per transfer gives each file its own directory, so two deliveries with the
        // same name never collide.
        final String id = UUID.randomUUID().toString();
        final File dir = new File(new File(getContext().getCacheDir(), DELIVERY_DIR), id);
        // mkdirs() also returns false if the directory already exists; with a fresh UUID, false
        // means the cache could not be written.
        if (!dir.mkdirs()) {
            call.reject("storage", "storage");
            return;
        }

        final File dest = new File(dir, name);
        try {
            // The transfer is registered only once its stream is open; if opening fails, the empty
            // directory is removed and nothing stays pending.
            pending.put(id, new Pending(dest, mime, new FileOutputStream(dest)));
        } catch (IOException e) {
            deleteRecursively(dir);
            call.reject("storage", "storage", e);
            return;
        }

        JSObject reply = new JSObject();
        reply.put("id", id);
        call.resolve(reply);
    }

    @PluginMethod
    public void append(PluginCall call) {
        final String id = call.getString("id", "");
        final Pending transfer = pending.get(id);
        if (transfer == null) {
            call.reject("unknown", "unknown");
            return;
        }

        try {
            // Malformed base64 throws IllegalArgumentException, which abandons the whole transfer
            // below.
            final byte[] bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            // The size is counted before writing, so the chunk that crosses MAX_BYTES is never
            // written and the partial file is deleted.
            transfer.bytes += bytes.length;
            if (transfer.bytes > MAX_BYTES) {
                abandon(id);
                call.reject("too_large", "too_large");
                return;
            }
            transfer.out.write(bytes);
            call.resolve();
        } catch (IllegalArgumentException | IOException e) {
            abandon(id);
            call.reject("write_failed", "write_failed", e);
        }
    }

    @PluginMethod
    public void finish(PluginCall call) {
        final String id = call.getString("id", "");
        // Removed up front, so a second finish() or a later append() with this id gets "unknown".
        final Pending transfer = pending.remove(id);
        if (transfer == null) {
            call.reject("unknown", "unknown");
            return;
        }

        try {
            // The stream is closed before the URI is handed out, so the receiving app sees the
            // complete file.
            transfer.out.close();
        } catch (IOException e) {
            deleteRecursively(transfer.file.getParentFile());
            call.reject("write_failed", "write_failed", e);
            return;
        }

        final Uri uri;
        try {
            // Throws IllegalArgumentException when the file lies outside the paths the
            // FileProvider with this authority exposes.
            uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                transfer.file
            );
        } catch (IllegalArgumentException e) {
            deleteRecursively(transfer.file.getParentFile());
            call.reject("provider", "provider", e);
            return;
        }

        // Open in a viewer when the caller asked for it and the type is viewable.
        final boolean preferOpen = Boolean.TRUE.equals(call.getBoolean("open", false));
        // Types outside VIEWABLE never reach ACTION_VIEW, even with open=true; they go to the
        // share chooser.
        if (preferOpen && VIEWABLE.matcher(transfer.mimeType).matches()) {
            if (view(uri, transfer.mimeType)) {
                JSObject out = new JSObject();
                out.put("action", "opened");
                call.resolve(out);
                return;
            }
            // No viewer took the file: fall back to the share chooser.
        }

        // On success the file is kept, because the receiving app reads it later; sweepOlderThan()
        // removes it once KEEP_MS has passed.
        if (share(uri, transfer.mimeType)) {
            JSObject out = new JSObject();
            out.put("action", "shared");
            call.resolve(out);
            return;
        }
        // Nothing could handle the file: reclaim it right away.
        deleteRecursively(transfer.file.getParentFile());
        call.reject("no_app", "no_app");
    }

    @PluginMethod
    public void discard(PluginCall call) {
        // An unknown or already finished id is a no-op, so discard always resolves.
        abandon(call.getString("id", ""));
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // ConcurrentHashMap iterators tolerate abandon() removing entries while the loop runs.
        for (String id : pending.keySet()) abandon(id);
        super.handleOnDestroy();
    }

    private boolean view(Uri uri, String mimeType) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mimeType);
        // Grants the chosen viewer temporary read access to this one content URI.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(view);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private boolean share(Uri uri, String mimeType) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The URI is also placed in ClipData so the read grant carries through the chooser to the
        // selected app.
        send.setClipData(ClipData.newRawUri("", uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(Intent.createChooser(send, null));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private void abandon(String id) {
        final Pending transfer = pending.remove(id);
        if (transfer == null) return;
        // Close errors are ignored because the file and its directory are deleted next.
        try { transfer.out.close(); } catch (IOException ignored) {}
        // The parent is the per-transfer UUID directory, so the whole transfer goes at once.
        deleteRecursively(transfer.file.getParentFile());
    }

    /**
     * Normalise a caller-supplied file name. Only the basename is kept, so a
     * name can never carry a path with it.
     * @param name The name. Separators, control characters and leading dots are
     *             removed; the result keeps the extension but is shortened to
     *             {@link #MAX_NAME_LENGTH} characters, an empty name becomes
     *             "download".
     */
    static String safeFileName(String name) {
        if (name == null) name = "";
        // Both separators are checked, so "a\\b/../c.pdf" keeps only "c.pdf".
        final int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        final String base = (slash >= 0 ? name.substring(slash + 1) : name)
            .replaceAll("[\\x00-\\x1f\\x7f:*?\"<>|]", "_")
            .trim();
        // A leading dot would hide the file from the file manager; strip it.
        final String trimmedName = base.replaceFirst("^\\.+", "");
        final String safeName = trimmedName.length() > MAX_NAME_LENGTH
            ? truncateName(trimmedName)
            : trimmedName;
        // For example, "..." loses all its leading dots and ends up empty, so it becomes
        // "download".
        return safeName.isEmpty() ? "download" : safeName;
    }

    /**
     * Shorten a name to {@link #MAX_NAME_LENGTH} characters.
     * @param name The already-sanitized name.
     * @return A name of at most {@link #MAX_NAME_LENGTH} characters, keeping an extension of up to ten characters.
     */
    private static String truncateName(String name) {
        final int dot = name.lastIndexOf('.');
        final String extension = dot > 0 && name.length() - dot <= 10
            ? name.substring(dot)
            : "";
        // For example, a 130-character name ending ".pdf" keeps its first 116 characters plus
        // ".pdf", which is 120.
        return name.substring(0, MAX_NAME_LENGTH - extension.length()) + extension;
    }

    /**
     * Keep only a well-formed {@code type/subtype}, without parameters; anything
     * malformed collapses to a generic binary type.
     * @param mime The transfer MIME type, supplied by the caller.
     * @return A lowercase media type used with ACTION_SEND and ACTION_VIEW.
     */
    static String normaliseMime(String mime) {
        if (mime == null) mime = "";
        final int semicolon = mime.indexOf(';');
        final String base = (semicolon >= 0 ? mime.substring(0, semicolon) : mime)
            .trim()
            .toLowerCase(Locale.ROOT);
        // For example, "Text/Plain; charset=utf-8" becomes "text/plain", and "" or "text" becomes
        // "application/octet-stream".
        return MIME.matcher(base).matches() ? base : "application/octet-stream";
    }

    /** Remove delivery dirs older than maxAgeMs (0 = all). */
    static void sweepOlderThan(Context context, long maxAgeMs) {
        final File root = new File(context.getCacheDir(), DELIVERY_DIR);
        final File[] dirs = root.listFiles();
        if (dirs == null) return;
        // For example, with KEEP_MS a directory last modified more than one hour ago falls before
        // the cutoff.
        final long cutoff = System.currentTimeMillis() - maxAgeMs;
        for (File dir : dirs) {
            // maxAgeMs == 0 is tested on its own so that every directory is deleted regardless of
            // its timestamp.
            if (maxAgeMs == 0 || dir.lastModified() < cutoff) deleteRecursively(dir);
        }
    }

    private static void deleteRecursively(File target) {
        if (target == null) return;
        // listFiles() returns null for a plain file, so the recursion stops there.
        final File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        // Runs after the children are gone, because File.delete() fails on a non-empty directory.
        target.delete();
    }
}

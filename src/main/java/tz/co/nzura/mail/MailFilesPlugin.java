/*
 * Decodes base64 attachment bytes from the web layer and writes them under a sanitized name, into
 * an app-specific documents folder for save or a cache folder for open. Both methods share
 * writeNamed, which rejects the call itself and returns null on any failure, so callers only
 * return. Files are exposed through a FileProvider content URI, and open also builds a view intent
 * and starts a chooser.
 */
package tz.co.nzura.mail;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Writes an attachment, passed across the bridge as base64, into a named file
 * and — for the "open" flow — launches it with a handler picker.
 *
 *   save:  <external files>/Documents/NzuraMail/
 *   open:  <cache>/NzuraMail/
 */
@CapacitorPlugin(name = "MailFiles")
public class MailFilesPlugin extends Plugin {

    /**
     * savePath is a display path relative to the storage root, not an absolute path. getUriForFile
     * throws IllegalArgumentException when the folder is outside the provider's configured paths.
     */
    @PluginMethod
    public void save(PluginCall call) {
        File dest = writeNamed(call, documentsDir());
        if (dest == null) return;
        JSObject out = new JSObject();
        out.put("savePath", "Documents/NzuraMail/" + dest.getName());
        out.put("uri", uriFor(dest).toString());
        call.resolve(out);
    }

    @PluginMethod
    public void open(PluginCall call) {
        File dest = writeNamed(call, cacheDir());
        if (dest == null) return;

        // mimeOf is given the sanitized stored name, not the raw fileName, so its extension test
        // sees what was actually written.
        String mime = mimeOf(call, dest.getName());
        Uri uri = uriFor(dest);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mime);
        // The ClipData copy of the URI lets the read-grant flag also apply through the chooser
        // wrapper.
        view.setClipData(ClipData.newRawUri(dest.getName(), uri));
        // NEW_TASK is required because the activity is started from the plugin context, not from
        // an activity.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Pre-grant read access to every resolvable handler.
            for (ResolveInfo ri : getContext().getPackageManager()
                .queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (ri.activityInfo == null) continue;
                getContext().grantUriPermission(
                    ri.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
            Intent chooser = Intent.createChooser(view, dest.getName());
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("uri", uri.toString());
            call.resolve(out);
        } catch (Exception e) {
            // Any exception from the grants or from startActivity rejects with open_failed. The
            // file is already written at that point.
            call.reject("open_failed", e);
        }
    }

    /**
     * Rejects and returns null for missing or empty base64 or zero decoded bytes (bytes_required),
     * undecodable base64 (bytes_invalid), a folder that cannot be created (dir_unavailable), or a
     * write error (write_failed). A same-named file is overwritten, since FileOutputStream
     * truncates by default.
     */
    private File writeNamed(PluginCall call, File dir) {
        String base64 = call.getString("base64");
        if (base64 == null || base64.isEmpty()) {
            call.reject("bytes_required");
            return null;
        }
        String name = safeName(call.getString("fileName"));
        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("bytes_invalid", e);
            return null;
        }
        if (data == null || data.length == 0) {
            call.reject("bytes_required");
            return null;
        }

        if (!dir.exists() && !dir.mkdirs()) {
            call.reject("dir_unavailable");
            return null;
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            out.flush();
        } catch (Exception e) {
            call.reject("write_failed", e);
            return null;
        }
        return file;
    }

    private File documentsDir() {
        // Falls back to internal files/ when external storage is unavailable.
        File docs = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (docs == null) {
            docs = new File(getContext().getFilesDir(), "Documents");
        }
        return new File(docs, "NzuraMail");
    }

    private File cacheDir() {
        return new File(getContext().getCacheDir(), "NzuraMail");
    }

    private Uri uriFor(File file) {
        return FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            file
        );
    }

    /**
     * A specific caller type wins, and a missing or octet-stream type falls back to extension
     * matching. Example: octet-stream with name Scan.PDF gives application/pdf after lower-casing,
     * while data.bin keeps the given octet-stream.
     */
    private static String mimeOf(PluginCall call, String fileName) {
        String mime = call.getString("mimeType");
        if (mime != null && !mime.isEmpty() && !mime.equals("application/octet-stream")) {
            return mime;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".txt")) return "text/plain";
        if (lower.endsWith(".zip")) return "application/zip";
        if (mime != null && !mime.isEmpty()) return mime;
        return "application/octet-stream";
    }

    /** Last path segment only, with control and reserved characters replaced. */
    static String safeName(String raw) {
        // Backslashes become slashes first, so Windows-style paths also lose their folders.
        // Example: "C:\dir\a:b.txt" becomes "a:b.txt" and then "a_b.txt".
        String s = raw == null ? "" : raw.replace('\\', '/');
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        s = s.replaceAll("[\\p{Cntrl}:*?\"<>|]+", "_").trim();
        // An empty name, or one that would resolve to the folder or its parent, becomes
        // "attachment".
        if (s.isEmpty() || s.equals(".") || s.equals("..")) return "attachment";
        return s;
    }
}

/*
 * Writes media bytes to app cache files that other apps can open, and saves bytes to shared
 * storage. openFile and saveToStorage both call detectType, which picks an extension and mime
 * type, and fileName, which builds a timestamped name. Files in the open/ cache are removed after
 * ten minutes, either by a delayed task or on the next openFile. Below Android Q, saving first
 * needs the write-storage permission. saveFile parks the request in the static pendingSave, and
 * onPermissionResult completes or drops it when the grant result comes back.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Opens media bytes in other apps through short-lived cache files, and saves
    them to the public Pictures, Movies or Download folder. */
public abstract class MediaSaver {

    /** Makes and returns a subfolder of the cache dir. */
    public static File cacheSubdir(Context ctx, String sub) {
        // mkdirs returns false when the folder already exists, so its result is ignored and the
        // File is returned either way.
        File dir = new File(ctx.getCacheDir(), sub);
        dir.mkdirs();
        return dir;
    }

    /**
     * Holds only one waiting save. A second saveFile before the grant result replaces the first
     * one.
     */
    public static PendingSave pendingSave;

    /**
     * Allows one to 80 letters, digits, dots, underscores or hyphens, so a name can hold no slash.
     */
    public static final kotlin.text.Regex SAFE_NAME_PATTERN =
            new kotlin.text.Regex("^[A-Za-z0-9._-]{1,80}$");

    public static void openFile(Activity a, byte[] bytes, String mime, String kind) {
        // Stale files are cleared first, so the open/ folder does not build up when delayed
        // cleanup never runs.
        deleteOldOpenFiles(a);
        kotlin.Pair ct = detectType(mime, bytes);
        String ext = (String) ct.getFirst();
        String rightMime = (String) ct.getSecond();
        File f = new File(cacheSubdir(a, "open"), fileName(kind, ext));
        kotlin.io.FilesKt.writeBytes(f, bytes);
        // Posts a task with the file on the main looper 600,000 ms (ten minutes) later, matching
        // the age limit in deleteOldOpenFiles.
        new Handler(Looper.getMainLooper())
                .postDelayed(new ActionRunnable(6, f), 600_000);
        Uri uri = Uri.parse("content://morsehub.viewer.files.example/open/" + f.getName());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, rightMime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity takes the chooser, the file is deleted at once and a note suggests saving
        // instead.
        try {
            a.startActivity(Intent.createChooser(view, "Open With"));
        } catch (Exception e) {
            f.delete();
            NoteBanner.post(a, "No app opens this \u00b7 Save it instead");
        }
    }

    // Cache file for an open/ or cam/ URI with a safe name, else null.
    public static File fileForUri(Context ctx, Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 2 || !kotlin.collections.SetsKt.setOf(new String[]{"open", "cam"})
                .contains(seg.get(0)) || !SAFE_NAME_PATTERN.matches(seg.get(1)))
            return null;
        return new File(cacheSubdir(ctx, (String) seg.get(0)), seg.get(1));
    }

    public static String saveFile(Activity a, byte[] bytes, String mime, String kind) {
        // From Q on, MediaStore inserts need no permission, so only older versions check for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // The bytes are kept until the grant result arrives. null tells the caller that there
            // is nothing to report yet.
            pendingSave = new PendingSave(bytes, mime, kind);
            a.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 41);
            return null;
        }
        return saveToStorage(a, bytes, mime, kind);
    }

    // Second half: the grant came back, so save what was pending.
    // null = nothing was pending or storage was denied (a dialog says so),
    // else the message to show.
    public static String onPermissionResult(Activity a, int[] results) {
        PendingSave p = pendingSave;
        if (p == null) return null;
        // Cleared before checking the results, so a repeated result cannot save the same bytes
        // twice.
        pendingSave = null;
        // An empty result array means the request was interrupted, so the save is dropped and the
        // user is asked to choose Save again.
        if (results.length == 0) return "Not saved \u00b7 Choose Save again";
        if (results[0] == PackageManager.PERMISSION_GRANTED) {
            return saveToStorage(a, (byte[]) p.payload,
                    (String) p.mime, (String) p.name);
        }
        showStorageDialog(a, "Allow Storage to save pictures, voice notes and videos");
        return null;
    }

    /** Tells the user storage is off and offers to open the settings. */
    public static void showStorageDialog(Activity a, String kept) {
        // Returns early so no dialog is attached to an activity that is going away.
        if (a.isFinishing()) return;
        DialogBuilder b = new DialogBuilder(a);
        b.title = "Storage Is Off";
        b.message = kept.concat("\nSettings, Apps, MorseHub Client, Permissions, Storage"
                        + "\nA managed phone may need its admin to allow it");
        b.setPositiveButton("Open Settings", new DialogAction(a, 2));
        b.setNegativeButton("Cancel", null);
        b.show();
    }

    /** Deletes files in the cache's open/ folder older than 10 minutes. */
    public static void deleteOldOpenFiles(Context ctx) {
        long now = System.currentTimeMillis();
        File[] files = cacheSubdir(ctx, "open").listFiles();
        // listFiles returns null if the folder cannot be read, which ends the cleanup.
        if (files == null) return;
        for (File f : files) {
            if (now - f.lastModified() > 600_000) f.delete();
        }
    }

    /** File extension and mime type, from the bytes' magic where known, else from the given mime. */
    public static kotlin.Pair detectType(String fallback, byte[] b) {
        if (startsWithMagic("#!AMR-WB\n", b)) {
            return new kotlin.Pair("awb", "audio/amr-wb");
        }
        if (startsWithMagic("#!AMR\n", b)) {
            return new kotlin.Pair("amr", "audio/amr");
        }
        // The brand is read only when bytes 4 to 7 spell ftyp, and at least 12 bytes are needed to
        // reach bytes 8 to 11.
        String brand = (b.length >= 12 && new String(b, 4, 4,
                kotlin.text.Charsets.US_ASCII).equals("ftyp"))
                ? new String(b, 8, 4, kotlin.text.Charsets.US_ASCII) : null;
        // Example: the brand 3gp4 with fallback video/mp4 gives (3gp, video/3gpp), and with
        // audio/mp4 it gives (3gp, audio/3gpp).
        if (brand != null && kotlin.text.StringsKt.startsWith(brand, "3g", false))
            return new kotlin.Pair("3gp", kotlin.text.StringsKt.startsWith(fallback, "video/", false) ? "video/3gpp" : "audio/3gpp");
        // For other content the fallback mime is returned unchanged and only the extension comes
        // from it. audio/mp4 gives m4a, video/mp4 gives mp4, and application/pdf gives bin.
        return new kotlin.Pair(switch (fallback) {
            case "image/jpeg" -> "jpg";
            case "image/png" -> "png";
            case "image/gif" -> "gif";
            case "image/webp" -> "webp";
            case "audio/mpeg" -> "mp3";
            case "audio/aac" -> "aac";
            case "audio/ogg" -> "ogg";
            case "audio/wav" -> "wav";
            case "audio/amr" -> "amr";
            case "audio/3gpp" -> "3gp";
            case "video/3gpp" -> "3gp";
            case "video/3gpp2" -> "3g2";
            case "video/webm" -> "webm";
            case "text/x-vcard" -> "vcf";
            default -> kotlin.text.StringsKt.startsWith(fallback, "audio/", false) ? "m4a"
                    : kotlin.text.StringsKt.startsWith(fallback, "video/", false) ? "mp4" : "bin";
        }, fallback);
    }

    public static final boolean startsWithMagic(String magic, byte[] buf) {
        // The length check compares characters with bytes. This works because the magic strings
        // are ASCII, one byte per character.
        if (buf.length < magic.length()) {
            return false;
        }
        byte[] magicBytes = magic.getBytes(kotlin.text.Charsets.US_ASCII);
        for (int i = 0; i < magicBytes.length; i++) {
            if (buf[i] != magicBytes[i]) {
                return false;
            }
        }
        return true;
    }

    /** Saves into the public Pictures, Movies or Download folder, under MorseHub. */
    public static String saveToStorage(Activity a, byte[] bytes, String mime, String kind) {
        final String fail = "Couldn't save it";
        kotlin.Pair ct = detectType(mime, bytes);
        String ext = (String) ct.getFirst();
        String rightMime = (String) ct.getSecond();
        String name = fileName(kind, ext);
        try {
            // Below Q the file is written straight into the public folder. From Q on it goes
            // through a MediaStore insert.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String dir = kind.equals("pic") ? Environment.DIRECTORY_PICTURES
                        : kind.equals("video") ? Environment.DIRECTORY_MOVIES
                        : Environment.DIRECTORY_DOWNLOADS;
                File folder = new File(Environment.getExternalStoragePublicDirectory(dir),
                        "MorseHub");
                folder.mkdirs();
                // Example: if x.jpg exists, the loop tries x-2.jpg, then x-3.jpg, stopping at the
                // first free name. The substring strips the extension and its dot.
                File out = new File(folder, name);
                // A name taken by a save in the same second gets a number, so that file stays.
                for (int n = 2; out.exists(); n++) out = new File(folder, name.substring(0, name.length() - ext.length() - 1) + "-" + n + "." + ext);
                kotlin.io.FilesKt.writeBytes(out, bytes);
                // Let the media scanner index the new file.
                MediaScannerConnection.scanFile(a, new String[]{out.getPath()},
                        new String[]{rightMime}, null);
                return "Saved to " + dir + "/MorseHub";
            }
            // pic goes to Images and Pictures, video goes to Video and Movies, and any other kind
            // goes to Downloads.
            kotlin.Pair loc = kind.equals("pic") ? new kotlin.Pair(MediaStore.Images.Media.getContentUri("external_primary"),
                    Environment.DIRECTORY_PICTURES)
                    : kind.equals("video") ? new kotlin.Pair(MediaStore.Video.Media.getContentUri("external_primary"),
                    Environment.DIRECTORY_MOVIES)
                    : new kotlin.Pair(MediaStore.Downloads.getContentUri("external_primary"),
                    Environment.DIRECTORY_DOWNLOADS);
            Uri collection = (Uri) loc.getFirst();
            String folder = (String) loc.getSecond();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, rightMime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/MorseHub");
            // IS_PENDING 1 keeps the new item hidden from other apps until its bytes are written
            // and it is set back to 0 below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri item = a.getContentResolver().insert(collection, values);
            if (item == null) return fail;
            try (OutputStream o = a.getContentResolver().openOutputStream(item)) {
                o.write(bytes);
            } catch (Exception e) {
                // A failed write removes the hidden row, so no empty item is left behind.
                a.getContentResolver().delete(item, null, null);
                throw e;
            }
            ContentResolver resolver = a.getContentResolver();
            ContentValues revealValues = new ContentValues();
            revealValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(item, revealValues, null, null);
            return "Saved to " + folder + "/MorseHub";
        } catch (Exception ignored) {
            return fail;
        }
    }

    public static String fileName(String kind, String ext) {
        // Time is taken to the second, and Locale.US keeps the digits ASCII. Two names made in the
        // same second for the same kind and extension are equal.
        String when = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // Example: kind pic with ext jpg gives a name of the form …-picture-<yyyyMMdd-HHmmss>.jpg,
        // and other kinds are used as they are.
        String noun = kind.equals("pic") ? "picture" : kind;
        return "morsehub-" + noun + "-" + when + "." + ext;
    }
}

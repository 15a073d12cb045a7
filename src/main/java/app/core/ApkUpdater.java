/*
 * Runs the self-update of the viewer on the device. checkForUpdate drives the whole path: it
 * checks that installing is allowed, fetches the relay's config, picks a release offer, downloads
 * the apk to a fixed cache file while hashing it, verifies it, stores the pending version and
 * hands the file to the platform installer. Every outcome goes through setStatus, which updates
 * the shared status fields and posts the state to the active room. installApk commits with a
 * broadcast to UpdateReceiver, and finishInstall later deletes the cached apk and reports
 * "installed" only if the pending keys written before installing are still present.
 */
package app.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.UserManager;

import cc.raltador.morsehub.viewer.UpdateReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Downloads, checks and installs updates of the viewer. */
public final class ApkUpdater {

    /**
     * Single shared instance, used as the updater passed to downloadApk.
     */
    public static final ApkUpdater instance = new ApkUpdater();
    /**
     * One client serves both the config request and the apk download; the 60 second read timeout
     * applies to each read, not to the whole transfer.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
            .build();
    public static volatile boolean inProgress;

    /**
     * Status shown to the user, paired with the time it was set; volatile because setStatus may be
     * called from a different thread than the one reading them.
     */
    public static volatile String statusText = "";
    public static volatile long statusTime;

    public final void checkForUpdate(Context ctx, String ref) {
        File tmpFile = getApkFile(ctx);
        try {
            if (isInstallBlocked(ctx)) { setStatus(ctx, ref, "failed", "blocked"); return; }
            boolean canInstall = false;
            // Any exception from the permission query counts as not allowed, so the update stops
            // with "permission".
            try { canInstall = ctx.getPackageManager().canRequestPackageInstalls(); } catch (Exception e) {}
            if (!canInstall) { setStatus(ctx, ref, "failed", "permission"); return; }

            String relay = SecureRecordStore.Companion.get(ctx).getRelay();
            // "?" is passed to parseRelease when the installed version name is unknown or null.
            String myVer = "?";
            try {
                String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                if (versionName != null) myVer = versionName;
            } catch (Exception e) {}

            JSONObject cfg = null;
            Request request = new Request.Builder()
                    .url(StringsKt.trimEnd(relay, '/') + "/api/config").build();
            try (Response r = client.newCall(request).execute()) {
                if (r.isSuccessful()) {
                    try {
                        ResponseBody body = r.body();
                        // An empty body parses as "{}", an empty object; a body that is not JSON
                        // leaves cfg null.
                        cfg = new JSONObject(body != null ? body.string() : "{}");
                    } catch (Exception e) {}
                }
            }
            // A failed request and an unreadable config are both reported as "download".
            if (cfg == null) { setStatus(ctx, ref, "failed", "download"); return; }

            Offer offer = ApkSignatures.parseRelease(cfg, myVer, relay);
            // A null offer means there is nothing newer to install, reported as "current".
            if (offer == null) { setStatus(ctx, ref, "failed", "current"); return; }

            if (offer.sha256 == null) { setStatus(ctx, ref, "failed", "nohash"); return; }
            if (offer.url == null) { setStatus(ctx, ref, "failed", "download"); return; }

            setStatus(ctx, ref, "downloading", null);
            String hash = downloadApk(this, offer.url, tmpFile);
            if (hash == null) { tmpFile.delete(); setStatus(ctx, ref, "failed", "download"); return; }
            // The expected hash is trimmed and lowercased to match downloadApk's lowercase hex, so
            // " AB12 " compares as "ab12".
            if (!hash.equals(StringsKt.trim((CharSequence) offer.sha256).toString().toLowerCase(Locale.ROOT))) {
                tmpFile.delete(); setStatus(ctx, ref, "failed", "hash"); return;
            }

            // The whole apk is read into memory here, so a very large file can raise an error that
            // ends in the catch below.
            String verifyError = ApkSignatures.checkDownload(offer.sha256, FilesKt.readBytes(tmpFile));
            if (verifyError != null) {
                tmpFile.delete(); setStatus(ctx, ref, "failed", verifyError); return;
            }

            // commit writes synchronously, so upd_ref and upd_to are stored before the installer
            // can restart the app and finishInstall looks for them.
            SecureRecordStore.Companion.get(ctx).prefs.edit()
               .putString("upd_ref", ref).putString("upd_to", offer.version).commit();
            installApk(ctx, tmpFile, ref);
        } catch (Throwable e) {
            tmpFile.delete();
            setStatus(ctx, ref, "failed", ErrorLogger.isOutOfSpace(e) ? "space"
                    : StringsKt.take(e.getClass().getSimpleName(), 24));
        }
    }

    public static void installApk(Context ctx, final File apkFile,
                                  final String ref) throws IOException {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        // A full install session for this same package name updates the running app in place.
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(ctx.getPackageName());
        // Extra session settings apply only on Android 12 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) InstallerHelper.configureSession(p);

        try (PackageInstaller.Session session = pi.openSession(pi.createSession(p))) {
            // the write stream has to be closed before the session is committed
            try (OutputStream out = session.openWrite("viewer.apk", 0, apkFile.length())) {
                try (InputStream in = new FileInputStream(apkFile)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }
                // fsync makes sure the copied bytes are persisted before the session is committed.
                session.fsync(out);
            } catch (IOException e) {
                // A failed write leaves nothing to install, so the session is dropped, not kept.
                session.abandon();
                throw e;
            }

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From Android 12 a PendingIntent must state its mutability; mutable lets the
            // installer add its result extras to the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;

            Intent callbackIntent = new Intent(ctx, UpdateReceiver.class)
                    .putExtra("ref", ref);
            // Request code 9 with FLAG_UPDATE_CURRENT reuses one pending broadcast, replacing its
            // "ref" extra on each install.
            session.commit(PendingIntent.getBroadcast(ctx, 9, callbackIntent, flags).getIntentSender());
        }
    }

    public static void finishInstall(Context ctx) {
        SharedPreferences p = SecureRecordStore.Companion.get(ctx).prefs;
        // The cached apk is deleted on every call, even when no update was pending.
        ApkUpdater.getApkFile(ctx).delete();
        // Without upd_to no update is pending, so nothing is reported.
        if (!p.contains("upd_to")) return;
        String ref = p.getString("upd_ref", "self");
        // A missing or empty ref falls back to "self".
        if (ref == null || ref.isEmpty()) ref = "self";
        p.edit().remove("upd_ref").remove("upd_to").apply();
        setStatus(ctx, ref, "installed", null);
    }

    /** Records the update state for display and reports it to the active room. */
    public static void setStatus(Context ctx, String ref, String state,
                                 String reason) {
        String text;
        switch (state) {
            case "downloading": text = "Downloading"; break;
            case "waiting":     text = "Install on Android's screen to finish"; break;
            case "installed":   text = "Updated"; break;
            // Every state not listed, including "failed", shows the failure text for reason.
            default:            text = "Not updated\n" + ApkSignatures.failureMessage(reason); break;
        }
        statusText = text;
        statusTime = System.currentTimeMillis();
        // The hub is initialized before reading it, so a status can be reported even when the app
        // process has just started.
        ViewerHub.initialize(ctx);
        SyncSession room = ViewerHub.getHub();
        // The report is sent only when a room is active; the display fields above are updated
        // either way.
        if (room != null)
            { ViewerHub.workerHandler.post(new TaskRunnable(room, ref, state, reason, 0)); }
    }

    public static File getApkFile(Context ctx) {
        // The same path is used by checkForUpdate and finishInstall, so a new download overwrites
        // the previous one.
        File d = new File(ctx.getCacheDir(), "update");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return new File(d, "viewer.apk");
    }

    /** Whether a user restriction forbids installing apps from unknown sources. */
    public static boolean isInstallBlocked(Context ctx) {
        try {
            UserManager um = ctx.getSystemService(UserManager.class);
            // The global restriction exists only from Android 10, so it is queried only there.
            return um.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && um.hasUserRestriction(
                    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY));
        } catch (Exception e) { return false; }
    }

    /** Streams the apk to {@code dest}, hashing it on the way.
     *  @return the lowercase hex SHA-256, or null if the transfer failed or went over 60MB */
    public static String downloadApk(ApkUpdater updater, String url, File dest)
            throws IOException, NoSuchAlgorithmException {
        try (Response r = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody b = r.body();
            long declared = b != null ? b.contentLength() : -1;
            // A declared size over 60MB is rejected before any bytes are read; an unknown length
            // (-1) passes and is capped by the loop.
            if (!r.isSuccessful() || b == null || declared > 60L * 1024 * 1024) return null;
            // needs room for twice the declared size plus 4MB
            File dir = dest.getParentFile();
            Long usable = dir != null ? dir.getUsableSpace() : null;
            // Skipped when the length is unknown; for a declared 30MB the directory needs at least
            // 64MB free.
            if (declared > 0 && usable != null && usable < declared * 2 + 4L * 1024 * 1024) {
                // Thrown instead of returning null, so it reaches the caller's catch rather than
                // the failed-download path.
                throw new IOException("ENOSPC: no room for the update");
            }
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long total = 0;
            boolean complete = false;
            try (FileOutputStream out = new FileOutputStream(dest);
                 InputStream in = b.source().inputStream()) {
                byte[] buf = new byte[65536];
                while (true) {
                    int n = in.read(buf);
                    if (n < 0) { complete = true; break; }
                    total += n;
                    // The chunk that crosses 60MB is neither hashed nor written, and complete
                    // stays false, so null is returned and the caller deletes the partial file.
                    if (total > 60L * 1024 * 1024) break;
                    sha.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
            if (!complete) return null;
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving a 64-character SHA-256 string.
            for (byte x : sha.digest()) hex.append(String.format("%02x", x));
            return hex.toString();
        }
    }

}

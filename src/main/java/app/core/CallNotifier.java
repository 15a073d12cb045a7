/*
 * Builds and posts notifications for texts, calls, missed calls and pickup forwards, and keeps
 * track of the call currently shown as ringing. createChannels has to run before anything is
 * posted, because every notification names one of the channels it creates. showNotification
 * chooses one of four forms from the alert's kind, acts flag and peer row. It gives each
 * PendingIntent a request code from the alert's own block, posts under an id hashed from the key,
 * and records the key when the user can see it. activeCall and activeCallKey are shared by
 * showNotification, cancelCall and repostCall, and the last two stop alert sounds and then repost
 * the current call.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import cc.raltador.morsehub.viewer.ActionReceiver;
import cc.raltador.morsehub.viewer.CallActivity;
import cc.raltador.morsehub.viewer.PickupActivity;
import cc.raltador.morsehub.viewer.R;
import cc.raltador.morsehub.viewer.ThreadActivity;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class CallNotifier {
    /**
     * Keys of alerts that were posted while the app and their channel were enabled. The
     * synchronized wrapper makes single add or contains calls atomic, but iterating it still needs
     * a lock on the set.
     */
    public static final Set shownKeys = Collections.synchronizedSet(new HashSet());

    /**
     * Each palette is built once per scheme and then cached in ViewFactory.
     */
    public static int accentColorByScheme(Context ctx) {
        ThemeColors palette;
        // The mode string is fixed, so the choice depends only on the SDK level and the system
        // dark flag. The palette check and store are not locked, so two threads could each build
        // one, and the later store wins.
        if (Appearance.isDarkMode(Build.VERSION.SDK_INT, "auto", Appearance.isSystemDark(ctx))) {
            palette = ViewFactory.darkScheme;
            if (palette == null) {
                palette = new ThemeColors(ctx, true);
                ViewFactory.darkScheme = palette;
            }
        } else {
            palette = ViewFactory.lightScheme;
            if (palette == null) {
                palette = new ThemeColors(ctx, false);
                ViewFactory.lightScheme = palette;
            }
        }
        return palette.accent;
    }

    /**
     * Channel ids here must match those used in showNotification and listed in ringChannelIds.
     * Once a channel exists, Android keeps the user's sound, vibration and importance settings for
     * it, so changing them here does not affect existing installs.
     */
    public static void createChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NotificationManager.class);
        // High importance lets texts pop up with the default sound. Private lock screen visibility
        // hides the content unless a public version is supplied.
        NotificationChannel textChannel = new NotificationChannel("texts", "Texts", NotificationManager.IMPORTANCE_HIGH);
        textChannel.enableVibration(true);
        textChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(textChannel);
        NotificationChannel callChannel = new NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH);
        callChannel.enableVibration(true);
        callChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(callChannel);
        NotificationChannel ringChannel = new NotificationChannel("ring", "Incoming Calls", NotificationManager.IMPORTANCE_HIGH);
        ringChannel.enableVibration(true);
        ringChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // The ring channel plays the device's default ringtone, tagged as ringtone usage rather
        // than an ordinary notification sound.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        ringChannel.setSound(uri, attrs);
        nm.createNotificationChannel(ringChannel);
        // Low importance shows missed calls without any sound.
        NotificationChannel missedChannel = new NotificationChannel("missed", "Missed Calls", NotificationManager.IMPORTANCE_LOW);
        missedChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(missedChannel);
        // Minimum importance keeps the connection notice silent and out of the status bar.
        nm.createNotificationChannel(new NotificationChannel("conn", "Connection", NotificationManager.IMPORTANCE_MIN));
        // Both personal channels have no sound and no vibration, so any audible alert for personal
        // calls has to come from outside the notification itself.
        NotificationChannel personalChannel = new NotificationChannel("personal", "Personal Calls", NotificationManager.IMPORTANCE_HIGH);
        personalChannel.setSound(null, null);
        personalChannel.enableVibration(false);
        personalChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(personalChannel);
        NotificationChannel personalQuietChannel = new NotificationChannel("personal_quiet", "Personal Calls While Busy", NotificationManager.IMPORTANCE_LOW);
        personalQuietChannel.setSound(null, null);
        personalQuietChannel.enableVibration(false);
        personalQuietChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(personalQuietChannel);
        // Silent counterpart of the ring channel, used when a call has been marked seen or the
        // device is already busy.
        NotificationChannel ringQuietChannel = new NotificationChannel("ring_quiet", "Incoming Calls Silenced", NotificationManager.IMPORTANCE_LOW);
        ringQuietChannel.setSound(null, null);
        ringQuietChannel.enableVibration(false);
        ringQuietChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ringQuietChannel);
    }

    /**
     * Chooses a form in this order: a pickup forward, a call with acts and a peer row, a call with
     * acts but no peer row, or any other alert. It then posts the result and may hand the call on
     * to CallLauncher. For calls it reads and updates activeCall and activeCallKey, so cancelCall
     * and repostCall rely on it.
     */
    public static void showNotification(Context ctx, Alert a) {
        Notification n;
        // The same key always maps to the same id, so reposting an alert replaces the earlier
        // notification instead of adding a second one.
        int id = notificationId(a.key);

        boolean isCall = Intrinsics.areEqual(a.kind, "call");
        boolean isMissed = Intrinsics.areEqual(a.kind, "missed");
        int accent;
        String headline;
        boolean markRead;

        if (Intrinsics.areEqual(a.kind, "pkfwd")) {
            // NEW_TASK is required when starting from a non-activity context.
            Intent act = new Intent(ctx, PickupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Extras are refreshed and the intent cannot be altered by the receiver.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, act, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Here accent is only the base of this alert's block of request codes, id * 4, and the
            // Cancel action takes id * 4 + 1. Example: id 1097 gives 4388, so Cancel uses 4389.
            accent = id * 4;
            n = new Notification.Builder(ctx, "texts")
                    .setContentTitle(a.title)
                    .setContentText(a.text)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setStyle(new Notification.BigTextStyle().bigText(a.text))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setColor(accentColorByScheme(ctx))
                    .addAction(buildAction(ctx, "pkcancel", a.key, "Cancel", accent + 1))
                    .build();
        } else if (isCall && a.acts && a.peerKey != null) {
            Alert prev = activeCall;
            String prevKey = prev == null ? null : prev.key;
            // A call with a new key clears the seen marker that cancelCall left for an earlier
            // call, so the new call may ring. A repost of the same key keeps the marker.
            if (!Intrinsics.areEqual(prevKey, a.key)) activeCallKey = null;
            activeCall = a;
            RingRow peerKey = a.peerKey;
            // An ActionRunnable is posted to RingtonePlayer's handler only when the peer row asks
            // to ring, the alert is not quiet and this call has not been marked seen. In every
            // other case RingtonePlayer's alerts are stopped, since the personal channels make no
            // sound of their own.
            if (peerKey.ring && !a.quiet && !Intrinsics.areEqual(activeCallKey, a.key)) {
                Handler h = RingtonePlayer.handler;
                h.post(new ActionRunnable(8, ctx));
            } else {
                RingtonePlayer.stopAlerts();
            }
            boolean privacy = a.privacy;
            // With privacy on, the caller is hidden: the title is generic and the text depends
            // only on whether the peer case name is quiet. Without privacy the peer title is
            // shown, and a null line falls back to a fixed phrase.
            String title = privacy ? "Personal Call · MorseHub" : peerKey.title;
            String text = privacy
                    ? (Intrinsics.areEqual(peerKey.caseName, "quiet") ? "Sending to Voicemail" : "MorseHub Client")
                    : (peerKey.line == null ? "On MorseHub phone" : peerKey.line);
            // Rows with full set use the high-importance personal channel. All others go to
            // personal_quiet, which has low importance and so neither sounds nor pops up.
            String channelId = peerKey.full ? "personal" : "personal_quiet";
            // Shown instead of the real notification on a secure lock screen when visibility is
            // private, so it carries only generic text.
            Notification publicVersion = new Notification.Builder(ctx, channelId)
                    .setContentTitle("Personal Call · MorseHub")
                    .setContentText("MorseHub Client")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setCategory("call")
                    .build();
            // Each alert owns request codes id * 4 + 1 to + 3, used for answer, voicemail and the
            // call screen. Intents that differ only in extras count as the same, so without
            // distinct codes FLAG_UPDATE_CURRENT would let one alert overwrite another's key.
            // Example: id 1097 gives 4389, 4390 and 4391.
            int boxId = id * 4;
            int reqCode = boxId + 3;
            Intent call = buildCallIntent(ctx, a);
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, reqCode, call, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Ongoing and not auto-cancelled, so the user cannot swipe it away and a tap does not
            // remove it. onlyAlertOnce stops reposts under the same id from alerting again, and
            // the system withdraws the notification after 45000 ms, which is 45 seconds.
            Notification.Builder b = new Notification.Builder(ctx, channelId)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setCategory("call")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setShowWhen(false)
                    .setVisibility(privacy ? Notification.VISIBILITY_PRIVATE : Notification.VISIBILITY_PUBLIC)
                    .setPublicVersion(publicVersion)
                    .setOnlyAlertOnce(true)
                    .setColor(accentColorByScheme(ctx))
                    .setTimeoutAfter(45000);
            b.setContentIntent(pendingIntent);
            // A full-screen intent, which can raise the call screen over the lock screen, is
            // attached only when the peer row has full set and the alert is not quiet.
            if (peerKey.full && !a.quiet) b.setFullScreenIntent(pendingIntent, true);
            boolean canAnswer = peerKey.answer;
            // The Answer and Voicemail buttons are added independently, each only when the peer
            // row allows it. Both broadcast to ActionReceiver with this alert's key.
            if (canAnswer) {
                int answerCode = boxId + 1;
                String key = a.key;
                b.addAction(buildAction(ctx, "pickup", key, "Answer", answerCode));
            }
            boolean canVoicemail = peerKey.voicemail;
            if (canVoicemail) {
                int voicemailCode = boxId + 2;
                String key = a.key;
                b.addAction(buildAction(ctx, "decline", key, "Voicemail", voicemailCode));
            }
            n = b.build();
        } else if (isCall && a.acts) {
            Alert prev = activeCall;
            String prevKey = prev == null ? null : prev.key;
            if (!Intrinsics.areEqual(prevKey, a.key)) activeCallKey = null;
            activeCall = a;
            // This form always stops RingtonePlayer's alerts, because its sound comes from the
            // ring channel instead.
            RingtonePlayer.stopAlerts();
            boolean privacy = a.privacy;
            // With privacy on, the caller's name is replaced by generic text. Otherwise a null who
            // shows as Unknown Number.
            String callerName = privacy ? "Incoming Call · MorseHub" : (a.who == null ? "Unknown Number" : a.who);
            String cta = privacy ? "MorseHub Client" : "Call on MorseHub phone";
            int boxId = id * 4;
            int reqCode = boxId + 3;
            Intent call = buildCallIntent(ctx, a);
            PendingIntent pi = PendingIntent.getActivity(ctx, reqCode, call, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            int audioMode = AudioManager.MODE_NORMAL;
            try {
                AudioManager audio = (AudioManager) ctx.getSystemService(AudioManager.class);
                // A failed read counts as normal mode, which lets the call ring.
                audioMode = audio != null ? audio.getMode() : AudioManager.MODE_NORMAL;
            } catch (Exception ignored) {
            }
            // The call state adds to the audio check: ringing or offhook marks the device busy
            // even when the audio mode reads as normal.
            String callState = PhoneCallUtil.callState;
            // The device is already busy with a call of its own.
            boolean inCall = audioMode == AudioManager.MODE_RINGTONE || audioMode == AudioManager.MODE_IN_CALL || audioMode == AudioManager.MODE_IN_COMMUNICATION
                    || Intrinsics.areEqual(callState, "ringing")
                    || Intrinsics.areEqual(callState, "offhook");

            boolean active = Intrinsics.areEqual(activeCallKey, a.key);
            // The call stays silent when it was already seen or the device is busy.
            boolean silent = active || inCall;
            // Here accent is a 0 or 1 flag for the silent case. Example: a new key, with the
            // device in normal mode and no ringing or offhook state, gives 0, so the ring channel,
            // a full-screen intent and FLAG_INSISTENT. The same key after cancelCall gives 1, the
            // ring_quiet channel and no insistent flag. A device call also drops the full-screen
            // intent.
            accent = silent ? 1 : 0;
            String channelId = accent != 0 ? "ring_quiet" : "ring";

            Notification publicVersion = new Notification.Builder(ctx, channelId)
                    .setContentTitle("Incoming Call · MorseHub")
                    .setContentText("MorseHub Client")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setCategory("call")
                    .build();

            // A quiet or silent call alerts at most once for this id, while a ringing one may
            // sound again on each repost. Only the Voicemail button is offered in this form.
            Notification.Builder b = new Notification.Builder(ctx, channelId)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setCategory("call")
                    .setContentTitle(callerName)
                    .setContentText(cta)
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setVisibility(a.privacy ? Notification.VISIBILITY_PRIVATE : Notification.VISIBILITY_PUBLIC)
                    .setPublicVersion(publicVersion)
                    .setOnlyAlertOnce(a.quiet || accent != 0)
                    .setColor(accentColorByScheme(ctx))
                    .setShowWhen(false)
                    .setTimeoutAfter(45000)
                    .addAction(buildAction(ctx, "decline", a.key, "Voicemail", boxId + 2));
            // While the device is in its own call, no full-screen intent is attached, so the call
            // screen is not pushed over it.
            if (!inCall) b.setFullScreenIntent(pi, true);
            // The insistent flag is set on the built Notification, so it has to come after build,
            // and it applies only when the call is neither quiet nor silent.
            n = b.build();
            // INSISTENT repeats the sound until the notification is handled.
            if (!a.quiet && accent == 0) n.flags |= Notification.FLAG_INSISTENT;
        } else {
            // A missed alert, or a call alert whose acts flag is false, ends the active call when
            // their keys match. The shared fields are cleared, alert sounds stop and CallLauncher
            // resets its call state. Alerts for other keys leave the active call alone.
            if (isCall || isMissed) {
                Alert prev = activeCall;
                String prevKey = prev == null ? null : prev.key;
                if (Intrinsics.areEqual(prevKey, a.key)) {
                    activeCall = null;
                    activeCallKey = null;
                    RingtonePlayer.stopAlerts();
                    CallLauncher.resetCallState();
                }
            }
            // The request code is id itself, so a newer alert for the same key updates the extras
            // of the earlier thread PendingIntent instead of making a second one.
            Intent act = new Intent(ctx, ThreadActivity.class).putExtra("key", a.key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, id, act, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Example: kind missed goes to the missed channel with category call, and kind call
            // goes to calls. Every other kind, text included, goes to texts with category msg.
            String channelId = isMissed ? "missed" : (isCall ? "calls" : "texts");
            headline = isMissed ? "Missed Call · MorseHub" : (isCall ? "Incoming Call · MorseHub" : "New Text · MorseHub");
            // Mark Read is offered only for kind text with the read flag set, using code id * 4 +
            // 3 from this alert's block.
            markRead = Intrinsics.areEqual(a.kind, "text") && a.read;
            // When an alert is quiet, reposting it under the same id does not sound or vibrate
            // again.
            Notification.Builder b = new Notification.Builder(ctx, channelId)
                    .setContentTitle(a.title)
                    .setContentText(a.text)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setCategory(isCall || isMissed ? "call" : "msg")
                    .setVisibility(!a.privacy ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(new Notification.Builder(ctx, channelId).setContentTitle(headline).setContentText("MorseHub Client").setSmallIcon(R.drawable.ic_stat).build())
                    .setOnlyAlertOnce(a.quiet)
                    .setColor(accentColorByScheme(ctx));
            if (markRead) {
                b.addAction(buildAction(ctx, "read", a.key, "Mark Read", id * 4 + 3));
            }
            n = b.build();
        }
        // notify runs before the checks, so the key is recorded only after a post the user can
        // see. A SecurityException from the manager is caught, which leaves the key unrecorded.
        try {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(NotificationManager.class);
            manager.notify(id, n);
            boolean enabled = manager.areNotificationsEnabled();
            boolean channelOn;
            NotificationChannel ch = manager.getNotificationChannel(n.getChannelId());
            if (ch != null) {
                // IMPORTANCE_NONE means the user blocked the channel; a missing channel counts as
                // shown.
                channelOn = ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
            } else {
                channelOn = true;
            }
            if (enabled && channelOn) { shownKeys.add(a.key); }
        } catch (SecurityException ignored) {
        }
        // The application context is stored in CallLauncher before the task is posted to the main
        // thread, so the static field does not keep an activity or receiver context alive.
        if (isCall && a.acts && CallLauncher.isCallCandidate(a)) {
            Context ac = ctx.getApplicationContext();
            CallLauncher.appContext = ac;
            CallLauncher.mainHandler.post(new StateTask(1));
        }
    }

    /**
     * SINGLE_TOP reuses an open call screen.
     */
    public static Intent buildCallIntent(Context ctx, Alert a) { return new Intent(ctx, CallActivity.class).putExtra("key", a.key).putExtra("who", a.who).putExtra("privacy", a.privacy).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); }

    /**
     * Builds a text-only action, since the icon is null, that broadcasts to ActionReceiver with
     * the key as an extra. The action string is the fixed prefix plus name, so pickup gives one
     * ending in ALERT_pickup. code must differ per alert and button, or FLAG_UPDATE_CURRENT would
     * rewrite an earlier alert's key extra.
     */
    public static Notification.Action buildAction(Context ctx, String name, String key, String title, int code) { return new Notification.Action.Builder(null, title, PendingIntent.getBroadcast(ctx, code, new Intent(ctx, ActionReceiver.class).setAction("cc.raltador.morsehub.viewer.ALERT_".concat(name)).putExtra("key", key), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build(); }

    /**
     * The mask keeps the low 30 bits, so the id is never negative and lies between 1000 and
     * 1073742823. Example: key "a" has hashCode 97 and gets id 1097. Keys whose hashes agree in
     * the low 30 bits share an id.
     */
    public static int notificationId(String key) { return (key.hashCode() & 0x3fffffff) + 1000; }

    /**
     * The call alert last posted in a call form. It is replaced by each new call that acts and
     * cleared when a missed or non-acting alert for the same key arrives.
     */
    public static volatile Alert activeCall = null;
    /**
     * The key of a call that cancelCall marked as seen. When it equals the alert's key,
     * showNotification posts that call without ringing.
     */
    public static volatile String activeCallKey = null;
    public static Set extraKeys;

    // Marks the active call as already seen so it is reposted without ringing.
    public static void cancelCall(Context ctx) {
        // Sounds stop first, even when there is no active call to repost.
        RingtonePlayer.stopAlerts();
        Alert a = activeCall;
        if (a == null) return;
        activeCallKey = a.key;
        // Only the form without a peer row is cancelled before the repost; the peer form is
        // replaced in place under the same id. Any failure while cancelling is ignored, so the
        // repost still happens.
        if (a.peerKey == null) {
            try { ((NotificationManager) ctx.getSystemService(NotificationManager.class)).cancel(notificationId(a.key)); }
            catch (Exception ignored) {}
        }
        // activeCallKey now matches, so the no-peer form goes to ring_quiet and the peer form
        // skips the ringing post.
        showNotification(ctx, a);
    }

    /**
     * Unlike cancelCall, this leaves activeCallKey as it is, so the copy is judged by its own
     * fields and by the current seen marker. If the copy is still a call that acts,
     * showNotification makes it the new activeCall.
     */
    public static void repostCall(Context ctx) {
        RingtonePlayer.stopAlerts();
        Alert a = activeCall;
        if (a == null) return;
        showNotification(ctx, Alert.copy(a, false, true, null, 895));
    }

    /**
     * The four channels the two call forms of showNotification post to, so the set covers every
     * ongoing call notification.
     */
    public static final Set ringChannelIds = SetsKt.setOf(new String[]{"ring", "ring_quiet", "personal", "personal_quiet"});
}

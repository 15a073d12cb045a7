/*
 * Handles the bytes of a loaded thread attachment in one of four ways chosen by kind. It can
 * toggle or start audio playback through the shared PlaybackState player, hand the bytes to
 * MediaSaver.openFile, post a BackgroundTask to the activity's UI thread, or parse the bytes as a
 * vCard-style contact card and show a dialog. The two-argument constructor fixes kind at 0, the
 * audio path. Every branch casts its argument to byte[] and returns Unit.
 */
package app.core;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import cc.raltador.morsehub.viewer.ThreadActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class AttachmentOpener extends Lambda implements Function1 {
   public final ThreadActivity activity;
   public final AttachmentRef attachment;
   /**
    * Selects the branch in invoke: 0 plays audio, 1 opens the file with MediaSaver, 2 posts a
    * BackgroundTask, and any other value shows the contact-card dialog.
    */
   public final int kind;

   public AttachmentOpener(ThreadActivity activity, AttachmentRef attachment) {
      super(1);
      this.kind = 0;
      this.attachment = attachment;
      this.activity = activity;
   }

   public AttachmentOpener(ThreadActivity activity, AttachmentRef attachment, final int kind) {
      super(1);
      this.kind = kind;
      this.activity = activity;
      this.attachment = attachment;
   }

   @Override
   public Object invoke(Object value) {
      switch (this.kind) {
         case 0: {
            byte[] bytes = (byte[])value;
            Intrinsics.checkNotNullParameter(bytes, "b");
            MediaPlayer previous = PlaybackState.player;
            String id = this.attachment.id;
            Intrinsics.checkNotNull(id);
            ThreadUiCallback onError = new ThreadUiCallback(this.activity, 11);
            MediaPlayer current = PlaybackState.player;
            // Tapping the same attachment again while the shared player is marked active only
            // toggles pause and resume. A different id, no player, or a player not yet marked
            // active (active is cleared when a player is created below) falls through to building
            // a fresh player.
            if (current != null && Intrinsics.areEqual(PlaybackState.currentSource, id) && PlaybackState.active) {
               if (current.isPlaying()) {
                  current.pause();
               } else {
                  current.start();
               }

               PlaybackState.notifyListeners();
            } else {
               // Stops the previous playback before the shared fields are pointed at the new
               // player and its source id.
               PlaybackState.stopPlayback();
               MediaPlayer player = new MediaPlayer();
               PlaybackState.player = player;
               PlaybackState.currentSource = id;
               PlaybackState.active = false;

               try {
                  // The audio is read from memory through ByteArrayDataSource. prepareAsync
                  // returns at once, and the listeners set here take over when preparation
                  // finishes, playback completes or an error occurs.
                  player.setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                  player.setDataSource(new ByteArrayDataSource(1, bytes));
                  player.setOnPreparedListener(new PlaybackStarter());
                  player.setOnCompletionListener(new PlaybackCompletionListener());
                  player.setOnErrorListener(new PlaybackErrorListener(0, onError));
                  player.prepareAsync();
               } catch (Exception e) {
                  PlaybackState.stopPlayback();
                  onError.invoke("Can't play audio · Save it or Open With");
               }

               // Listeners are notified on both the toggle path and the new-player path, so
               // observers see the changed state either way.
               PlaybackState.notifyListeners();
            }

            return Unit.INSTANCE;
         }
         case 1: {
            byte[] bytes = (byte[])value;
            Intrinsics.checkNotNullParameter(bytes, "b");
            MediaSaver.openFile(this.activity, bytes, this.attachment.mime, this.attachment.getExtension());
            return Unit.INSTANCE;
         }
         case 2: {
            byte[] bytes = (byte[])value;
            Intrinsics.checkNotNullParameter(bytes, "b");
            ThreadActivity activity = this.activity;
            activity.runOnUiThread((Runnable)(new BackgroundTask(activity, bytes, this.attachment, 6)));
            return Unit.INSTANCE;
         }
         default: {
            byte[] bytes = (byte[])value;
            Intrinsics.checkNotNullParameter(bytes, "b");
            // Normalises CRLF to LF, then removes line folding: a newline followed by a space or
            // tab joins the continuation onto the previous line. For example, "TEL:555\n 123"
            // becomes "TEL:555123".
            String text = StringsKt.replace(new String(bytes, Charsets.UTF_8), "\r\n", "\n", false);
            Pattern folding = Pattern.compile("\n[ \t]");
            Intrinsics.checkNotNullExpressionValue(folding, "compile(...)");
            String unfolded = folding.matcher(text).replaceAll("");
            Intrinsics.checkNotNullExpressionValue(unfolded, "replaceAll(...)");
            ArrayList lines = new ArrayList<>();

            for (String line : (List<String>)StringsKt.split(unfolded, new char[]{'\n'}, false, 0)) {
               // A line with no colon, or with a colon as its first character, has no property
               // name and is skipped.
               int colon = StringsKt.indexOf(line, ':', 0, false);
               if (colon <= 0) {
                  continue;
               }

               String property = line.substring(0, colon);
               Intrinsics.checkNotNullExpressionValue(property, "substring(...)");
               // Drops parameters after the first ';' and any group prefix before the last '.', so
               // "item1.TEL;TYPE=CELL" yields the key TEL.
               String upperName = StringsKt.substringBefore(property, ';', property).toUpperCase(Locale.ROOT);
               Intrinsics.checkNotNullExpressionValue(upperName, "toUpperCase(...)");
               String key = StringsKt.substringAfterLast(upperName, '.', upperName);
               String rawValue = line.substring(colon + 1);
               Intrinsics.checkNotNullExpressionValue(rawValue, "substring(...)");
               // Turns \n escapes into spaces and unescapes \, and \; then turns every remaining
               // ';' into a space, so escaped semicolons end up as spaces too. For example, the
               // ADR value ";;1 Main St;Town" trims to "1 Main St Town".
               String field = StringsKt.trim(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(rawValue, "\\n", " ", false), "\\,", ",", false), "\\;", ";", false), ";", " ", false)).toString();
               if (field.length() == 0) {
                  continue;
               }

               switch (key) {
                  case "FN":
                     // FN is inserted at the front so it becomes the dialog title. If several FN
                     // lines occur, the last one read ends up first.
                     lines.add(0, field);
                     break;
                  case "ADR":
                     lines.add("Address: ".concat(field));
                     break;
                  case "ORG":
                     lines.add("Organization: ".concat(field));
                     break;
                  case "TEL":
                     lines.add("Phone: ".concat(field));
                     break;
                  case "EMAIL":
                     lines.add("Email: ".concat(field));
                     break;
                  default:
                     break;
               }

               // Stops collecting once 20 entries exist, so long cards are cut short.
               if (lines.size() >= 20) {
                  break;
               }
            }

            DialogBuilder dialog = new DialogBuilder(this.activity);
            // The title is the first entry: the FN if one was found, otherwise the first labelled
            // line, which is then left out of the message.
            String first = (String)CollectionsKt.firstOrNull(lines);
            dialog.title = first == null ? "Contact Card" : first;
            int restCount = lines.size() - 1;
            List details;
            if (restCount <= 0) {
               details = CollectionsKt.emptyList();
            } else if (restCount == 1) {
               details = CollectionsKt.listOf(CollectionsKt.last(lines));
            } else {
               ArrayList rest = new ArrayList<>(restCount);
               int size = lines.size();
               for (int index = 1; index < size; index++) {
                  rest.add(lines.get(index));
               }
               details = rest;
            }

            String joined = CollectionsKt.joinToString(details, "\n", "", "", -1, "...", null);
            dialog.message = joined.length() == 0 ? "No phone or email" : joined;
            // Both actions reuse DialogClickListener3 with the same attachment and are told apart
            // by kind 0 for saving and 1 for opening with another app.
            dialog.setPositiveButton("Save Contact Card", new DialogClickListener3(this.activity, this.attachment, 0));
            dialog.setNeutralButton("Open With", new DialogClickListener3(this.activity, this.attachment, 1));
            dialog.setNegativeButton("Cancel", null);
            dialog.show();
            return Unit.INSTANCE;
         }
      }
   }
}

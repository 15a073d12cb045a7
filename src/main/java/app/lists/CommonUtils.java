/*
 * Static helpers for the list screens fall into four groups: host names and HTTP, TLS sessions,
 * building list rows and fonts, and choosing snap-scroll positions. canonicalHost hands any host
 * containing a colon to parseIpv6Address and prints the result in compressed form.
 * collectItemBounds walks a view tree, using collectChildEdges for nested containers, to gather
 * the edges that computeScrollOffset later passes to findNearestValue. parseIpv6Address and
 * sha256Hex rethrow checked exceptions unchanged through sneakyThrow. The helpers keep no shared
 * state, and subclasses only supply filter.
 */
package app.lists;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.BorderedBoxDrawable;
import app.core.ClickDispatcher;
import app.core.LinearContainer;
import app.core.SnapItem;
import app.core.ProjectionFunction;
import app.core.TextStyle;
import app.core.ThemeColors;
import app.core.TranscribeWorker;
import app.core.VerticalLayout;
import app.core.ViewFactory;
import app.core.WrapTextView;

import cc.raltador.morsehub.viewer.R;

import okhttp3.CipherSuite;
import okhttp3.Handshake;
import okhttp3.TlsVersion;

import okhttp3.internal.Util;

import okio.Buffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.IDN;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.ClassReference;
import kotlin.ranges.RangesKt;
import kotlin.reflect.KClass;
import kotlin.text.StringsKt;

public abstract class CommonUtils {
   /**
    * Returns a canonical host string or null. A colon-bearing host is parsed as IPv6, optionally
    * in brackets. Any other host is converted to ASCII through IDN, lowercased, and checked
    * character by character.
    */
   public static final String canonicalHost(String host) {
      int i = 0;
      boolean hasColon = host.contains(":");
      String result = null;
      int longestRunOffset = -1;
      // For example "[0:0:0:0:0:0:0:1]" is parsed between the brackets and comes back as "::1".
      if (hasColon) {
         InetAddress inetAddress;
         if (host.startsWith("[") && host.endsWith("]")) {
            inetAddress = parseIpv6Address(host, 1, host.length() - 1);
         } else {
            inetAddress = parseIpv6Address(host, 0, host.length());
         }

         if (inetAddress == null) {
            return null;
         }

         byte[] address = inetAddress.getAddress();
         if (address.length == 16) {
            // Find the longest run of zero groups; it is written as "::".
            int longestRunLength = 0;
            int runEnd;
            // Runs are scanned in 2-byte group steps, so a run always starts on a group boundary;
            // because the test is strictly greater, the first of two equally long runs wins.
            for (int runStart = 0; runStart < address.length; runStart = runEnd + 2) {
               for (runEnd = runStart; runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0; runEnd += 2) {
               }

               int runLength = runEnd - runStart;
               // Only runs of at least two zero groups (4 bytes) are compressed, so
               // "1:0:2:0:0:0:0:3" keeps its lone 0 group and becomes "1:0:2::3".
               if (runLength > longestRunLength && runLength >= 4) {
                  longestRunOffset = runStart;
                  longestRunLength = runLength;
               }
            }

            Buffer buffer = new Buffer();
            // Trace for 2001:db8:0:0:0:0:0:1: the run is offset 4, length 10; the loop writes
            // "2001", ":db8", then ":" at offset 4, jumps to 14, and writes ":1", giving
            // "2001:db8::1".
            while (i < address.length) {
               if (i == longestRunOffset) {
                  buffer.writeByte(58);
                  i += longestRunLength;
                  // When the zero run reaches the end, the jump lands on 16 and a second colon is
                  // needed, so "1:0:0:0:0:0:0:0" prints as "1::".
                  if (i == 16) {
                     buffer.writeByte(58);
                  }
                  continue;
               }

               if (i > 0) {
                  buffer.writeByte(58);
               }

               byte high = address[i];
               // okio writes the group in lowercase hex without leading zeros, so bytes 0x0d 0xb8
               // print as "db8" and an all-zero group prints as "0".
               buffer.writeHexadecimalUnsignedLong((high & 0xff) << 8 | address[i + 1] & 0xff);
               i += 2;
            }

            return buffer.readUtf8();
         }

         if (address.length != 4) {
            throw new AssertionError("Invalid IPv6 address: '" + host + "'");
         }

         return inetAddress.getHostAddress();
      }

      // IDN.toASCII throws IllegalArgumentException for labels it cannot convert; the catch leaves
      // result null.
      try {
         String ascii = IDN.toASCII(host);
         Locale locale = Locale.US;
         String lower = ascii.toLowerCase(locale);
         if (lower.length() == 0) {
            return null;
         }

         int length = lower.length();
         for (int index = 0; index < length; index++) {
            char c = lower.charAt(index);
            // Any control character, non-ASCII character or one of these delimiter characters
            // makes the whole host invalid, and result is still null here.
            if (c <= 31 || c >= 127 || " #%/:?@[\\]".indexOf(c) != -1) {
               return result;
            }
         }

         result = lower;
      } catch (IllegalArgumentException e) {
      }

      return result;
   }

   /**
    * Returns a detached snapshot of the next match at or after from, or null when there is none,
    * so the matcher can be reused without changing the result.
    */
   public static final MatchResult findMatch(Matcher matcher, int from, CharSequence input) {
      return matcher.find(from) ? matcher.toMatchResult() : null;
   }

   /**
    * Builds one tappable option row: a label that takes the free width and, when selected, a 24dp
    * check icon at the end. The tag lets callers find the row, and onClick runs through a
    * ClickDispatcher.
    */
   public static LinearLayout createChipLayout(Activity activity, CharSequence label, boolean selected, String tag, Function0 onClick) {
      LinearLayout layout = new LinearLayout(activity);
      ThemeColors colors = ViewFactory.getColorScheme(activity);
      layout.setOrientation(LinearLayout.HORIZONTAL);
      layout.setGravity(Gravity.CENTER_VERTICAL);
      BorderedBoxDrawable ripple = ViewFactory.createRippleConfig(activity, 0, 0, 0.0F, 31);
      layout.setBackground(ViewFactory.createStateDrawable(null, ripple, ripple));
      layout.setPadding(ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 10));
      // 48dp keeps the row at a usable touch-target height even for short labels.
      layout.setMinimumHeight(ViewFactory.dpToPx(activity, 48));
      layout.setFocusable(true);
      layout.setClickable(true);
      layout.setTag(tag);
      // Accessibility services read the selected state from the description because the check icon
      // alone carries no text.
      layout.setContentDescription(selected ? label + ", selected" : label);
      layout.setOnClickListener(new ClickDispatcher(onClick, 0));
      TextStyle style = TextStyle.BODY;
      // The selected row's label is drawn at weight 600 and the others at 400.
      int weight = selected ? 600 : 400;
      WrapTextView labelView = ViewFactory.createLabel(activity, label, style, colors.ink, weight);
      labelView.setPacks(false);
      // Zero width with weight 1 lets the label fill whatever the optional check icon leaves,
      // pushing the icon to the right edge.
      layout.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
      if (selected) {
         ImageView check = ViewFactory.createIcon(activity, R.drawable.ic_check, 24, colors.accent);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 24), ViewFactory.dpToPx(activity, 24));
         params.leftMargin = ViewFactory.dpToPx(activity, 8);
         layout.addView(check, params);
      }

      return layout;
   }

   /**
    * Forward picks the smallest value at or above current, backward the largest at or below it,
    * ignoring values outside [min, max]. A backward result then follows previousValues. Example:
    * values [0, 100, 250], current 200, range 0..300, backward gives 100; with previousValues
    * {100=40} it moves to 40, then stops because 40 has no entry.
    */
   public static int findNearestValue(List<Integer> values, int current, int min, int max, boolean forward, Map<Integer, Integer> previousValues) {
      Integer best = null;
      for (Number number : values) {
         int value = number.intValue();
         if (value >= min && value <= max) {
            if (forward) {
               if (value >= current && (best == null || value < best.intValue())) {
                  best = value;
               }
               continue;
            }

            if (value <= current && (best == null || value > best.intValue())) {
               best = value;
            }
         }
      }

      if (best != null) {
         int result = best;
         if (!forward) {
            // Walk back through the chain of earlier values while they stay in range.
            while (true) {
               Integer previous = previousValues.get(result);
               if (previous == null) {
                  return result;
               }

               int previousValue = previous;
               // A step is taken only to a value that is in range and strictly smaller, so the
               // chain always terminates even if previousValues contains a cycle.
               if (previousValue < min || previousValue >= result) {
                  break;
               }

               result = previousValue;
            }

            return result;
         }

         return result;
      }

      // With no candidate in range, the position stays where it was.
      return current;
   }

   /**
    * Returns the text with whitespace collapsed and trimmed, or "" when all that is left is one or
    * more bracketed groups. Example: "[Music]  (applause)" becomes "", while "Hello [x]" is
    * returned as "Hello [x]". An opener "[" or "(" may close with either "]" or ")", and each
    * group holds at most 40 characters.
    */
   public static String stripBracketedText(String text) {
      Pattern whitespace = Pattern.compile("\\s+");
      String collapsed = whitespace.matcher(text).replaceAll(" ");
      String trimmed = StringsKt.trim(collapsed).toString();
      Pattern singleBracket = Pattern.compile("^[\\[(][^\\])]{0,40}[\\])]$");
      if (!singleBracket.matcher(trimmed).matches()) {
         Pattern bracketGroups = Pattern.compile("^(\\s*[\\[(][^\\])]{0,40}[\\])]\\s*)+$");
         if (!bracketGroups.matcher(trimmed).matches()) {
            return trimmed;
         }
      }

      return "";
   }

   /**
    * Returns the first byte offset from a Content-Range header only when the range runs to the
    * last byte of a body of totalLength bytes; otherwise -1. Example: "bytes 500-999/1000" with
    * totalLength 1000 yields 500, while "bytes 500-998/1000" yields -1.
    */
   public static long parseContentRangeStart(String header, long totalLength) {
      // The 12-digit limit keeps every group within long range, so the parseLong calls below
      // cannot overflow.
      Pattern pattern = Pattern.compile("^bytes (\\d{1,12})-(\\d{1,12})/(\\d{1,12})$");
      long start = -1L;
      if (header != null) {
         String trimmed = StringsKt.trim(header).toString();
         if (trimmed != null) {
            Matcher matcher = pattern.matcher(trimmed);
            Matcher match;
            if (!matcher.matches()) {
               match = null;
            } else {
               match = matcher;
            }

            if (match == null) {
               return -1L;
            }

            String first = match.group(1);
            String last = match.group(2);
            if (Long.parseLong(match.group(3)) == totalLength && Long.parseLong(last) == totalLength - 1L
                    && Long.parseLong(first) <= Long.parseLong(last)) {
               start = Long.parseLong(first);
            }
         }
      }

      return start;
   }

   /**
    * Parses input[pos, limit) as IPv6 text into 16 bytes, or returns null on any syntax error. b
    * is the next byte to fill, compress is the byte offset just after a "::", and groupOffset is
    * where the current group's text starts.
    */
   public static final InetAddress parseIpv6Address(String input, int pos, int limit) {
      try {
         byte[] address = new byte[16];
         int b = 0;
         int compress = -1;
         int groupOffset = -1;
         while (pos < limit) {
            // Sixteen bytes already filled with more text left means too many groups.
            if (b == 16) {
               return null;
            }

            int afterColons = pos + 2;
            // Only one "::" is allowed. It reserves one zero group by advancing b by 2; the
            // remaining zeros are inserted after the loop.
            if (afterColons <= limit && input.startsWith("::", pos)) {
               if (compress != -1) {
                  return null;
               }

               b += 2;
               if (afterColons == limit) {
                  compress = b;
                  break;
               }

               compress = b;
               groupOffset = afterColons;
            } else {
               // Every group after the first must follow a ":"; a "." here means the text since
               // groupOffset was really the start of an IPv4 tail.
               if (b != 0) {
                  if (!input.startsWith(":", pos)) {
                     if (input.startsWith(".", pos)) {
                        // An embedded IPv4 address replaces the last group that was read as hex.
                        int addressOffset;
                        // The tail overwrites the 2 bytes just written from the misread hex group
                        // and rereads that text as decimal octets separated by dots.
                        int ipv4Start = addressOffset = b - 2;
                        int end;
                        for (; groupOffset < limit; groupOffset = end) {
                           if (addressOffset == 16) {
                              return null;
                           }

                           if (addressOffset != ipv4Start) {
                              if (input.charAt(groupOffset) != '.') {
                                 return null;
                              }

                              groupOffset++;
                           }

                           int octet = 0;
                           for (end = groupOffset; end < limit; end++) {
                              char c = input.charAt(end);
                              if (c < 48 || c > 57) {
                                 break;
                              }

                              // A digit after a leading 0 is rejected, so "01" fails while "0" and
                              // "10" are accepted.
                              if (octet == 0 && groupOffset != end) {
                                 return null;
                              }

                              octet = octet * 10 + c - 48;
                              if (octet > 255) {
                                 return null;
                              }
                           }

                           if (end - groupOffset == 0) {
                              return null;
                           }

                           address[addressOffset] = (byte) octet;
                           addressOffset++;
                        }

                        // Exactly four octets must land in the two groups' space; the IPv4 tail
                        // also ends parsing, so nothing may follow it.
                        if (addressOffset == b + 2) {
                           b += 2;
                           break;
                        }
                     }

                     return null;
                  }

                  pos++;
               }

               groupOffset = pos;
            }

            // One hex group of 1 to 4 digits is read; "12345" or an empty group fails.
            pos = groupOffset;
            int groupValue = 0;
            for (; pos < limit; pos++) {
               int hexDigit = Util.parseHexDigit(input.charAt(pos));
               if (hexDigit == -1) {
                  break;
               }

               groupValue = (groupValue << 4) + hexDigit;
            }

            int groupLength = pos - groupOffset;
            if (groupLength == 0 || groupLength > 4) {
               return null;
            }

            int next = b + 1;
            address[b] = (byte) (groupValue >>> 8 & 0xff);
            b += 2;
            address[next] = (byte) (groupValue & 0xff);
         }

         // A short address is valid only with "::". Trace for "1::2": bytes 0-1 get 1, "::" sets
         // b=4 and compress=4, and bytes 4-5 get 2. The bytes after compress are then moved to
         // 14-15 and 4-13 are zeroed.
         if (b != 16) {
            if (compress == -1) {
               return null;
            }

            int shifted = b - compress;
            System.arraycopy(address, compress, address, 16 - shifted, shifted);
            Arrays.fill(address, compress, 16 - b + compress, (byte) 0);
         }

         return InetAddress.getByAddress(address);
      } catch (Throwable thrown) {
         // Any exception leaves the method unchanged even though none is declared.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Walks the view tree and sets the app font on every TextView except EditText, descending into
    * each ViewGroup. Buttons get weight 600, which selects the semibold face; other labels get
    * 400, which selects regular.
    */
   public static final void applyTypeface(Activity activity, View view) {
      if (view instanceof TextView && !(view instanceof EditText)) {
         TextView textView = (TextView) view;
         int weight;
         if (view instanceof Button) {
            weight = 600;
         } else {
            weight = 400;
         }

         int fontRes = weight >= 700 ? R.font.atkinson_bold : weight >= 500 ? R.font.atkinson_semibold : R.font.atkinson_regular;
         Typeface font;
         try {
            // If loading the font resource throws, the system sans-serif family is used instead,
            // so a missing font never breaks the screen.
            font = activity.getResources().getFont(fontRes);
         } catch (Exception e) {
            font = Typeface.create("sans-serif", weight >= 700 ? Typeface.BOLD : Typeface.NORMAL);
         }

         textView.setTypeface(font);
      }

      if (view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup) view;
         int childCount = group.getChildCount();

         for (int index = 0; index < childCount; ++index) {
            View child = group.getChildAt(index);
            applyTypeface(activity, child);
         }
      }
   }

   /**
    * Returns "" when recognised text is one of TranscribeWorker.hallucinations and the audio was
    * near-silent; otherwise it returns the text unchanged. Empty text is returned at once.
    */
   public static String filterSilentPhrase(String text, float[] pcm) {
      if (text.length() != 0) {
         // With no samples the energy test is skipped and the text goes straight to the phrase
         // check.
         if (pcm.length != 0) {
            // The sum of squares gives the RMS level; that level must stay below 0.004 and the
            // largest absolute sample below 0.05 for the audio to count as silent.
            double sumSquares = 0.0;
            float peak = 0.0F;
            for (float sample : pcm) {
               double value = sample;
               sumSquares += value * value;
               if (sample < 0.0F) {
                  sample = -sample;
               }

               if (sample > peak) {
                  peak = sample;
               }
            }

            // Only near-silent audio is checked against known hallucinated phrases.
            if (!(Math.sqrt(sumSquares / pcm.length) < 0.004000000189989805) || !(peak < 0.05F)) {
               return text;
            }
         }

         // Normalises before the lookup: lowercase, hyphens become spaces, anything but a-z and
         // space is dropped, and spaces are collapsed, so "Good-Bye, ALL." is looked up as "good
         // bye all".
         String lower = text.toLowerCase(Locale.ROOT);
         String spaced = lower.replace('-', ' ');
         Pattern nonLetters = Pattern.compile("[^a-z ]");
         String lettersOnly = nonLetters.matcher(spaced).replaceAll("");
         Pattern whitespace = Pattern.compile("\\s+");
         String collapsed = whitespace.matcher(lettersOnly).replaceAll(" ");
         String normalized = StringsKt.trim(collapsed).toString();
         if (TranscribeWorker.hallucinations.contains(normalized)) {
            text = "";
         }
      }

      return text;
   }

   /**
    * Builds an OkHttp Handshake from a finished session, rejecting sessions with no negotiated
    * cipher suite or protocol. Missing certificates become empty lists.
    */
   public static Handshake handshakeFromSession(SSLSession sslSession) throws IOException {
      List emptyList = CollectionsKt.emptyList();
      String cipherSuite = sslSession.getCipherSuite();
      if (cipherSuite == null) {
         throw new IllegalStateException("cipherSuite == null".toString());
      }

      // The NULL suite means no cipher was negotiated, so it is reported as an IOException rather
      // than a handshake.
      if (cipherSuite.equals("TLS_NULL_WITH_NULL_NULL") || cipherSuite.equals("SSL_NULL_WITH_NULL_NULL")) {
         throw new IOException("cipherSuite == ".concat(cipherSuite));
      }

      // Maps the Java suite and protocol names to OkHttp's enum-like values.
      CipherSuite suite = CipherSuite.Companion.forJavaName(cipherSuite);
      String protocol = sslSession.getProtocol();
      if (protocol == null) {
         throw new IllegalStateException("tlsVersion == null".toString());
      }

      if ("NONE".equals(protocol)) {
         throw new IOException("tlsVersion == NONE");
      }

      TlsVersion tlsVersion = TlsVersion.Companion.forJavaName(protocol);
      List peerCertificates;
      // An unauthenticated peer throws SSLPeerUnverifiedException, which is treated the same as
      // having no peer certificates.
      try {
         Certificate[] peer = sslSession.getPeerCertificates();
         if (peer != null) {
            peerCertificates = Util.immutableListOf(Arrays.copyOf(peer, peer.length));
         } else {
            peerCertificates = emptyList;
         }
      } catch (SSLPeerUnverifiedException e) {
         peerCertificates = emptyList;
      }

      // The certificates are copied into immutable lists, so later changes to the session arrays
      // are not seen.
      Certificate[] local = sslSession.getLocalCertificates();
      List localCertificates;
      if (local != null) {
         localCertificates = Util.immutableListOf(Arrays.copyOf(local, local.length));
      } else {
         localCertificates = emptyList;
      }

      return Handshake.get(tlsVersion, suite, peerCertificates, localCertificates);
   }

   /**
    * Returns the Java class for a KClass, replacing each primitive, including void, with its
    * wrapper class; non-primitive classes are returned as they are.
    */
   public static final Class getBoxedClass(KClass kClass) {
      // The cast needs a KClass backed by Kotlin's ClassReference; any other implementation throws
      // ClassCastException.
      Class type = ((ClassReference) kClass).getJClass();
      if (!type.isPrimitive()) {
         return type;
      }

      switch (type.getName()) {
         case "double":
            type = Double.class;
            break;
         case "int":
            type = Integer.class;
            break;
         case "byte":
            type = Byte.class;
            break;
         case "char":
            type = Character.class;
            break;
         case "long":
            type = Long.class;
            break;
         case "void":
            type = Void.class;
            break;
         case "boolean":
            type = Boolean.class;
            break;
         case "float":
            type = Float.class;
            break;
         case "short":
            type = Short.class;
            break;
         default:
            break;
      }

      return type;
   }

   /**
    * Returns the last value reached from start by whole steps without passing end. Positive step:
    * start 0, end 10, step 3 gives 9; start 1 gives 10. If start is not below end, end comes back
    * unchanged.
    */
   public static final int alignToStep(int start, int end, int step) {
      if (step > 0) {
         if (start < end) {
            int endMod = end % step;
            // Java's % keeps the dividend's sign, so each remainder is shifted into [0, step)
            // before the difference is taken.
            int endPositive = endMod < 0 ? endMod + step : endMod;
            int startMod = start % step;
            int difference = (endPositive - (startMod < 0 ? startMod + step : startMod)) % step;
            end -= difference < 0 ? difference + step : difference;
         }
      } else {
         // Step 0 would loop forever, so it is rejected; any negative step continues below.
         if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
         }

         // Negative step: start 10, end 0, step -3 has remainders 1 and 0, so end moves up to 1,
         // the last of 10, 7, 4, 1.
         if (start > end) {
            int positiveStep = -step;
            int startMod = start % positiveStep;
            int startPositive = startMod < 0 ? startMod + positiveStep : startMod;
            int endMod = end % positiveStep;
            int difference = (startPositive - (endMod < 0 ? endMod + positiveStep : endMod)) % positiveStep;
            end += difference < 0 ? difference + positiveStep : difference;
         }
      }

      return end;
   }

   public static boolean isDebugEnabled() {
      return BuildFlags.debug;
   }

   /**
    * Formats a minute-of-day count as 12-hour clock text, wrapping every 1440 minutes. Example:
    * 780 gives "1:00 PM", and 1445 wraps to 5, giving "12:05 AM". Locale.US keeps the digits
    * ASCII.
    */
   public static String formatMinutesOfDay(int minutes) {
      int minuteOfDay = minutes % 1440;
      int hour = minuteOfDay / 60;
      int minute = minuteOfDay % 60;
      int hour12 = hour % 12;
      int displayHour = hour12 == 0 ? 12 : hour12;
      return String.format(Locale.US, "%d:%02d %s",
              displayHour, minute, hour < 12 ? "AM" : "PM");
   }

   /**
    * Builds a settings-style row: a 20dp tinted icon, a title with an optional subtitle, and an
    * optional value at the right edge. A 1-pixel divider is stacked underneath inside a vertical
    * container.
    */
   public static LinearLayout createTitleRow(Activity activity, int iconRes, int iconTint, CharSequence title, CharSequence subtitle, String value, int valueColor, int titleMaxLines) {
      ViewFactory factory = ViewFactory.INSTANCE;
      ThemeColors colors = ViewFactory.getColorScheme(activity);
      LinearLayout container = new LinearLayout(activity);
      container.setOrientation(LinearLayout.VERTICAL);
      LinearLayout row = ViewFactory.createHorizontalLayout(activity);
      row.setPadding(ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 10));
      row.setMinimumHeight(ViewFactory.getMinTouchSize(activity));
      ImageView icon = ViewFactory.createIcon(activity, iconRes, 20, iconTint);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 20), ViewFactory.dpToPx(activity, 20));
      iconParams.rightMargin = ViewFactory.dpToPx(activity, 12);
      row.addView(icon, iconParams);
      LinearLayout textColumn = new LinearLayout(activity);
      textColumn.setOrientation(LinearLayout.VERTICAL);
      TextStyle style = TextStyle.SUBHEAD;
      TextView titleView = ViewFactory.createLabel(activity, title, style, colors.ink, 600);
      // Titles longer than titleMaxLines end with an ellipsis rather than growing the row.
      titleView.setMaxLines(titleMaxLines);
      TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
      titleView.setEllipsize(truncateAt);
      textColumn.addView(titleView);
      // A null subtitle adds nothing, leaving the title alone in the text column.
      if (subtitle != null) {
         TextView subtitleView = ViewFactory.createColoredLabel(factory, activity, subtitle, TextStyle.FOOTNOTE, colors.ink2, 8);
         subtitleView.setMaxLines(2);
         subtitleView.setEllipsize(truncateAt);
         int topMargin = ViewFactory.dpToPx(activity, 2);
         textColumn.addView(subtitleView, ViewFactory.createLinearParams(factory, 0.0F, topMargin, 0, 0, 0, 119));
      }

      // The text column takes all remaining width, so the value label sits against the right edge
      // and keeps its single line.
      row.addView(textColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
      if (value != null) {
         TextView valueView = ViewFactory.createLabel(activity, value, style, valueColor, 600);
         valueView.setMaxLines(1);
         LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         valueParams.leftMargin = ViewFactory.dpToPx(activity, 12);
         row.addView(valueView, valueParams);
      }

      container.addView(row);
      View divider = ViewFactory.createDivider(activity);
      // The divider is 1 pixel tall and inset 14dp to line up with the row padding.
      LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
      dividerParams.leftMargin = ViewFactory.dpToPx(activity, 14);
      dividerParams.rightMargin = ViewFactory.dpToPx(activity, 14);
      container.addView(divider, dividerParams);
      return container;
   }

   /**
    * Returns true for every method except exactly "GET" and "HEAD"; the comparison is
    * case-sensitive.
    */
   public static final boolean requiresRequestBody(String method) {
      return !method.equals("GET") && !method.equals("HEAD");
   }

   /**
    * Picks the next snap position for a scroll. The offset is clamped to [0, maxOffset], and stops
    * are searched from one span above viewportTop up to upperLimit. Example: stops [0, 300, 600],
    * current 450, viewportTop 500, span 400, upperLimit 1000, maxOffset 800, forward: the window
    * is 100..800 and the result is 600.
    */
   public static int computeScrollOffset(List<Integer> stops, int current, int upperLimit, int viewportTop, int viewportSpan, int maxOffset, boolean forward, HashMap<Integer, Integer> previousStops) {
      int max = Math.max(0, maxOffset);
      int clamped = RangesKt.coerceIn(current, 0, max);
      int lower = Math.max(0, viewportTop - viewportSpan);
      int upper = Math.min(upperLimit, max);
      // An empty window leaves nothing to snap to, so only the clamped offset is returned.
      if (lower > upper) {
         return clamped;
      }

      return RangesKt.coerceIn(findNearestValue(stops, clamped, lower, upper, forward, previousStops), 0, max);
   }

   /**
    * Appends, in child order, the top and bottom of every leaf that is not GONE, shifted by offset
    * into the caller's coordinates.
    */
   public static final void collectChildEdges(ViewGroup group, int offset, ArrayList<Integer> tops, ArrayList<Integer> bottoms) {
      int childCount = group.getChildCount();

      for (int index = 0; index < childCount; ++index) {
         View child = group.getChildAt(index);
         // Invisible children still count.
         if (child.getVisibility() != View.GONE) {
            // Nested LinearContainers are flattened by adding their top to offset, so deep leaves
            // still report positions relative to the outermost group.
            if (child instanceof LinearContainer) {
               collectChildEdges((ViewGroup) child, ((LinearContainer) child).getTop() + offset, tops, bottoms);
            } else {
               tops.add(Integer.valueOf(child.getTop() + offset));
               bottoms.add(Integer.valueOf(child.getBottom() + offset));
            }
         }
      }
   }

   /**
    * Adds one SnapItem per visible leaf and flattens VerticalLayout children, passing their top
    * as extra offset.
    */
   public static final void collectItemBounds(ArrayList<SnapItem> items, ViewGroup group, int offset) {
      int childCount = group.getChildCount();

      for (int index = 0; index < childCount; ++index) {
         View child = group.getChildAt(index);
         if (child.getVisibility() != View.GONE) {
            if (child instanceof VerticalLayout) {
               collectItemBounds(items, (ViewGroup) child, ((VerticalLayout) child).getTop() + offset);
            } else {
               ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
               ViewGroup.MarginLayoutParams marginParams;
               if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                  marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
               } else {
                  marginParams = null;
               }

               // The top margin is subtracted from the item's start so snapping shows the gap
               // above it.
               int topMargin = marginParams != null ? marginParams.topMargin : 0;
               ArrayList<Integer> tops = new ArrayList<>();
               ArrayList<Integer> bottoms = new ArrayList<>();
               if (child instanceof LinearContainer) {
                  collectChildEdges((ViewGroup) child, ((LinearContainer) child).getTop() + offset, tops, bottoms);
               }

               // The first item always starts at 0 so snapping can return to the very top. The
               // boolean marks plain text: a TextView that is neither a Button nor focusable.
               items.add(new SnapItem(items.isEmpty() ? 0 : child.getTop() + offset - topMargin, tops,
                       child instanceof TextView && !(child instanceof Button) && !((TextView) child).isFocusable(),
                       child.getTop() + offset, child.getBottom() + offset, bottoms));
            }
         }
      }
   }

   /**
    * Returns the SHA-256 of the file's contents as joined hex text. A missing or unreadable file,
    * like any other exception, is rethrown unchecked.
    */
   public static String sha256Hex(File file) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         FileInputStream stream = new FileInputStream(file);
         try {
            // Reading in 64 KiB chunks keeps memory use fixed whatever the file size.
            byte[] buffer = new byte[65536];
            while (true) {
               int read = stream.read(buffer);
               if (read < 0) {
                  break;
               }

               digest.update(buffer, 0, read);
            }
         } catch (Throwable e) {
            // closeFinally closes the stream and attaches a close failure to the original
            // exception as suppressed, so the read error is the one propagated.
            try {
               throw e;
            } finally {
               CloseableKt.closeFinally(stream, e);
            }
         }

         CloseableKt.closeFinally(stream, null);
         byte[] hash = digest.digest();
         // The limit of -1 means every byte is joined with no separator and no truncation.
         return ArraysKt.joinToString(hash, "", "", "", -1, "...", ProjectionFunction.BYTE_TO_HEX);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns true only when a particular launcher package is installed and the browser package's
    * enabled setting cannot be read or is disabled, either by the system or by the user. Any other
    * exception yields false.
    */
   public static boolean isBrowserDisabled(Context ctx) {
      boolean disabled = true;
      boolean result = false;
      try {
         boolean launcherInstalled;
         try {
            ctx.getPackageManager().getPackageInfo("com.sonim.borqs.launcher", 0);
            launcherInstalled = true;
         } catch (PackageManager.NameNotFoundException e) {
            launcherInstalled = false;
         }

         if (launcherInstalled) {
            Integer setting;
            try {
               // getApplicationEnabledSetting throws IllegalArgumentException for an unknown
               // package; the null this produces keeps disabled true.
               setting = ctx.getPackageManager().getApplicationEnabledSetting("com.android.browser");
            } catch (IllegalArgumentException e) {
               setting = null;
            }

            if (setting != null && setting.intValue() != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && setting.intValue() != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
               disabled = false;
            }
         } else {
            disabled = false;
         }

         result = disabled;
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Subclasses decide which items match the query and return them.
    */
   public abstract List filter(List items, String query);

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // The settings action for a kind no row uses: nothing to do.
   public static Object fallbackAction(Activity activity) {
      return kotlin.Unit.INSTANCE;
   }
}

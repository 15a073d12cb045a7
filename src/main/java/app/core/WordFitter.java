/*
 * Takes one line of text, splits it on " · " and, if it is too wide, rebuilds it with line breaks
 * chosen by a caller-supplied width measurer. Segments that fit alone are kept whole with
 * non-breaking spaces and packed onto shared lines; wider segments are laid out word by word. The
 * measurer is called again for each segment and each join tried, so its cost grows with segment
 * and word count.
 */
package app.core;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/** Re-breaks a " · " separated line so that each output line fits the given width. */
public final class WordFitter extends Lambda implements Function1 {
    public final float maxWidth;
    public final Function1 measurer;

    public WordFitter(float maxWidth, Function1 measurer) {
        super(1);
        this.maxWidth = maxWidth;
        this.measurer = measurer;
    }

    @Override
    public final Object invoke(Object it) {
        String text = (String) it;
        Intrinsics.checkNotNullParameter(text, "it");
        Iterable parts = StringsKt.split(text, new String[]{" · "}, false, 0);
        ArrayList<String> segments = new ArrayList<>();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                segments.add((String) part);
            }
        }
        // Text with fewer than two non-empty segments, or text that already fits, is returned
        // unchanged, even when one segment is too wide.
        if (segments.size() < 2 || ((Number) this.measurer.invoke(text)).floatValue() <= this.maxWidth) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        String line = "";
        for (String segment : segments) {
            if (((Number) this.measurer.invoke(segment)).floatValue() <= this.maxWidth) {
                // Keep a segment that fits on one line together with non-breaking spaces.
                String joined = StringsKt.replace(segment, ' ', (char) 160, false);
                // line holds the current output line and is measured before each join; if "A · B"
                // exceeds maxWidth but A and B each fit, the result is "A\nB".
                if (line.length() == 0) {
                    sb.append(joined);
                    line = joined;
                } else if (((Number) this.measurer.invoke(line + "\u00A0·\u00A0" + joined)).floatValue() <= this.maxWidth) {
                    sb.append("\u00A0·\u00A0");
                    sb.append(joined);
                    line = line + "\u00A0·\u00A0" + joined;
                } else {
                    sb.append('\n');
                    sb.append(joined);
                    line = joined;
                }
            } else {
                // An over-wide segment continues from the current line: its first word joins with
                // the non-breaking dot separator or a line break, and later words join with a
                // space. When a later word overflows, a plain space is written instead of a break,
                // leaving that wrap to the view.
                String current = line;
                int i = 0;
                for (Object token : StringsKt.split(segment, new char[]{' '}, false, 0)) {
                    String word = (String) token;
                    int next = i + 1;
                    if (word.length() != 0) {
                        if (current.length() == 0) {
                            sb.append(word);
                        } else {
                            String separator = i == 0 ? "\u00A0·\u00A0" : " ";
                            if (((Number) this.measurer.invoke(current + separator + word)).floatValue() <= this.maxWidth) {
                                sb.append(separator);
                                sb.append(word);
                                current = current + separator + word;
                                i = next;
                                continue;
                            } else {
                                sb.append(i == 0 ? '\n' : ' ');
                                sb.append(word);
                            }
                        }
                        // After a break, current restarts at the word; a word wider than maxWidth
                        // is still written whole.
                        current = word;
                        i = next;
                    } else {
                        i = next;
                    }
                }
                // The running line carries over, so the next segment is measured against what this
                // one left.
                line = current;
            }
        }
        String result = sb.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }
}

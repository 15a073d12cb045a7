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

    /**
     * Lines with fewer than two non-empty segments, or that already fit, come back unchanged;
     * empty segments are dropped.
     */
    @Override
    public final Object invoke(Object it) {
        String text = (String) it;
        Intrinsics.checkNotNullParameter(text, "it");
        Iterable parts = StringsKt.split(text, new String[]{" · "}, false, 0);
        ArrayList<String> arrayList = new ArrayList<>();
        for (Object obj : parts) {
            if (((String) obj).length() > 0) {
                arrayList.add((String) obj);
            }
        }
        if (arrayList.size() < 2 || ((Number) this.measurer.invoke(text)).floatValue() <= this.maxWidth) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        String str = "";
        for (String str2 : arrayList) {
            if (((Number) this.measurer.invoke(str2)).floatValue() <= this.maxWidth) {
                // Keep a segment that fits on one line together with non-breaking spaces.
                String joined = StringsKt.replace(str2, ' ', (char) 160, false);
                // str holds the current output line and is measured before each join; if "A · B"
                // exceeds maxWidth but A and B each fit, the result is "A\nB".
                if (str.length() == 0) {
                    sb.append(joined);
                    str = joined;
                } else if (((Number) this.measurer.invoke(str + "\u00A0·\u00A0" + joined)).floatValue() <= this.maxWidth) {
                    sb.append("\u00A0·\u00A0");
                    sb.append(joined);
                    str = str + "\u00A0·\u00A0" + joined;
                } else {
                    sb.append('\n');
                    sb.append(joined);
                    str = joined;
                }
            } else {
                // A segment too wide on its own is broken on plain spaces; empty tokens from
                // doubled spaces still advance i, so i == 0 only for its first token.
                String str3 = str;
                int i = 0;
                for (Object word : StringsKt.split(str2, new char[]{' '}, false, 0)) {
                    String str4 = (String) word;
                    int i2 = i + 1;
                    if (str4.length() != 0) {
                        if (str3.length() == 0) {
                            sb.append(str4);
                        } else {
                            String str5 = i == 0 ? "\u00A0·\u00A0" : " ";
                            if (((Number) this.measurer.invoke(str3 + str5 + str4)).floatValue() <= this.maxWidth) {
                                sb.append(str5);
                                sb.append(str4);
                                str3 = str3 + str5 + str4;
                                i = i2;
                                continue;
                            } else {
                                // Its first word starts a new line; a later word that overflows
                                // gets a space, leaving that break to the TextView, while
                                // measuring restarts from the word.
                                sb.append(i == 0 ? '\n' : ' ');
                                sb.append(str4);
                            }
                        }
                        str3 = str4;
                        i = i2;
                    } else {
                        i = i2;
                    }
                }
                str = str3;
            }
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return sb2;
    }
}

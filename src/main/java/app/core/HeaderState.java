/*
 * Immutable bundle of header text fields, a list of lines with a separately supplied count, an
 * enabled flag and a QrMatrix style, all filled once by the constructor.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class HeaderState {
    public final boolean isEnabled;
    public final String title;
    public final String appLine;
    public final String subtitle;
    public final String footer;
    public final List lines;
    public final int lineCount;
    public final QrMatrix style;

    /**
     * Only title and appLine are checked for null, so construction fails fast on those two. The
     * other strings and lines may be null, and the lines list is stored as passed. lineCount is
     * taken as given, not computed from lines.
     */
    public HeaderState(boolean enabled, String title, String appLine, String subtitle, String footer, ArrayList lines, int lineCount, ArrayList list, QrMatrix style) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(appLine, "appLine");
        this.isEnabled = enabled;
        this.title = title;
        this.appLine = appLine;
        this.subtitle = subtitle;
        this.footer = footer;
        this.lines = lines;
        this.lineCount = lineCount;
        this.style = style;
    }
}

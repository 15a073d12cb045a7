package app.core;

import java.util.ArrayList;
import java.util.List;

// One item of a SnapScrollView's content, as CommonUtils.collectItemBounds finds it: where a
// scroll may stop for it, the tops and bottoms of its rows (a divided card's), whether it is plain
// text, and its own top and bottom.
public final class SnapItem {
    public final int snapTop;
    public final List rowTops;
    public final boolean plainText;
    public final int start;
    public final int end;
    public final List rowBottoms;

    /**
     * Both lists are stored as passed, and start and end are kept without any range check.
     */
    public SnapItem(int snapTop, ArrayList rowTops, boolean plainText, int start, int end, ArrayList rowBottoms) {
        this.snapTop = snapTop;
        this.rowTops = rowTops;
        this.plainText = plainText;
        this.start = start;
        this.end = end;
        this.rowBottoms = rowBottoms;
    }
}

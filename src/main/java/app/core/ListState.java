package app.core;

import java.util.ArrayList;
import java.util.List;

// Result of handling a list response.
public final class ListState {
    public final int count;
    public final List items;
    public final boolean complete;
    public final int start;
    public final int end;
    public final List tags;

    /**
     * Both lists are stored as passed, and start and end are kept without any range check.
     */
    public ListState(int count, ArrayList items, boolean complete, int start, int end, ArrayList tags) {
        this.count = count;
        this.items = items;
        this.complete = complete;
        this.start = start;
        this.end = end;
        this.tags = tags;
    }
}

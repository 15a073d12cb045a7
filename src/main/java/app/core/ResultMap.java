package app.core;

import java.util.HashMap;

/**
 * A capacity value together with a map of entries.
 */
public final class ResultMap {
    public final int capacity;
    public final HashMap entries;

    /**
     * Only capacity comes from the caller; entries always starts as a new, empty map.
     */
    public ResultMap(int capacity) {
        this.capacity = capacity;
        this.entries = new HashMap();
    }
}

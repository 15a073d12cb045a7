/*
 * Pairs a set of names with a lookup map; the constructor stores the given collections themselves,
 * not copies.
 */
package app.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class LookupTables {
    public final Set names;
    public final Map lookup;

    public LookupTables(HashSet names, HashMap lookup) {
        this.names = names;
        this.lookup = lookup;
    }
}

/*
 * Holds one list row as immutable values: a call-log entry, a count, a title, a line and a
 * callable flag. equals and hashCode compare all five fields, so two rows built from the same
 * values count as the same row.
 */
package app.core;

import java.util.Objects;

/** One list row: its entry, count, title, line and whether it can be called. */
public final class ListRow {
    public final CallLogEntry entry;
    public final int count;
    public final String title;
    public final String line;
    public final boolean callable;

    public ListRow(CallLogEntry entry, int count, String title, String line, boolean callable) {
        this.entry = entry;
        this.count = count;
        this.title = title;
        this.line = line;
        this.callable = callable;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ListRow)) return false;
        ListRow row = (ListRow) o;
        if (!Objects.equals(entry, row.entry)) return false;
        if (count != row.count) return false;
        if (!Objects.equals(title, row.title)) return false;
        if (!Objects.equals(line, row.line)) return false;
        return callable == row.callable;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with a multiplier of 31, in field order. entry, title and line
        // must be non-null here, or hashCode throws even though equals accepts nulls.
        int result = entry.hashCode() * 31;
        result = (Integer.hashCode(count) + result) * 31;
        result = (title.hashCode() + result) * 31;
        result = (line.hashCode() + result) * 31;
        return Boolean.hashCode(callable) + result;
    }

    @Override
    public final String toString() {
        return "Row(entry=" + entry + ", count=" + count + ", title=" + title + ", line=" + line
                + ", callable=" + callable + ")";
    }
}

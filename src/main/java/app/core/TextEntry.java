/*
 * An immutable record of three strings and a flag. The constructor takes extra before flag, the
 * reverse of the field order.
 */
package app.core;

public final class TextEntry {
    public final String primary;
    public final String secondary;
    public final boolean flag;
    public final String extra;

    public TextEntry(String primary, String secondary, String extra, boolean flag) {
        this.primary = primary;
        this.secondary = secondary;
        this.flag = flag;
        this.extra = extra;
    }
}

/*
 * Immutable row for a chat list: an id, a required title, an optional subtitle and a selected
 * flag.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class ChatEntry {
    public final String title;
    public final String id;
    public final boolean selected;
    public final String subtitle;

    public ChatEntry(String id, String title, String subtitle, boolean selected) {
        this.id = id;
        // title is the only argument rejected when null.
        Intrinsics.checkNotNullParameter(title, "title");
        this.title = title;
        this.subtitle = subtitle;
        this.selected = selected;
    }
}

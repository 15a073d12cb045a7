package app.core;

import functions.ActionSource;

import runtime.Intrinsics;

/**
 * id and title must be non-null. subtitle, detail and action may be null.
 */
public final class ListItem {
    public final String id;
    public final String title;
    public final String subtitle;
    public final String detail;
    public final boolean enabled;
    public final ActionSource action;

    public ListItem(String id, String title, String subtitle, String detail, boolean enabled, ActionSource actionSource) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.enabled = enabled;
        this.action = actionSource;
    }
}

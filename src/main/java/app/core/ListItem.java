/*
 * Immutable data for one list row: id, title, optional subtitle and detail, a warning flag and an
 * optional action to run.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ListItem {
    public final String id;
    public final String title;
    public final String subtitle;
    public final String detail;
    public final boolean warning;
    public final Function0 action;

    public ListItem(String id, String title, String subtitle, String detail, boolean warning, Function0 action) {
        // id and title are required; subtitle, detail and action may be null.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.warning = warning;
        this.action = action;
    }
}

package app.core;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * What AlertListView compares to skip a rebuild: everything a row shows, and whether it has an
 * action (only rows with one take focus).
 */
public final class ListItemKey extends Lambda implements Function1 {
    public static final ListItemKey INSTANCE = new ListItemKey();

    public ListItemKey() {
        super(1);
    }

    @Override
    public final Object invoke(Object o) {
        ListItem it = (ListItem) o;
        return it.id + "/" + it.title + "/" + it.subtitle + "/" + it.detail + "/" + it.warning + "/" + (it.action != null);
    }
}

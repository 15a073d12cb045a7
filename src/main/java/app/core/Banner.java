/*
 * Immutable banner record of six fields, with field-by-field equals, hashCode and toString. apps
 * is a raw List that is compared and hashed through its own equals and hashCode.
 */
package app.core;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class Banner {
    public final String id, text, level;
    public final List apps;
    public final String below, url;
    /**
     * No argument is checked here, but hashCode dereferences id, text, level and apps, so those
     * four must be non-null whenever a banner is hashed. below and url may be null.
     */
    public Banner(String id, String text, String level, List apps,
           String below, String url) {
        this.id = id; this.text = text; this.level = level;
        this.apps = apps; this.below = below; this.url = url;
    }

    /**
     * Two banners are equal only when all six fields match, with a null matching only another
     * null.
     */
    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Banner)) return false;
        Banner other = (Banner) o;
        if (!Intrinsics.areEqual(id, other.id)) return false;
        if (!Intrinsics.areEqual(text, other.text)) return false;
        if (!Intrinsics.areEqual(level, other.level)) return false;
        if (!Intrinsics.areEqual(apps, other.apps)) return false;
        if (!Intrinsics.areEqual(below, other.below)) return false;
        if (!Intrinsics.areEqual(url, other.url)) return false;
        return true;
    }

    @Override public final int hashCode() {
        int result = id.hashCode() * 31;
        result = (result + text.hashCode()) * 31;
        result = (result + level.hashCode()) * 31;
        result = (apps.hashCode() + result) * 31;
        result = (result + (below == null ? 0 : below.hashCode())) * 31;
        return result + (url != null ? url.hashCode() : 0);
    }

    @Override public final String toString() {
        return "Banner(id=" + id + ", text=" + text + ", level=" + level + ", apps=" + apps + ", below=" + below
                + ", url=" + url + ")";
    }
}

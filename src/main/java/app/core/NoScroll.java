/*
 * Shared singleton ScrollAction that StickyListView uses to mean a key press needs no scrolling.
 */
package app.core;

import app.lists.ScrollAction;

public final class NoScroll extends ScrollAction {
    public static final NoScroll INSTANCE = new NoScroll();
}

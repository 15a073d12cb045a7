package app.lists;

/**
 * One step of StickyListView's key scrolling: NoScroll, ScrollPage (scroll by dy) or ScrollPosition
 * (select a row at a top offset). Only the subclasses carry values.
 */
public abstract class ScrollAction {
}

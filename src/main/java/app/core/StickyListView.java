/*
 * ListView with two extra behaviours: focus-driven up/down navigation that scrolls through
 * oversized items, and bottom anchoring across height changes. onKeyDown reads on-screen Spans of
 * the selected and neighbouring children to pick a ScrollAction (NoScroll, ScrollPage or
 * ScrollPosition), then applies it. onSizeChanged selects the last item and raises
 * scrollToBottomPending. layoutChildren consumes that flag once children and a height exist, by
 * posting an ActionRunnable.
 */
package app.core;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import app.lists.ScrollAction;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class StickyListView extends ListView {
    /**
     * Set after a bottom-anchored resize, and cleared on the first layout that has children and a
     * non-zero height.
     */
    public boolean scrollToBottomPending;

    public StickyListView(Context context) {
        super(context);
    }

    /**
     * Takes an adapter position, not a child index. It returns null when that item is not
     * currently laid out; for example, position 12 with first visible position 10 reads child 2.
     */
    public final Span getChildRect(int i) {
        View child = getChildAt(i - getFirstVisiblePosition());
        if (child == null) {
            return null;
        }
        return new Span(child.getTop(), child.getBottom());
    }

    @Override
    public final void layoutChildren() {
        super.layoutChildren();
        // Waiting until children and a height exist ensures the posted runnable runs after a
        // layout that has something to measure.
        if (this.scrollToBottomPending && getChildCount() > 0 && getHeight() > 0) {
            this.scrollToBottomPending = false;
            post(new ActionRunnable(9, this));
        }
    }

    // Up/down keys move the selection one item at a time; items taller than the list are paged through first.
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        ScrollAction step;
        Span selRect;
        Intrinsics.checkNotNullParameter(event, "event");
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.hasNoModifiers()) {
                boolean down = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
                // Any repeat count above zero counts as a held key.
                int keyRepeat = event.getRepeatCount() <= 0 ? 0 : 1;
                Adapter adapter = getAdapter();
                int count;
                if (adapter != null) {
                    count = adapter.getCount();
                } else {
                    count = 0;
                }
                int curPos = getSelectedItemPosition();
                // Handled here only for a focus-driven selection: not in touch mode, a non-empty
                // adapter, a valid selection and a measured height. In every other case the
                // default ListView handling runs.
                if (!isInTouchMode() && count != 0 && curPos >= 0 && getHeight() > 0) {
                    // While a layout is pending, the child rects are stale. Held-key repeats are
                    // swallowed, and a first press falls through to the default handler.
                    if (isLayoutRequested()) {
                        consumed = keyRepeat != 0;
                    } else if ((selRect = getChildRect(curPos)) != null) {
                        int height = getHeight();
                        int padTop = getListPaddingTop();
                        int padBottom = getListPaddingBottom();
                        // 30dp converted to pixels and rounded keeps that much of the previous
                        // page visible. For example, density 2.0 gives 60 pixels.
                        int minPresentedTop = (int) ((30 * getResources().getDisplayMetrics().density) + 0.5f);
                        NoScroll noScroll = NoScroll.INSTANCE;
                        if (down) {
                            int nextPos = curPos + 1;
                            Span nextRect = getChildRect(nextPos);
                            if (curPos < 0 || curPos >= count) {
                                step = noScroll;
                            } else {
                                int selBottom = selRect.bottom;
                                int bottomBoundary = (height - padBottom) + 1;
                                // The selected item reaches more than one pixel below the visible
                                // area, so the view scrolls within it instead of moving the
                                // selection.
                                if (selBottom > bottomBoundary) {
                                    int pageStep = (height - padBottom) - padTop;
                                    // Scroll by a page minus the 30dp overlap, but by at least a
                                    // quarter page and never past the item's bottom. For example,
                                    // a page of 800, overlap of 60 and 300 hidden pixels gives
                                    // min(max(740,200),300) = 300.
                                    step = new ScrollPage(Math.min(Math.max(Math.max(1, pageStep) - minPresentedTop, Math.max(Math.max(1, pageStep) / 4, 1)), selBottom - (height - padBottom)));
                                } else if (curPos != count - 1) {
                                    if (nextRect == null) {
                                        // The next item is not laid out yet, so it is selected
                                        // with its top at the top padding.
                                        step = new ScrollPosition(nextPos, padTop);
                                    } else {
                                        int newTop = padTop;
                                        int nextTop = nextRect.top;
                                        int nextBottom = nextRect.bottom;
                                        // A next item already fully visible keeps its place. One
                                        // that fits the viewport gets its bottom aligned to the
                                        // bottom edge; for example, a height of 1000, no bottom
                                        // padding and a 300-pixel item gives top 700. A taller one
                                        // starts at the top padding.
                                        if (nextTop >= padTop - 1 && nextBottom <= bottomBoundary) {
                                            newTop = nextTop;
                                        } else if (nextBottom - nextTop <= Math.max(1, (height - padBottom) - padTop)) {
                                            newTop = (height - padBottom) - (nextBottom - nextTop);
                                        }
                                        step = new ScrollPosition(nextPos, newTop);
                                    }
                                } else {
                                    step = noScroll;
                                }
                            }
                        } else {
                            int prevPos = curPos - 1;
                            Span prevRect = getChildRect(prevPos);
                            if (curPos >= 0 && curPos < count) {
                                if (curPos != 0) {
                                    // A previous item that is missing or partly off-screen (one
                                    // pixel tolerance) is selected with its top at the top
                                    // padding. Otherwise it keeps its current top.
                                    if (prevRect == null || prevRect.top < padTop - 1 || prevRect.bottom > (height - padBottom) + 1) {
                                        step = new ScrollPosition(prevPos, padTop);
                                    } else {
                                        int prevTop = prevRect.top;
                                        step = new ScrollPosition(prevPos, prevTop);
                                    }
                                } else if (selRect.top < padTop - 1) {
                                    step = new ScrollPosition(0, padTop);
                                } else {
                                    step = noScroll;
                                }
                            } else {
                                step = noScroll;
                            }
                        }
                        // Only an actual step consumes the key; a NoScroll result passes the press
                        // on to ListView.
                        if (!step.equals(noScroll)) {
                            if (step instanceof ScrollPage) {
                                scrollListBy(((ScrollPage) step).dy);
                            } else {
                                if (!(step instanceof ScrollPosition)) {
                                    throw new NoWhenBranchMatchedException();
                                }
                                ScrollPosition scrollTo = (ScrollPosition) step;
                                int listPadTop = getListPaddingTop();
                                // setSelectionFromTop measures from the padded top, so the padding
                                // is subtracted from the absolute top. For example, top 40 with
                                // padding 8 gives 32.
                                int delta = scrollTo.top - listPadTop;
                                setSelectionFromTop(scrollTo.pos, delta);
                            }
                            consumed = true;
                        }
                    }
                }
                if (consumed) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Keeps the list pinned to its last item across a height change when it was showing the end before.
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        int itemCount;
        int count;
        boolean bottomAnchored = false;
        // The anchor check runs only on a real height change, and before super updates the size,
        // so it measures against the old height.
        if (oldh > 0 && h != oldh) {
            int children = getChildCount();
            Adapter adapter = getAdapter();
            if (adapter != null) {
                count = adapter.getCount();
            } else {
                count = 0;
            }
            // An empty list counts as anchored. Otherwise the last adapter item must be laid out
            // and end within two pixels of the old padded bottom edge.
            bottomAnchored = children == 0 || count == 0 || (getFirstVisiblePosition() + children >= count && getChildAt(children - 1).getBottom() <= (oldh - getListPaddingBottom()) + 2);
        }
        super.onSizeChanged(w, h, oldw, oldh);
        if (bottomAnchored) {
            Adapter adapter = getAdapter();
            if (adapter != null) {
                itemCount = adapter.getCount();
            } else {
                itemCount = 0;
            }
            // Selects the last item now and sets the flag, so layoutChildren finishes the scroll
            // once the new size has been laid out.
            if (itemCount > 0) {
                setSelection(itemCount - 1);
                this.scrollToBottomPending = true;
            }
        }
    }
}

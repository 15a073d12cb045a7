/*
 * Keeps a vertical ScrollView resting on item boundaries. getSnapState reads the single child's
 * item bounds into a PendingSave. Its payload holds the sorted stops, its mime a map folding some
 * stops onto earlier ones, and its name the spans where scrolling may not rest.
 * computeScrollDeltaToGetChildRectOnScreen and arrowScroll snap key scrolling to those stops and
 * keep the focused view on screen. onLayout pads the child's bottom so the largest scroll is a
 * legal stop, then re-aligns the focused view. snapPending links arrowScroll to the delta hook,
 * and layoutPending and retryCount limit padding passes.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import app.lists.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

// ScrollView that snaps scroll positions to item boundaries.
public final class SnapScrollView extends ScrollView {
    /**
     * Cap on consecutive padding changes in onLayout. Past it no further DispatchTask is posted
     * until a layout finds the padding already right, which resets retryCount.
     */
    private final int maxSnapRetries = 4;
    public int retryCount;
    /**
     * Set by computeScrollDeltaToGetChildRectOnScreen when it snapped and cleared at the start of
     * arrowScroll, so arrowScroll can tell whether its super call already snapped.
     */
    public boolean snapPending;
    public boolean layoutPending;
    /**
     * -1 means not captured yet. onLayout records the child's original bottom padding once, and
     * later corrections are added to this value rather than to an already-corrected one.
     */
    public int basePaddingBottom = -1;

    public SnapScrollView(Context ctx) {
        super(ctx);
        // With smooth scrolling off, the scroll done inside super.arrowScroll takes effect at
        // once, so the getScrollY read right after it sees the new position.
        setSmoothScrollingEnabled(false);
        setVerticalFadingEdgeEnabled(false);
    }

    // ===== Snap computation =====

    public final PendingSave getSnapState() {
        View child = getChildAt(0);
        // No child gives null, and every caller then skips snapping.
        if (child == null) return null;

        List<SnapItem> items;
        if (child instanceof ViewGroup cg) {
            ArrayList<SnapItem> collected = new ArrayList<>();
            CommonUtils.collectItemBounds(collected, cg, cg.getTop());
            items = collected;
        } else {
            items = (List) CollectionsKt.emptyList();
        }
        // The TreeSet sorts and de-duplicates the stops, and 0 is always one of them.
        TreeSet<Integer> boundaries = new TreeSet<>();
        boundaries.add(0);
        HashMap<Integer, Integer> coalesced = new HashMap<>();
        ArrayList<IntPair> noStopSpans = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            SnapItem item = items.get(i);
            boundaries.add(item.snapTop);
            List<Integer> orphans = item.rowTops;
            boundaries.addAll(orphans);
            // An item without row tops forms one span from start to end, and only if that span is
            // non-empty. Otherwise each row top is a stop and also starts a span.
            if (orphans.isEmpty()) {
                if (item.end > item.start) noStopSpans.add(new IntPair(item.start, item.end));
            } else {
                int idx = 0;
                for (int orphan : orphans) {
                    // Orphan n pairs with row bottom n. If there is no bottom for that index, that orphan
                    // gets no span.
                    Integer end = (Integer) CollectionsKt.getOrNull(item.rowBottoms, idx++);
                    if (end != null) noStopSpans.add(new IntPair(orphan, end));
                }
                // Example: snapTop 100, rowTops [120, 300] and rowBottoms [280] give stops 0, 100,
                // 120 and 300, one span (120, 280), and the fold 120→100.
                Integer lowest = (Integer) CollectionsKt.minOrNull(orphans);
                if (lowest != null) {
                    int visible = item.snapTop;
                    if (visible < lowest) coalesced.put(lowest, visible);
                    SnapItem prev = (SnapItem) CollectionsKt.getOrNull(items, i - 1);
                    // A plain-text item just before this one also folds this snapTop onto that
                    // item's snapTop when it lies higher.
                    if (prev != null && prev.plainText) {
                        int prevBoundary = prev.snapTop;
                        if (prevBoundary < visible) coalesced.put(visible, prevBoundary);
                    }
                }
            }
        }
        List<Integer> sorted = CollectionsKt.toList(boundaries);

        PendingSave state = new PendingSave(sorted, coalesced, noStopSpans);
        int maxScroll = getMaxScroll();
        // The max scroll becomes an extra stop unless it is already present or strictly inside a
        // span; span ends do not count as inside. Example: max 500 with span (450, 600) is not
        // added, while span (500, 600) would allow it.
        if (maxScroll > 0 && !sorted.contains(maxScroll)) {
            boolean inSpan = false;
            if (!noStopSpans.isEmpty()) {
                for (IntPair span : noStopSpans) {
                    if (maxScroll > span.first && maxScroll < span.second) { inSpan = true; break; }
                }
            }
            if (!inSpan) state = new PendingSave(CollectionsKt.sorted(CollectionsKt.plus(sorted, maxScroll)), coalesced, noStopSpans);
        }
        return state;
    }

    @Override
    public final boolean arrowScroll(int direction) {
        snapPending = false;
        int before = getScrollY();
        boolean result = super.arrowScroll(direction);
        // The second pass runs only if the super call moved the view vertically without snapping
        // through the delta hook.
        if (!snapPending && getScrollY() != before
                && (direction == View.FOCUS_DOWN || direction == View.FOCUS_UP)) {
            PendingSave snap = getSnapState();
            if (snap != null) {
                int scrollY = getScrollY();
                int viewH = getHeight();
                int maxScroll = Math.max(0, getMaxScroll());
                boolean scrollingDown = direction == View.FOCUS_DOWN;
                List<Integer> boundaries = (List<Integer>) snap.payload;
                // The search window runs, going down, from 0 to one viewport below the start.
                // Going up, it runs from one viewport above the start to the max. The result is
                // clamped to [0, maxScroll].
                int target = RangesKt.coerceIn(CommonUtils.findNearestValue(boundaries, RangesKt.coerceIn(scrollY, 0, maxScroll),
                        scrollingDown ? 0 : Math.max(0, before - viewH),
                        scrollingDown ? Math.min(maxScroll, viewH + before) : maxScroll,
                        scrollingDown, MapsKt.emptyMap()), 0, maxScroll);
                View focused = null;
                if (!isInTouchMode()) {
                    View candidate = findFocus();
                    if (candidate != null && candidate != this) focused = candidate;
                }
                if (focused != null) {
                    Rect focusRect = new Rect();
                    focused.getDrawingRect(focusRect);
                    offsetDescendantRectToMyCoords(focused, focusRect);
                    int top = focusRect.top;
                    int bottom = focusRect.bottom;
                    // Don't scroll past the top of a focused view that fits on screen
                    if (scrollingDown && target > top && bottom - top <= getHeight()) {
                        // Falls back to the furthest stop after the start that still keeps the
                        // view's top on screen. Example: start 0, top 350, stops 0, 100, 300, 500
                        // and target 500 give 300. With no such stop, the snapped target stands.
                        ArrayList<Integer> reachable = new ArrayList<>();
                        for (Integer boundary : boundaries) {
                            if (boundary > before && boundary <= top) reachable.add(boundary);
                        }
                        Integer chosen = (Integer) CollectionsKt.maxOrNull(reachable);
                        if (chosen != null) target = chosen;
                    }
                }
                if (target != getScrollY()) scrollTo(getScrollX(), target);
            }
        }
        return result;
    }

    /**
     * The inner viewport excludes padding. Example: child 1500, height 1000 and padding 0 give
     * 500.
     */
    public final int getMaxScroll() {
        View child = getChildAt(0);
        if (child == null) return 0;
        return Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    public final void scrollToBoundary(int targetY) {
        PendingSave snap = getSnapState();
        if (snap == null) return;
        List<Integer> sorted = (List<Integer>) snap.payload;
        // Last boundary at or above targetY
        Integer target = null;
        // Walks backward so the first hit is the largest stop not above targetY, with 0 used when
        // none qualifies. Example: stops 0, 100, 400 and targetY 350 give 100.
        ListIterator<Integer> it = sorted.listIterator(sorted.size());
        while (it.hasPrevious()) {
            Integer candidate = it.previous();
            if (candidate <= targetY) { target = candidate; break; }
        }
        int y = target != null ? target : 0;

        scrollTo(0, y < 0 ? 0 : y);
    }

    // ===== Edge alignment =====

    @Override
    public final int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        int rawDelta = super.computeScrollDeltaToGetChildRectOnScreen(rect);
        int oldY = getScrollY();
        PendingSave snapState = getSnapState();
        int targetY;
        // Only a real move is snapped. The sign of the raw delta picks the snap direction, and the
        // fold map goes along.
        if (rawDelta != 0 && snapState != null) {
            snapPending = true;
            int naturalY = oldY + rawDelta;
            targetY = CommonUtils.computeScrollOffset(
                    (List<Integer>) snapState.payload, naturalY, rect.top, rect.bottom,
                    getHeight(), getMaxScroll(), rawDelta > 0, (HashMap<Integer, Integer>) snapState.mime);
        } else {
            targetY = oldY + rawDelta;
        }
        // Off touch mode, and only when the rect plus a pad on each side fits the inner viewport,
        // this margin can move the snapped target again. A rect top less than pad below the target
        // (target above 0) scrolls up to leave pad. Otherwise a bottom past the viewport scrolls
        // down, capped at the max. Example: density 2 gives pad 16, so rect.top 510 with target
        // 500 yields 494.
        int pad = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
        if (pad > 0 && rect.height() + 2 * pad <= getHeight() - getPaddingTop() - getPaddingBottom() && !isInTouchMode()) {
            int minY = targetY;
            int viewportH = getHeight() - getPaddingTop() - getPaddingBottom();
            if (rect.top - minY < pad && minY > 0) targetY = Math.max(0, rect.top - pad);
            else if (rect.bottom + pad - minY > viewportH) targetY = Math.min(getMaxScroll(), rect.bottom + pad - viewportH);
        }
        return targetY - oldY;
    }

    // ===== Dynamic bottom padding =====
    // Pads the content so that its max scroll lands on a snap boundary.

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Adjust padding so the max scroll is a snap boundary; gives up after a few retries
        ViewGroup cv = (ViewGroup) ((getChildAt(0) instanceof ViewGroup) ? getChildAt(0) : null);
        if (cv != null) {
            // Captured on the first layout with a ViewGroup child only.
            if (basePaddingBottom < 0) basePaddingBottom = cv.getPaddingBottom();
            // While a padding change is queued this step is skipped, so at most one change waits
            // at a time.
            if (!layoutPending) {
            PendingSave snap = getSnapState();
            if (snap != null) {
                // Content height without the extra bottom padding
                int contentHeight = cv.getHeight() - (cv.getPaddingBottom() - basePaddingBottom);
                int viewportH = getHeight() - getPaddingTop() - getPaddingBottom();
                int naturalMax = Math.max(0, contentHeight - viewportH);
                int correction = 0;
                boolean naturalInsideSpan = false;
                if (naturalMax > 0) {
                    List<IntPair> noStopSpans = (List<IntPair>) snap.name;
                    List<Integer> sorted = (List<Integer>) snap.payload;
                    if (!noStopSpans.isEmpty()) {
                        for (IntPair cutoff : noStopSpans) {
                            if (naturalMax > cutoff.first && naturalMax < cutoff.second) { naturalInsideSpan = true; break; }
                        }
                    }
                    // Pick a boundary >= naturalMax that isn't inside a span
                    if (naturalInsideSpan) {
                        List<Integer> spanEnds = new ArrayList<>();
                        for (IntPair c : noStopSpans) spanEnds.add(c.second);
                        List<Integer> combined = CollectionsKt.plus(sorted, spanEnds);
                        ArrayList<Integer> afterNatural = new ArrayList<>();
                        for (Integer x : combined) {
                            if (x < naturalMax) continue;
                            boolean inSpan = false;
                            if (!noStopSpans.isEmpty()) {
                                for (IntPair cutoff : noStopSpans) {
                                    if (x > cutoff.first && x < cutoff.second) { inSpan = true; break; }
                                }
                            }
                            if (!inSpan) afterNatural.add(x);
                        }
                        Integer next = (Integer) CollectionsKt.minOrNull(afterNatural);
                        if (next != null) {
                            correction = next - naturalMax;
                        }
                    }
                }
                int newPadding = basePaddingBottom + correction;
                // A match resets the retries. A change is posted rather than applied during
                // layout, and after maxSnapRetries mismatches in a row, posting stops.
                if (newPadding == cv.getPaddingBottom()) {
                    retryCount = 0;
                } else if (++retryCount <= maxSnapRetries) {
                    layoutPending = true;
                    post(new DispatchTask(this, cv, newPadding, 2));
                }
            }
            }
        }

        // Keep the scroll position of a focused view on a snap boundary
        {
            // Off touch mode, re-snaps when layout leaves the scroll position strictly inside a
            // span while the focused view is fully visible.
            if (!isInTouchMode()) {
                View focused = findFocus();
                if (focused != null && focused != this) {
                    View child = getChildAt(0);
                    if (child != null) {
                        PendingSave snap = getSnapState();
                        if (snap != null) {
                            Rect focusRect = new Rect();
                            focused.getDrawingRect(focusRect);
                            offsetDescendantRectToMyCoords(focused, focusRect);
                            int currentY = getScrollY();
                            boolean nearBoundary = false;
                            // The position counts as fine when the focused view is not above it
                            // and some stop lies at most one 8dp margin below it.
                            if (focusRect.top >= currentY) {
                                List<Integer> allSnaps;
                                allSnaps = (List<Integer>) snap.payload;
                                int margin = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                                for (int boundary : allSnaps) {
                                    if (boundary >= currentY && boundary - currentY <= margin) {
                                        nearBoundary = true;
                                        break;
                                    }
                                }
                            }
                            if (!nearBoundary) {
                                int focusTop = focusRect.top;
                                int focusBottom = focusRect.bottom;
                                int viewH = getHeight();
                                int maxY = Math.max(0, getMaxScroll());
                                int newScroll = RangesKt.coerceIn(currentY, 0, maxY);
                                if (focusTop >= newScroll && focusBottom <= newScroll + viewH) {
                                    List<IntPair> noStopSpans = (List<IntPair>) snap.name;
                                    boolean insideSpan = false;
                                    if (!noStopSpans.isEmpty()) {
                                        for (IntPair c : noStopSpans) {
                                            if (newScroll > c.first && newScroll < c.second) { insideSpan = true; break; }
                                        }
                                    }
                                    if (insideSpan) {
                                        List<Integer> boundaries;
                                        boundaries = (List<Integer>) snap.payload;
                                        HashMap<Integer, Integer> vb = (HashMap<Integer, Integer>) snap.mime;
                                        int downSnap = CommonUtils.computeScrollOffset(boundaries, newScroll, focusTop, focusBottom, viewH, maxY, true, vb);
                                        int upSnap = CommonUtils.computeScrollOffset(boundaries, newScroll, focusTop, focusBottom, viewH, maxY, false, vb);
                                        // Takes the down snap when it moves and is strictly nearer
                                        // than the up snap, or when the up snap does not move;
                                        // ties go up. Example: at 500, up 450 and down 540 give
                                        // 540.
                                        if (downSnap != newScroll && (upSnap == newScroll || (newScroll - upSnap) > (downSnap - newScroll)))
                                            newScroll = downSnap;
                                        else
                                            newScroll = upSnap;
                                    }
                                }
                                // Also applies the clamp to [0, maxY] when the current position
                                // was out of range.
                                if (newScroll != currentY)
                                    scrollTo(getScrollX(), newScroll);
                            }
                        }
                    }
                }
            }
        }
    }

}

package app.core;

import java.util.Comparator;

/** Applies a base comparator, then breaks ties: mode 0 by entry time,
    newest first; any other mode by seq, unsequenced items last. */
public final class SortComparator implements Comparator {
    private final int mode;
    private final Comparator delegate;

    public SortComparator(Comparator delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final int compare(Object a, Object b) {
        switch (mode) {
            case 0: {
                int c = delegate.compare(a, b);
                // b and a are passed reversed so ties run newest first; both must be CallLogEntry.
                return c != 0 ? c : Long.compare(((CallLogEntry) b).at, ((CallLogEntry) a).at);
            }
            default: {
                int c = delegate.compare(a, b);
                if (c != 0) {
                    return c;
                }
                // Both items must be MessageItem in this mode, or the cast throws.
                Long seqA = ((MessageItem) a).seq;
                // A missing seq counts as Long.MAX_VALUE, so it sorts after every sequenced item.
                Long rankA = seqA == null ? Long.MAX_VALUE : seqA;
                Long seqB = ((MessageItem) b).seq;
                return Long.compare(rankA, (seqB == null) ? Long.MAX_VALUE : seqB);
            }
        }
    }
}

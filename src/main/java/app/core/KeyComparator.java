/*
 * One Comparator serves many sort orders, chosen by kind. Each case casts both arguments to the
 * type it expects and compares one value with compareValues, where null sorts before any non-null
 * value. Kinds 0, 1, 2 and 7 pass right before left, so they sort in descending order, and every
 * other kind sorts ascending. A kind used with the wrong element type fails with a
 * ClassCastException.
 */
package app.core;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.comparisons.ComparisonsKt;

public final class KeyComparator implements Comparator {
    public final int kind;

    public KeyComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                return ComparisonsKt.compareValues((Long) ((Pair) right).getSecond(), (Long) ((Pair) left).getSecond());
            case 1:
                return ComparisonsKt.compareValues(Long.valueOf(((HeldItem) right).timestamp), Long.valueOf(((HeldItem) left).timestamp));
            case 2:
                return ComparisonsKt.compareValues(((CallLogEntry) right).timestamp, ((CallLogEntry) left).timestamp);
            case 3:
                return ComparisonsKt.compareValues(((CallMatch) left).timestamp, ((CallMatch) right).timestamp);
            // Labels are lower-cased with Locale.ROOT, so the order does not shift with the device
            // language, and a null label sorts first.
            case 4: {
                String label = ((Recipient) left).label;
                String lower;
                if (label != null) {
                    lower = label.toLowerCase(Locale.ROOT);
                } else {
                    lower = null;
                }
                String otherLabel = ((Recipient) right).label;
                String otherLower = null;
                if (otherLabel != null) {
                    otherLower = otherLabel.toLowerCase(Locale.ROOT);
                }
                return ComparisonsKt.compareValues(lower, otherLower);
            }
            // Oldest file first. File.lastModified returns 0 for a missing file, so missing files
            // sort to the front.
            case 5:
                return ComparisonsKt.compareValues(Long.valueOf(((File) left).lastModified()), Long.valueOf(((File) right).lastModified()));
            case 6:
                return ComparisonsKt.compareValues(((MessageItem) left).timestamp, ((MessageItem) right).timestamp);
            // Every conversation compared needs a non-empty items list, since last throws on an
            // empty one. The order is newest first.
            case 7:
                // Compares conversations by the timestamp of the last item in their items.
                return ComparisonsKt.compareValues(((MessageItem) CollectionsKt.last(((Conversation) right).items)).timestamp, ((MessageItem) CollectionsKt.last(((Conversation) left).items)).timestamp);
            case 8:
                return ComparisonsKt.compareValues((Integer) ((Pair) left).getFirst(), (Integer) ((Pair) right).getFirst());
            case 9:
                return ComparisonsKt.compareValues((Integer) ((Pair) ((IndexedValue) left).getValue()).getFirst(), (Integer) ((Pair) ((IndexedValue) right).getValue()).getFirst());
            case 10:
                return ComparisonsKt.compareValues((Integer) ((Pair) left).getFirst(), (Integer) ((Pair) right).getFirst());
            // A missing sequence counts as Long.MAX_VALUE, so records without one sort after every
            // numbered record. Example: sequences 5, null and 2 sort as 2, 5, null.
            case 11:
                Long sequence = ((DecRecord) left).sequence;
                Long leftSequence = Long.valueOf(sequence != null ? sequence.longValue() : Long.MAX_VALUE);
                Long otherSequence = ((DecRecord) right).sequence;
                return ComparisonsKt.compareValues(leftSequence, Long.valueOf(otherSequence != null ? otherSequence.longValue() : Long.MAX_VALUE));
            // Kind 12 and any kind not listed share this receipt order, with times taken from
            // ReceiptAnalyzer.timeOf.
            case 12:
                return ComparisonsKt.compareValues(ReceiptAnalyzer.timeOf((TranscriptReceipt) left), ReceiptAnalyzer.timeOf((TranscriptReceipt) right));
            default:
                return ComparisonsKt.compareValues(ReceiptAnalyzer.timeOf((TranscriptReceipt) left), ReceiptAnalyzer.timeOf((TranscriptReceipt) right));
        }
    }
}

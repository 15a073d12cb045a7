package app.core;

import I.m_2;
import h.c_2;
import i.h_2;
import i.t_2;
import java.io.File;
import java.util.Comparator;
import java.util.Locale;

/**
 * One comparator class for several sort orders, chosen by kind.
 */
public final class SortComparator2 implements Comparator {
    public final int kind;

    public SortComparator2(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Right is passed before left here and in cases 1, 2 and 7, which is the reverse
                // of the other cases.
                return m_2.compareValues((Long) ((c_2) right).second, (Long) ((c_2) left).second);
            case 1:
                return m_2.compareValues(Long.valueOf(((HeldItem) right).timestamp), Long.valueOf(((HeldItem) left).timestamp));
            case 2:
                return m_2.compareValues(((VoiceEntry) right).timestamp, ((VoiceEntry) left).timestamp);
            case 3:
                return m_2.compareValues(((CallMatch) left).timestamp, ((CallMatch) right).timestamp);
            case 4: {
                String str = ((ConnectionConfig) left).label;
                String lower;
                if (str != null) {
                    // Labels are lowered with Locale.ROOT, so the order ignores case and does not
                    // depend on the device locale. Null labels are passed on as null.
                    lower = str.toLowerCase(Locale.ROOT);
                } else {
                    lower = null;
                }
                String otherLabel = ((ConnectionConfig) right).label;
                String otherLower = null;
                if (otherLabel != null) {
                    otherLower = otherLabel.toLowerCase(Locale.ROOT);
                }
                return m_2.compareValues(lower, otherLower);
            }
            case 5:
                return m_2.compareValues(Long.valueOf(((File) left).lastModified()), Long.valueOf(((File) right).lastModified()));
            case 6:
                return m_2.compareValues(((MessageItem) left).timestamp, ((MessageItem) right).timestamp);
            case 7:
                // Compares conversations by the timestamp of the item that h_2.a0 returns from
                // their items.
                return m_2.compareValues(((MessageItem) h_2.a0(((Conversation) right).items)).timestamp, ((MessageItem) h_2.a0(((Conversation) left).items)).timestamp);
            case 8:
                return m_2.compareValues((Integer) ((c_2) left).first, (Integer) ((c_2) right).first);
            case 9:
                return m_2.compareValues((Integer) ((c_2) ((t_2) left).value).first, (Integer) ((c_2) ((t_2) right).value).first);
            case 10:
                return m_2.compareValues((Integer) ((c_2) left).first, (Integer) ((c_2) right).first);
            case 11:
                Long sequence = ((DecRecord) left).sequence;
                // A missing sequence is treated as Long.MAX_VALUE, so it compares as the largest
                // value and never as null.
                Long leftSequence = Long.valueOf(sequence != null ? sequence.longValue() : Long.MAX_VALUE);
                Long otherSequence = ((DecRecord) right).sequence;
                return m_2.compareValues(leftSequence, Long.valueOf(otherSequence != null ? otherSequence.longValue() : Long.MAX_VALUE));
            case 12:
                return m_2.compareValues(ReceiptAnalyzer.timeOf((Transmission) left), ReceiptAnalyzer.timeOf((Transmission) right));
            // Same comparison as case 12.
            default:
                return m_2.compareValues(ReceiptAnalyzer.timeOf((Transmission) left), ReceiptAnalyzer.timeOf((Transmission) right));
        }
    }
}

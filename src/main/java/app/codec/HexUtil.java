/*
 * Hex helpers: hexValue turns one hex digit of either case into its value, and findSegment
 * binary-searches a SegmentedByteString's directory for the segment that holds a given byte index.
 */
package app.codec;

import okio.SegmentedByteString;

import kotlin.jvm.internal.Intrinsics;

public abstract class HexUtil {
    public static final char[] hexDigitChars = "0123456789abcdef".toCharArray();

    public static final int hexValue(char c) {
        // ':' follows '9' and 'g' follows 'f', so these are closed digit ranges; for example, 'C'
        // gives 2 + 10 = 12.
        if ('0' <= c && c < ':') {
            return c - '0';
        }
        if ('a' <= c && c < 'g') {
            return c - 'a' + 10;
        }
        if ('A' <= c && c < 'G') {
            return c - 'A' + 10;
        }

        throw new IllegalArgumentException("Unexpected hex digit: " + c);
    }

    public static final int findSegment(SegmentedByteString data, int i) {
        Intrinsics.checkNotNullParameter(data, "<this>");
        // The directory's first entries are cumulative segment end offsets. With ends 3 and 7, i =
        // 2 gives target 3, an exact hit on segment 0, and i = 3 gives target 4, which is not
        // found and returns insertion point 1.
        int target = i + 1;
        int length = data.getSegments$okio().length;
        int[] directory = data.getDirectory$okio();
        Intrinsics.checkNotNullParameter(directory, "<this>");

        int low = 0;
        int high = length - 1;
        while (true) {
            if (low <= high) {
                int mid = (low + high) >>> 1;
                int midVal = directory[mid];
                if (midVal < target) {
                    low = mid + 1;
                    continue;
                } else if (midVal > target) {
                    high = mid - 1;
                    continue;
                } else {
                    return mid;
                }
            }
            int insertion = -(low + 1);
            // insertion is always negative here, so ~insertion gives back low, the first segment
            // whose end exceeds target.
            return insertion < 0 ? ~insertion : insertion;
        }
    }
}

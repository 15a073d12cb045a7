/*
 * Helpers over okio Buffer for line reading and option matching. readLine consumes one line whose
 * newline index the caller has already found, dropping a CRLF or LF ending. selectPrefix walks the
 * trie inside okio Options across the buffer's ring of segments. It reads bytes without consuming
 * them and finds which option the buffered data begins with. hexDigitBytes holds the lowercase hex
 * digits as bytes.
 */
package app.codec;

import java.io.EOFException;

import okio.Buffer;
import okio.Options;
import okio.Segment;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

public abstract class BufferUtil {
    /**
     * Indexed by a nibble value from 0 to 15 to get its ASCII digit byte; for example, index 11
     * gives 'b'.
     */
    public static final byte[] hexDigitBytes;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        hexDigitBytes = bytes;
    }

    // Reads the line ending at the given newline index, dropping a preceding '\r'.
    public static final String readLine(Buffer buffer, long newline) throws EOFException {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        // At index 0 there is no byte before the newline, so the '\r' check is skipped instead of
        // reading index -1.
        if (newline > 0) {
            long crIndex = newline - 1;
            // Byte 13 is '\r'. For buffer bytes a, b, \r, \n and newline 3, index 2 holds '\r', so
            // "ab" is read and skip(2) drops both terminator bytes.
            if (buffer.getByte(crIndex) == 13) {
                String line = buffer.readString(crIndex, Charsets.UTF_8);
                buffer.skip(2L);
                return line;
            }
        }
        // newline must be the index of a '\n' inside the buffer. readString consumes the text
        // before it, and skip(1) removes the '\n' itself.
        String line = buffer.readString(newline, Charsets.UTF_8);
        buffer.skip(1L);
        return line;
    }

    // Walks the options trie over the buffered bytes and returns the matched option index.
    public static final int selectPrefix(Buffer buffer, Options options, boolean selectTruncated) {
        // Returns the option index at the deepest trie node the bytes reached, or -1 if no option
        // matched. It returns -2 when selectTruncated is set and the data ran out before the walk
        // could decide.
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        Intrinsics.checkNotNullParameter(options, "options");

        Segment segment = buffer.head;
        if (segment == null) {
            return !selectTruncated ? -1 : -2;
        }

        int pos = segment.pos;
        int limit = segment.limit;
        byte[] sData = segment.data;
        Segment s = segment;
        int prefix = -1;
        int node = 0;

        trieWalk:
        while (true) {
            // Each trie node starts with a step word and a value word. A value other than -1 means
            // an option ends at this node, so it becomes the answer if later bytes fail to match.
            int valueIndex = node + 1;
            int[] trie = options.getTrie$okio();
            int step = trie[node];
            node += 2;
            int value = trie[valueIndex];
            if (value != -1) {
                prefix = value;
            }
            // s becomes null once every buffered byte has been read, so the walk stops right after
            // recording this node's value.
            if (s == null) {
                break;
            }

            int next;
            int nextPos;
            if (step < 0) {
                // Scan node: every byte must match in sequence.
                int scanEnd = step * -1 + node;
                while (true) {
                    nextPos = pos + 1;
                    int current = sData[pos] & 0xff;
                    int nextNode = node + 1;
                    if (current != trie[node]) {
                        return prefix;
                    }
                    boolean atEnd = nextNode == scanEnd;

                    // Segments form a ring, so coming back to the head means the buffer is used
                    // up. Running out in the middle of a scan counts as truncated; running out
                    // exactly at the scan's end lets the next node's value still be recorded.
                    if (nextPos == limit) {
                        Intrinsics.checkNotNull(s);
                        s = s.next;
                        Intrinsics.checkNotNull(s);
                        nextPos = s.pos;
                        limit = s.limit;
                        sData = s.data;
                        if (s == segment) {
                            if (!atEnd) {
                                break trieWalk;
                            }
                            s = null;
                        }
                    }
                    if (atEnd) {
                        next = trie[nextNode];
                        break;
                    }
                    pos = nextPos;
                    node = nextNode;
                }
            } else {
                // Select node: one of the listed bytes must match.
                nextPos = pos + 1;
                int current = sData[pos] & 0xff;
                // A select node lists step candidate bytes, followed by step child pointers at the
                // same offsets plus step.
                int selectEnd = node + step;
                while (true) {
                    if (node == selectEnd) {
                        return prefix;
                    }
                    if (current == trie[node]) {
                        next = trie[node + step];
                        if (nextPos == limit) {
                            s = s.next;
                            Intrinsics.checkNotNull(s);
                            nextPos = s.pos;
                            limit = s.limit;
                            sData = s.data;
                            if (s == segment) {
                                s = null;
                            }
                        }
                        break;
                    }
                    node++;
                }
            }

            // A non-negative pointer is a finished option index. A negative pointer is the negated
            // index of the next node to visit.
            if (next >= 0) {
                return next;
            }
            node = -next;
            pos = nextPos;
        }

        // -2 tells the caller that more bytes might change the match; without the flag, the best
        // complete option seen so far is returned.
        if (selectTruncated) {
            return -2;
        }
        return prefix;
    }
}

package app.core;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import kotlin.jvm.internal.Intrinsics;

/**
 * Used two ways: as a QR bit matrix read bit by bit, or as a settings
 * entry stored in the same fields. Each method assumes one of the two uses.
 */
public final class QrMatrix {

    public final Object matrix;  // bit matrix, or the key of a settings entry
    public Object versionCache;     // cached version, or the title of a settings entry
    public Object formatInfoCache;  // cached format info, or the description of a settings entry
    public boolean mirrored;

    public QrMatrix(BitMatrix image) {
        try {
            int width = image.getWidth();
            // Valid widths are 17 + 4 × version, i.e. 21, 25, 29 and so on. Any other width is
            // rejected.
            if (width < 21 || (width & 0x03) != 1) {
                throw FormatException.getFormatInstance();
            }
            this.matrix = image;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Settings entry: the same fields hold key, title, description and flag
    public QrMatrix(String key, String title, String description, boolean enabled) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(title, "title");
        this.matrix = key;
        this.versionCache = title;
        this.formatInfoCache = description;
        this.mirrored = enabled;
    }

    public int appendBit(int x, int y, int bits) {
        boolean bit;
        // Mirrored reads the transposed matrix. Bits are appended most significant first.
        if (mirrored) {
            bit = ((BitMatrix) matrix).get(y, x);
        } else {
            bit = ((BitMatrix) matrix).get(x, y);
        }
        return (bits << 1) | (bit ? 1 : 0);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

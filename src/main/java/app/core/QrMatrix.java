package app.core;

import bits.BitMatrix;
import checks.Intrinsics;
import errors.FormatException;
import qrcode.DataMask;
import qrcode.FormatInfo;
import qrcode.Version;

/**
 * Used two ways: as a QR bit matrix with lazily cached version and format info, or as a settings
 * entry stored in the same fields. Each method assumes one of the two uses.
 */
public final class QrMatrix {

    public final Object matrix;  // bit matrix, or the key of a settings entry
    public Object versionCache;     // cached version, or the title of a settings entry
    public Object formatInfoCache;  // cached format info, or the description of a settings entry
    public boolean mirrored;

    public QrMatrix(BitMatrix image) {
        try {
            int width = image.width;
            // Valid widths are 17 + 4 × version, i.e. 21, 25, 29 and so on. Any other width is
            // rejected.
            if (width < 21 || (width & 0x03) != 1) {
                throw FormatException.getInstance();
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

    public FormatInfo readFormatInfo() {
        try {
            if (formatInfoCache != null) {
                return (FormatInfo) formatInfoCache;
            }

            // Top-left format bits
            int formatInfoBits1 = 0;
            // Column 6 and row 6 are skipped, leaving 15 bits per copy.
            for (int i = 0; i < 6; i++) {
                formatInfoBits1 = appendBit(i, 8, formatInfoBits1);
            }
            formatInfoBits1 = appendBit(7, 8, formatInfoBits1);
            formatInfoBits1 = appendBit(8, 8, formatInfoBits1);
            formatInfoBits1 = appendBit(8, 7, formatInfoBits1);
            for (int j = 5; j >= 0; j--) {
                formatInfoBits1 = appendBit(8, j, formatInfoBits1);
            }

            // Top-right and bottom-left copy
            int matrixWidth = ((BitMatrix) matrix).width;
            int formatInfoBits2 = 0;
            // Seven bits from one corner and eight from the other make up the second 15-bit copy.
            int jMin = matrixWidth - 7;
            for (int j = matrixWidth - 1; j >= jMin; j--) {
                formatInfoBits2 = appendBit(8, j, formatInfoBits2);
            }
            for (int i = matrixWidth - 8; i < matrixWidth; i++) {
                formatInfoBits2 = appendBit(i, 8, formatInfoBits2);
            }

            FormatInfo parsedFormatInfo = FormatInfo.decode(formatInfoBits1, formatInfoBits2);
            if (parsedFormatInfo == null) {
                // Retry with the fixed format mask applied
                parsedFormatInfo = FormatInfo.decode(formatInfoBits1 ^ 0x5412, formatInfoBits2 ^ 0x5412);
            }
            // A failed parse stores null, so the next call reads the bits again.
            formatInfoCache = parsedFormatInfo;
            if (parsedFormatInfo == null) {
                throw FormatException.getInstance();
            }
            return parsedFormatInfo;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public Version readVersion() {
        try {
            if (versionCache != null) {
                return (Version) versionCache;
            }

            int numModules = ((BitMatrix) matrix).width;
            // Versions up to 6 carry no version block and follow from the width alone, e.g. 41
            // gives (41 − 17) / 4 = 6.
            int provisionalVersion = (numModules - 17) / 4;
            if (provisionalVersion <= 6) {
                return Version.forNumber(provisionalVersion);
            }

            // Top-right version block
            int versionBits = 0;
            // Each version block is 6 × 3 modules, giving 18 bits.
            int yMin = numModules - 11;
            for (int y = 5; y >= 0; y--) {
                for (int x = numModules - 9; x >= yMin; x--) {
                    versionBits = appendBit(x, y, versionBits);
                }
            }

            Version theParsedVersion = Version.decode(versionBits);
            // A decoded version is kept only if its size matches the width; version 7, for
            // example, needs 45.
            if (theParsedVersion != null && theParsedVersion.versionNumber * 4 + 17 == numModules) {
                versionCache = theParsedVersion;
                return theParsedVersion;
            }
            // Bottom-left version block
            versionBits = 0;
            for (int x = 5; x >= 0; x--) {
                for (int y = numModules - 9; y >= yMin; y--) {
                    versionBits = appendBit(x, y, versionBits);
                }
            }

            theParsedVersion = Version.decode(versionBits);
            if (theParsedVersion == null || theParsedVersion.versionNumber * 4 + 17 != numModules) {
                throw FormatException.getInstance();
            }
            versionCache = theParsedVersion;
            return theParsedVersion;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void unmask() {
        // No-op until readFormatInfo has succeeded. Flipping happens in place, so a second call
        // restores the original bits.
        if (formatInfoCache == null) {
            return;
        }
        int mask = DataMask.table(8)[((FormatInfo) formatInfoCache).dataMask];
        BitMatrix bitMatrix = ((BitMatrix) matrix);
        int dim = bitMatrix.width;
        for (int y = 0; y < dim; y++) {
            for (int x = 0; x < dim; x++) {
                if (DataMask.isMasked(mask, y, x)) {
                    bitMatrix.flip(x, y);
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

/*
 * Builds one shared read-only map of ZXing decode hints at class load, limiting decoding to QR
 * codes and asking the decoder to try harder.
 */
package app.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class ScanHints {
    public static final Map<DecodeHintType, Object> HINTS;

    static {
        HINTS = MapsKt.mapOf(new Pair[]{new Pair(DecodeHintType.POSSIBLE_FORMATS, CollectionsKt.listOf(BarcodeFormat.QR_CODE)), new Pair(DecodeHintType.TRY_HARDER, Boolean.TRUE)});
    }
}

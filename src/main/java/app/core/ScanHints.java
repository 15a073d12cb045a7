package app.core;

import java.util.Map;

/**
 * Shared scan options, built once when the class loads: QR codes only, using the more thorough
 * pass.
 */
public abstract class ScanHints {
    public static final Map HINTS;

    static {
        Map map = i.w_2.D(new h.c_2[]{new h.c_2(b.c_2.POSSIBLE_FORMATS, I.m_2.r(b.a_2.QR_CODE)), new h.c_2(b.c_2.TRY_HARDER, Boolean.TRUE)});
        HINTS = map;
    }
}

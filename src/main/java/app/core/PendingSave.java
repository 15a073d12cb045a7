package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Three values kept together: a save waiting on WRITE_EXTERNAL_STORAGE
    (bytes, mime, kind), or a list, a map and a list. */
public final class PendingSave {
    /**
     * Typed Object so both constructors fit; readers cast back to the shape that was stored.
     */
    public final Object payload;
    public final Object mime;
    public final Object name;

    public PendingSave(List payload, HashMap mime, ArrayList name) {
        this.payload = payload;
        this.mime = mime;
        this.name = name;
    }

    public PendingSave(byte[] bytes, String mime, String name) {
        this.payload = bytes;
        this.mime = mime;
        this.name = name;
    }
}

package app.lists;

/** Build-time switches; this is the release build. */
public final class BuildFlags {
    public static final boolean debug = false;
}

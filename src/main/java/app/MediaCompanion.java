package app;

/** MediaActivity's companion object; nothing reads a member of it. */
public final class MediaCompanion {
}

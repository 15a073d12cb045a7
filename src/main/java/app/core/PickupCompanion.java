package app.core;

/** PickupActivity's companion: it holds nothing; the screen's constants are its own statics. */
public final class PickupCompanion {
}

package app.core;

/** PickupSetupActivity's companion: it holds nothing; PERMS and EXTRA_PERMS are the screen's statics. */
public final class PickupSetupCompanion {
}

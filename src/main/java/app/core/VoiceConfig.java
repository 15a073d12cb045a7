package app.core;

/** The type of AppState.alerts; nothing builds or reads one yet. */
public final class VoiceConfig {
}

package app.core;

/** The route a call from the call log takes: none, through the host phone, or from this device. */
public enum CallRoute {
    NOT_CALLABLE,
    NONE,
    HOST,
    HERE
}

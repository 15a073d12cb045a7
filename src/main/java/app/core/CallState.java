/*
 * Immutable pair of a state string and a long time, equal when both match.
 */
package app.core;

public final class CallState {
    public final String state;
    public final long at;
    public CallState(String state, long at) { this.state = state; this.at = at; }
    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CallState)) return false;
        CallState other = (CallState) o;
        String otherState = other.state;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(state, otherState)) return false;
        return at == other.at;
    }
    /**
     * state is hashed directly, so it must be non-null before hashCode is called.
     */
    @Override public final int hashCode() {
        int result = state.hashCode() * 31;
        result += Long.hashCode(at);
        return result;
    }
    /**
     * The printed prefix is Call, not CallState.
     */
    @Override public final String toString() {
        return "Call(state=" + state + ", at=" + at + ")";
    }
}

package app.core;

public final class CallState {
    public final String state;
    public final long at;
    public CallState(String s, long at) { this.state = s; this.at = at; }
    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CallState)) return false;
        CallState other = (CallState) o;
        String s = other.state;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(state, s)) return false;
        return at == other.at;
    }
    @Override public final int hashCode() {
        // state is hashed directly, so a null state throws here. equals and hashCode use the same
        // two fields.
        int i = state.hashCode() * 31;
        i += Long.hashCode(at);
        return i;
    }
    @Override public final String toString() {
        return "Call(state=" + state + ", at=" + at + ")";
    }
}

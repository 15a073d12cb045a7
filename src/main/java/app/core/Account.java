package app.core;

/**
 * The relay account's plan (AppState.plan): kind is "trial" while the account runs on a trial,
 * which ends at endsAt (ms), or null when the relay gave no end.
 */
public final class Account {
    public final String kind;
    public final Long endsAt;

    public Account(String kind, Long endsAt) {
        this.kind = kind;
        this.endsAt = endsAt;
    }
}

package app.core;

/**
 * A "vtx" record from the host phone: txId says who transcribes voice notes ("host" or "none"),
 * sequence orders it against the receipts.
 */
public final class HostVote {
    public final String txId;
    public final Long sequence;
    public final String sender;

    public HostVote(String txId, Long sequence, String sender) {
        this.txId = txId;
        this.sequence = sequence;
        this.sender = sender;
    }
}

package app.core;

/**
 * One "tr" transcript receipt of a voice clip, as ReceiptAnalyzer reads it from a stored record:
 * ref and pid name the clip, status is "ok", "cut" or "fail", timestamp is the receipt's "at",
 * repeat its "again", and sequence and sender come from the record that carried it.
 */
public final class TranscriptReceipt {
    public final String ref;
    public final String pid;
    public final String status;
    public final String text;
    public final String eng;
    public final long timestamp;
    public final boolean repeat;
    public final Long sequence;
    public final String sender;

    public TranscriptReceipt(String ref, String pid, String status, String text, String eng, long timestamp,
            boolean repeat, Long sequence, String sender) {
        this.ref = ref;
        this.pid = pid;
        this.status = status;
        this.text = text;
        this.eng = eng;
        this.timestamp = timestamp;
        this.repeat = repeat;
        this.sequence = sequence;
        this.sender = sender;
    }
}

package app.core;

import java.util.Collections;
import java.util.Map;

/**
 * Voice transcription as the host's records settle it (ReceiptAnalyzer): who transcribes
 * ("host", or "none" for this phone), the winning transcript receipt per "ref|pid" key, this
 * phone's requests still awaited (key to ms) and when repeat receipts answered (key to ms).
 */
public final class TranscriptionState {
    /** No vote yet: this phone transcribes, and nothing is known. */
    public static final TranscriptionState DEFAULT = new TranscriptionState("none", Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());

    public final String mode;
    public final Map<String, TranscriptReceipt> receipts;
    public final Map<String, Long> requestedAt;
    public final Map<String, Long> answeredAt;

    public TranscriptionState(String mode, Map<String, TranscriptReceipt> receipts, Map<String, Long> requestedAt, Map<String, Long> answeredAt) {
        this.mode = mode;
        this.receipts = receipts;
        this.requestedAt = requestedAt;
        this.answeredAt = answeredAt;
    }
}

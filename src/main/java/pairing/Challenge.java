package pairing;

/**
 * A parsed pairing code (PairingCrypto.parsePairingCode): the phone's bid, the 16-byte secret that
 * is also the record key of version keyVersion, and that version.
 */
public final class Challenge {
    public final String bid;
    public final byte[] secret;
    public final int keyVersion;

    public Challenge(String bid, byte[] secret, int keyVersion) {
        this.bid = bid;
        this.secret = secret;
        this.keyVersion = keyVersion;
    }
}

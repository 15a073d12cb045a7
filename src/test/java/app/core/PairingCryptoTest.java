/*
 * Exercises PairingCrypto through its INSTANCE in three ways: parsing the printed pairing code
 * into bid, 16-byte secret and key version; sealing a JSON record with AES-GCM and opening it
 * again; and unwrapping a record key sent under ECDH. The sealing test shows that dest, id, kind
 * and key version are all bound into the ciphertext, since changing any of them makes decryption
 * throw. The wrap and fixed32 helpers build the sender's side of the key wrap independently, so
 * decryptWithEcdh is checked against a separate derivation rather than against itself.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;
import org.junit.Test;
import pairing.Challenge;

/** Pairing codes, record sealing and the ECDH key wrap, as the relay protocol fixes them. */
public class PairingCryptoTest {
    private static final PairingCrypto C = PairingCrypto.INSTANCE;
    // 16 bytes 00 11 22 … ff in Crockford base32, big-endian, the last 2 bits zero.
    private static final String SECRET = "008W0XN9NOU4K42GMPEXMWALSJ";
    /**
     * 2 prefix chars + 13 bid chars + 26 secret chars + 1 version char = 42, so substring(0, 41)
     * is the code without its version and substring(0, 40) also drops the last secret character.
     */
    private static final String GOOD = "M1" + "ABCDEFGH23456" + SECRET + "1";

    /**
     * assertThrows fails the test if parsing succeeds, so every caller both proves rejection and
     * gets the message text to compare.
     */
    private static String reason(String code) {
        return assertThrows(IllegalArgumentException.class, () -> C.parsePairingCode(code)).getMessage();
    }

    @Test
    public void pairingCodesParseInEveryWrittenFormAndBadOnesAreRefused() {
        byte[] secret = new byte[16];
        for (int i = 0; i < 16; i++) secret[i] = (byte) (i * 0x11);
        Challenge c = C.parsePairingCode(GOOD);
        assertEquals("ABCDEFGH23456", c.bid);
        assertArrayEquals(secret, c.secret);
        assertEquals(1, c.keyVersion);
        // A link, lower case, spaces, hyphens and the look-alike letters O, I and L all read as the same code.
        Challenge typed = C.parsePairingCode(" https://example.com/pair#m1-abcdefgh23456-oo8j 4ct4 ank7 f24s naxw sqfe zw-i\n");
        assertEquals("ABCDEFGH23456", typed.bid);
        assertArrayEquals(c.secret, typed.secret);
        assertEquals(1, typed.keyVersion);
        // The version is one Crockford digit, so Z reads as 31; 0 and the excluded letter U are
        // refused below.
        assertEquals(31, C.parsePairingCode(GOOD.substring(0, 41) + "Z").keyVersion);

        assertEquals("not a pairing code", reason(""));
        assertEquals("not a pairing code", reason(GOOD.substring(1)));
        assertEquals("not a pairing code", reason("M2" + GOOD.substring(2)));
        assertEquals("bad key version", reason(GOOD.substring(0, 41) + "0"));
        assertEquals("bad key version", reason(GOOD.substring(0, 41) + "U"));
        assertEquals("bad base32", reason(GOOD.substring(0, 20) + "U" + GOOD.substring(21)));
        // X leaves a set bit past the 128 secret bits: each secret has one spelling only.
        assertEquals("bad base32 padding", reason(GOOD.substring(0, 40) + "X1"));
    }

    @Test
    public void sealedRecordsOpenOnlyForTheirDestKindIdAndVersion() throws Exception {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) (i * 7);
        JSONObject env = C.encryptPayload(key, "u1", "w-abc", "send", 3, "{\"addr\":\"5558675309\",\"body\":\"hi\"}");
        assertEquals("w-abc", env.getString("id"));
        assertEquals("send", env.getString("k"));
        assertEquals(3, env.getInt("kv"));
        // Plaintext is padded with spaces to whole 64-byte blocks, plus the 16-byte tag.
        assertEquals(64 + 16, C.base64UrlDecode(env.getString("ct")).length);
        // The 90-character body makes 98 bytes of JSON, which pads to two blocks (128); an empty
        // string still pads to one full block.
        assertEquals(128 + 16, C.base64UrlDecode(C.encryptPayload(key, "u1", "w-a", "send", 3, "{\"b\":\"" + "x".repeat(90) + "\"}").getString("ct")).length);
        assertEquals(64 + 16, C.base64UrlDecode(C.encryptPayload(key, "u1", "w-a", "send", 3, "").getString("ct")).length);
        // Two seals of the same record get different IVs, so a fresh IV is drawn per call.
        assertNotEquals(env.getString("iv"), C.encryptPayload(key, "u1", "w-abc", "send", 3, "{}").getString("iv"));

        JSONObject open = C.decryptPayload(key, "u1", env);
        assertEquals("5558675309", open.getString("addr"));
        assertEquals("hi", open.getString("body"));

        // Each altered field must make the tag check fail, which is why a wrong dest, kind, id,
        // version or key all throw GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> C.decryptPayload(key, "u2", env));
        assertThrows(GeneralSecurityException.class, () -> C.decryptPayload(key, "u1", new JSONObject(env.toString()).put("k", "dial")));
        assertThrows(GeneralSecurityException.class, () -> C.decryptPayload(key, "u1", new JSONObject(env.toString()).put("id", "w-abd")));
        assertThrows(GeneralSecurityException.class, () -> C.decryptPayload(key, "u1", new JSONObject(env.toString()).put("kv", 4)));
        byte[] other = key.clone();
        other[0] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> C.decryptPayload(other, "u1", env));
    }

    @Test
    public void wrappedRecordKeysOpenWithTheDeviceKeyForTheirDestOnly() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair device = g.generateKeyPair();
        byte[] recordKey = new byte[16];
        Arrays.fill(recordKey, (byte) 0x5a);
        // The sender's ephemeral pair is fresh, so only the device private key can recover the
        // shared secret.
        JSONObject w = wrap(g.generateKeyPair(), (ECPublicKey) device.getPublic(), "u1", "B1", 2, recordKey);

        assertArrayEquals(recordKey, C.decryptWithEcdh("u1", w, device.getPrivate()));
        assertThrows(GeneralSecurityException.class, () -> C.decryptWithEcdh("u2", w, device.getPrivate()));
        assertThrows(GeneralSecurityException.class, () -> C.decryptWithEcdh("u1", w, g.generateKeyPair().getPrivate()));
        // An uncompressed P-256 point is 65 bytes; cutting it to 64 must be refused as malformed
        // input before any key agreement.
        JSONObject shortPoint = new JSONObject(w.toString())
                .put("epk", C.base64UrlEncode(Arrays.copyOf(C.base64UrlDecode(w.getString("epk")), 64)));
        assertThrows(IllegalArgumentException.class, () -> C.decryptWithEcdh("u1", shortPoint, device.getPrivate()));
    }

    /** The phone's side of the key wrap (protocol.md): ECDH, HKDF-SHA256 salt "mh1-wrap", AES-128-GCM. */
    private static JSONObject wrap(KeyPair eph, ECPublicKey to, String dest, String bid, int kv, byte[] key) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(eph.getPrivate());
        ka.doPhase(to, true);
        // The same info string feeds the key derivation and is the GCM associated data, so a wrong
        // dest fails at both.
        byte[] info = ("mh1|" + dest + "|" + bid + "|" + kv).getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        // This is HKDF: extract with the salt as HMAC key, then the first expand block HMAC(PRK,
        // info || 0x01), cut to 16 bytes for AES-128.
        mac.init(new SecretKeySpec("mh1-wrap".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(ka.generateSecret()), "HmacSHA256"));
        mac.update(info);
        byte[] aesKey = Arrays.copyOf(mac.doFinal(new byte[] {1}), 16);
        byte[] iv = new byte[12];
        iv[11] = 9;
        ECPublicKey pub = (ECPublicKey) eph.getPublic();
        // The epk is 0x04 followed by X and Y, each exactly 32 bytes.
        byte[] epk = new byte[65];
        epk[0] = 4;
        fixed32(pub.getW().getAffineX(), epk, 1);
        fixed32(pub.getW().getAffineY(), epk, 33);
        return new JSONObject().put("bid", bid).put("kv", kv).put("epk", C.base64UrlEncode(epk))
                .put("iv", C.base64UrlEncode(iv))
                .put("ct", C.base64UrlEncode(C.aesGcmCrypt(Cipher.ENCRYPT_MODE, aesKey, iv, info, key)));
    }

    /**
     * BigInteger.toByteArray may add a sign byte (33 bytes) or drop leading zeros (for example 31
     * bytes); the last n bytes are right-aligned, so a 33-byte array copies from index 1 and a
     * 31-byte one lands one byte in, leaving the zero already there.
     */
    private static void fixed32(BigInteger v, byte[] out, int at) {
        byte[] b = v.toByteArray();
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, at + 32 - n, n);
    }
}

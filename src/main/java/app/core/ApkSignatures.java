package app.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONObject;

import cc.raltador.morsehub.viewer.Model;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** Checks a downloaded viewer update before it is installed: the file's SHA-256, then the
 *  certificate named by every v2, v3 and v3.1 signer in its APK signing block. Only the
 *  certificates are compared; the signatures themselves are not verified here. */
public final class ApkSignatures {

    /** Reads one entry framed as a little-endian u32 length followed by the body, starting at
     *  start. Returns the body and the offset just after it. */
    public static final Pair readSigningEntry(int start, byte[] buf) {
        // The 4-byte length field itself must fit before it is read.
        int nextStart = start + 4;
        if (nextStart > buf.length) {
            throw new IllegalArgumentException("truncated signing block");
        }
        // The mask reads the length as unsigned, so a field with the top bit set becomes a large
        // positive number and fails the bound below instead of going negative. For example, bytes
        // 05 00 00 00 give a length of 5.
        long len = ByteBuffer.wrap(buf, start, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
        // The check is done in long against the bytes left after the prefix, so the int casts
        // below cannot overflow. The body ends at nextStart + len, which is also the returned
        // offset.
        if (len > buf.length - start - 4) {
            throw new IllegalArgumentException("truncated signing block");
        }
        byte[] out = ArraysKt.copyOfRange(buf, nextStart, nextStart + (int) len);
        return new Pair(out, nextStart + (int) len);
    }

    /** Splits a run of length-prefixed entries (signers, certificates) into their bodies. */
    public static final ArrayList splitEntries(byte[] buf) {
        ArrayList out = new ArrayList();
        int pos = 0;
        // Entries must fill buf exactly. A trailing partial entry throws from readSigningEntry. An
        // empty buf gives an empty list.
        while (pos < buf.length) {
            Pair c = readSigningEntry(pos, buf);
            out.add((byte[]) c.getFirst());
            pos = (Integer) c.getSecond();
        }
        return out;
    }

    /** Returns null when the bytes hash to sha256 and every signer found carries the pinned
     *  certificate, "hash" when the hash differs, and "signer" otherwise. A signing block that
     *  can't be read, or one without a v2 signer, is a refusal, never a pass. */
    public static String checkDownload(String sha256, byte[] b) throws IOException, NoSuchAlgorithmException {
        String got = sha256Hex(b);
        // The expected value is lower-cased, so the case of the published hex digits does not
        // matter.
        String expect = StringsKt.trim(sha256).toString().toLowerCase(Locale.ROOT);
        if (!got.equals(expect)) {
            return "hash";
        }
        String why = null;
        ArrayList signers = null;
        // Any failure while parsing becomes a refusal rather than an exception to the caller.
        try {
            signers = readSigners(b);
        } catch (Exception e) {
            why = e.getMessage();
            if (why == null) {
                why = "unreadable signing block";
            }
        }
        if (signers != null) {
            // A v2 signer is required even when v3 or v3.1 signers are present.
            boolean hasV2 = false;
            Iterator schemes = signers.iterator();
            while (schemes.hasNext()) {
                if (Objects.equals(((Pair) schemes.next()).getFirst(), "v2")) {
                    hasV2 = true;
                    break;
                }
            }
            if (!hasV2) {
                why = "no v2 signature";
            } else {
                Iterator it = signers.iterator();
                // Every signer of every scheme must carry the pinned certificate. The first
                // mismatch ends the loop.
                while (it.hasNext()) {
                    Pair pair = (Pair) it.next();
                    String scheme = (String) pair.getFirst();
                    String certHash = sha256Hex((byte[]) pair.getSecond());
                    // The pinned value is the SHA-256 of the certificate bytes, as lower-case hex.
                    if (!certHash.equals("ee4d902ace90ee105274ad9f10cc099ce69c7324015cb58d9335e429268c22ec")) {
                        why = "the " + scheme + " signer is not Keyline (" + StringsKt.take(certHash, 16) + ")";
                        break;
                    }
                }
            }
        }
        // Callers only get the code. The detail kept in why is not returned.
        return why == null ? null : "signer";
    }

    /** The text shown for an update result code. */
    public static String failureMessage(String code) {
        if (Objects.equals(code, "current")) {
            return "This Client is already the newest";
        }
        if (Objects.equals(code, "nohash")) {
            return "New version isn't ready yet \u00b7 Retry later";
        }
        if (Objects.equals(code, "download")) {
            return "Download didn't finish \u00b7 Check the connection, then retry";
        }
        if (Objects.equals(code, "hash")) {
            return "Download didn't check out \u00b7 Nothing was installed";
        }
        if (Objects.equals(code, "signer")) {
            return "Download wasn't signed by Keyline \u00b7 Nothing was installed";
        }
        if (Objects.equals(code, "permission")) {
            return "Allow updates first (Settings, Allow Updates)";
        }
        if (Objects.equals(code, "blocked")) {
            return "Managed phone blocks installs\nUpdate through device management, or over a cable at updates.example/setup";
        }
        if (Objects.equals(code, "busy")) {
            return "An update is already running";
        }
        if (!Objects.equals(code, "space") && !Objects.equals(code, "install6")) {
            if (code != null && StringsKt.startsWith(code, "install", false)) {
                return "Android didn't install it (" + StringsKt.removePrefix(code, "install") + ") \u00b7 Nothing changed";
            }
            return "Update failed" + (code != null ? " (" + code + ")" : "");
        }
        return "Not Enough Space \u00b7 Free some storage, then retry";
    }

    /** The viewer release advertised in object, or null when there is none, its version is
     *  malformed, or it is not newer than currentVersion. A hash that is not 64 hex digits is
     *  dropped; a url starting with "/" is resolved against baseUrl, and any other url that is
     *  not https is dropped. */
    public static Offer parseRelease(JSONObject object, String currentVersion, String baseUrl) {
        String version = MessageFormatter.optString("viewerVersion", object);
        if (version == null) {
            return null;
        }
        // The version is one to four dot-separated parts of one to four digits each. "12.3.0"
        // matches; "1.2.3.4.5" and "v1" do not.
        Pattern versionPattern = Pattern.compile("^\\d{1,4}(\\.\\d{1,4}){0,3}$");
        if (!versionPattern.matcher(version).matches() || !Model.INSTANCE.versionLess(currentVersion, version)) {
            return null;
        }
        String sha256 = MessageFormatter.optString("viewerSha256", object);
        if (sha256 != null) {
            // The hash is lower-cased before matching, so upper-case hex is accepted.
            sha256 = StringsKt.trim(sha256).toString().toLowerCase(Locale.ROOT);
            Pattern hashPattern = Pattern.compile("^[0-9a-f]{64}$");
            if (!hashPattern.matcher(sha256).matches()) {
                sha256 = null;
            }
        }
        String url = null;
        String rawUrl = MessageFormatter.optString("viewerUrl", object);
        if (rawUrl != null && rawUrl.length() != 0) {
            // A url starting with "/" is joined to baseUrl. A url with any scheme other than https
            // leaves url null.
            if (StringsKt.startsWith(rawUrl, "/", false)) {
                url = StringsKt.trimEnd(baseUrl, '/') + rawUrl;
            } else if (StringsKt.startsWith(rawUrl, "https://", false)) {
                url = rawUrl;
            }
        }
        return new Offer(version, sha256, url);
    }

    /** Signing block ids of the schemes whose signers are checked. */
    public static final Map signatureSchemes = MapsKt.mapOf(new Pair[]{
            new Pair(1896449818, "v2"), new Pair(-262969152, "v3"), new Pair(462663009, "v3.1")});

    /** Reads a little-endian u64 size at pos, refusing anything of 2^53 or more. */
    public static final long readBlockSize(ByteBuffer b, int pos) {
        // 2097151 is 2^21 - 1, so hi * 2^32 plus a 32-bit low word stays below 2^53.
        long hi = b.getInt(pos + 4) & 0xffffffffL;
        if (hi > 2097151) {
            throw new IllegalArgumentException("signing block size too large");
        }
        // The low word is masked so that it is read as unsigned.
        return hi * 4294967296L + (b.getInt(pos) & 0xffffffffL);
    }

    /** Each signer's first certificate, paired with its scheme name, from the APK signing block. */
    public static ArrayList readSigners(byte[] apk) {
        // 22 bytes are needed for the smallest end record, and 32 for the smallest signing block:
        // the 8-byte leading size plus the 8-byte trailing size and 16-byte magic.
        if (apk.length < 22 + 32) {
            throw new IllegalArgumentException("too short for an APK");
        }
        ByteBuffer b = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = -1;
        // The search runs backwards from the last place an end record can start. Its comment is at
        // most 65535 bytes, so there is no point searching further.
        for (int at = apk.length - 22, min = Math.max(0, apk.length - 22 - 65535); at >= min; at--) {
            // The record's comment length must reach exactly to the end of the file. This keeps
            // the same four bytes inside a comment from being taken as the record.
            if ((b.getInt(at) & 0xffffffffL) == 0x06054b50L && (b.getShort(at + 20) & 0xffff) == apk.length - 22 - at) {
                eocd = at;
                break;
            }
        }
        if (eocd < 0) {
            throw new IllegalArgumentException("no zip end record");
        }
        long cdSize = b.getInt(eocd + 12) & 0xffffffffL;
        long cdOff = b.getInt(eocd + 16) & 0xffffffffL;
        // The value 0xffffffff means Zip64 and is refused. The central directory must end exactly
        // where the end record begins.
        if (cdOff == 0xffffffffL || cdOff + cdSize != eocd) {
            throw new IllegalArgumentException("the central directory is not where the end record says");
        }
        // p is the trailing size field, which lies 24 bytes before the central directory (8 bytes
        // of size, then 16 of magic).
        int p = (int) cdOff - 24;
        if (cdOff < 32 || !new String(apk, (int) cdOff - 16, 16, Charsets.US_ASCII).equals("APK Sig Block 42")) {
            throw new IllegalArgumentException("no APK signing block (unsigned, or signed with v1 only)");
        }
        long size = readBlockSize(b, p);
        // size counts everything after the leading size field. For example, cdOff 1000 and size
        // 200 put the block start at 792.
        if (size < 24 || size + 8 > cdOff) {
            throw new IllegalArgumentException("bad signing block size");
        }
        int start = (int) (cdOff - size - 8);
        // The leading and trailing copies of the size must agree.
        if (readBlockSize(b, start) != size) {
            throw new IllegalArgumentException("the signing block sizes disagree");
        }
        ArrayList certs = new ArrayList();
        HashSet didScheme = new HashSet();
        // The id-value pairs run from the first byte after the leading size field to the last byte
        // before the trailing one.
        for (int q = start + 8; q < p; ) {
            // Each pair needs at least an 8-byte length and a 4-byte id.
            if (p - q < 12) {
                throw new IllegalArgumentException("truncated signing block entry");
            }
            long len = readBlockSize(b, q);
            // len covers the id plus the value, so it is at least 4, and the pair must end by p.
            if (len < 4 || len > p - q - 8) {
                throw new IllegalArgumentException("bad signing block entry");
            }
            String scheme = (String) signatureSchemes.get(b.getInt(q + 8));
            if (scheme != null) {
                // A repeated scheme block is refused.
                if (!didScheme.add(scheme)) {
                    throw new IllegalArgumentException("two " + scheme + " blocks");
                }
                // The value runs from q + 12 to q + 8 + len. It holds a length-prefixed run of
                // signers.
                ArrayList blocks = splitEntries((byte[]) readSigningEntry(0, ArraysKt.copyOfRange(apk, q + 12, q + 8 + (int) len)).getFirst());
                if (blocks.isEmpty()) {
                    throw new IllegalArgumentException("the " + scheme + " block has no signer");
                }
                Iterator it = blocks.iterator();
                while (it.hasNext()) {
                    byte[] signedData = (byte[]) readSigningEntry(0, (byte[]) it.next()).getFirst();
                    // The signed data starts with the length-prefixed digests; the entry after
                    // them is the certificate list.
                    byte[] cert = (byte[]) CollectionsKt.firstOrNull(splitEntries((byte[]) readSigningEntry(((Number) readSigningEntry(0, signedData).getSecond()).intValue(), signedData).getFirst()));
                    if (cert == null || cert.length == 0) {
                        throw new IllegalArgumentException("a " + scheme + " signer has no certificate");
                    }
                    certs.add(new Pair(scheme, cert));
                }
            }
            // The loop moves past the 8-byte length and the len bytes of id and value.
            q += 8 + (int) len;
        }
        return certs;
    }

    /**
     * The output is compared against lower-case hex in checkDownload.
     */
    public static String sha256Hex(byte[] b) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(b);
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", ProjectionFunction.BYTE_TO_HEX);
    }
}

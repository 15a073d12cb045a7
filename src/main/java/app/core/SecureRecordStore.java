/*
 * Persists the viewer's pairing state and synced records. Plain settings live in shared
 * preferences, records and per-version keys live in a SQLite database, and secrets are sealed with
 * one AES-GCM key held in the Android keystore. encrypt and decrypt both fetch or create that key,
 * and the token, device private key, record keys and read marks pass through them as
 * "iv.ciphertext" text. Decryption errors that show the key is unusable set keystoreInvalid, which
 * makes isPaired false and loadKeys empty until reset clears it. storeKey and storeRecords set
 * storageFull on a full disk instead of throwing.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecureRecordStore extends SQLiteOpenHelper implements ViewerStore {
    public static volatile SecureRecordStore instance;
    public static final StoreProvider Companion = new StoreProvider();
    /**
     * Set when decryption shows the keystore key is unusable. While it is set, isPaired returns
     * false and loadKeys returns an empty map; only reset clears it.
     */
    public volatile boolean keystoreInvalid;
    public volatile boolean storageFull;
    /**
     * Holds the decrypted token after the first successful read, so getToken decrypts only once.
     * An empty result is never cached, so a failed read is tried again on the next call.
     */
    public volatile String cachedToken;
    public final SharedPreferences prefs;
    public final String keyAlias;
    /**
     * Decrypted record keys by key version, filled by storeKey and loadKeys and emptied only by
     * reset.
     */
    public final ConcurrentHashMap<Integer, byte[]> keyCache;

    public SecureRecordStore(Context context) {
        // The database is created at schema version 1; onCreate builds both tables and onUpgrade
        // changes nothing.
        super(context, "viewer.db", null, 1);
        prefs = context.getSharedPreferences("viewer", Context.MODE_PRIVATE);
        keyAlias = "morsehub_viewer";
        keyCache = new ConcurrentHashMap<>();
    }

    // Walks the cause chain for errors that mean the keystore key can no longer be used.
    public static boolean isKeystoreFailure(Exception e) {
        // Checks e and then each cause in turn, so a key failure wrapped inside other exceptions
        // is still recognised.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof BadPaddingException || cause instanceof UnrecoverableKeyException
                    || cause instanceof KeyPermanentlyInvalidatedException || cause instanceof IllegalArgumentException
                    || cause instanceof IndexOutOfBoundsException) {
                return true;
            }
        }
        return false;
    }

    public final Map loadKeys() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Reads every stored key row; try-with-resources closes the cursor even when a rethrown
        // error leaves the loop.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT kv, enc FROM keys", null)) {
            while (cursor.moveToNext()) {
                int keyVersion = cursor.getInt(0);
                // Versions already in the cache are not decrypted again, so repeated calls only
                // decrypt new rows.
                if (!keyCache.containsKey(keyVersion)) {
                    try {
                        keyCache.put(keyVersion, decrypt(cursor.getString(1)));
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.log("keystore keys", e);
                        // Errors that are not keystore failures propagate to the caller; a
                        // keystore failure marks the store invalid and stops the scan.
                        if (!isKeystoreFailure(e)) {
                            throw e;
                        }
                        keystoreInvalid = true;
                        break;
                    }
                }
            }
        }
        // Returns a copy, so changes by the caller do not reach the cache; once the store is
        // invalid it returns an empty immutable map.
        return keystoreInvalid ? Collections.<Integer, byte[]>emptyMap() : new HashMap<>(keyCache);
    }

    public final String getBid() {
        // A missing uid, bid or relay reads as a default string, never null.
        String string = prefs.getString("bid", "");
        return string != null ? string : "";
    }

    public final long getLong(String k, long defaultValue) {
        return prefs.getLong(k, defaultValue);
    }

    public final boolean isPaired() {
        // keystoreInvalid is checked first and getToken last, so decryption happens only when the
        // other checks pass; getToken can itself set keystoreInvalid and still return an empty
        // token.
        return !keystoreInvalid && prefs.contains("token") && getUid().length() > 0 && getToken().length() > 0;
    }

    public final boolean isPrivacyEnabled() {
        // Privacy defaults to on when it was never set.
        return prefs.getBoolean("privacy", true);
    }

    public final String getRelay() {
        String string = prefs.getString("relay", "https://relay.example");
        return string != null ? string : "https://relay.example";
    }

    public final String getToken() {
        String token = cachedToken;
        if (token == null) {
            String decrypted = "";
            try {
                String stored = prefs.getString("token", null);
                if (stored != null) {
                    decrypted = new String(decrypt(stored), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                // Any failure yields an empty token and is logged; only keystore-type failures
                // mark the store invalid.
                if (isKeystoreFailure(e)) {
                    keystoreInvalid = true;
                }
                ErrorLogger.INSTANCE.log("keystore token", e);
            }
            if (decrypted.length() > 0) {
                cachedToken = decrypted;
            }
            token = decrypted;
        }
        return token;
    }

    public final String getUid() {
        String string = prefs.getString("uid", "");
        return string != null ? string : "";
    }

    public final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        SecretKey key = null;
        // An AndroidKeyStore instance must be loaded with null before entries can be read.
        keyStore.load(null);
        String alias = keyAlias;
        Key stored = keyStore.getKey(alias, null);
        // An entry under the alias that is not a secret key is treated as absent, and a new key is
        // generated under the same alias.
        if (stored instanceof SecretKey) {
            key = (SecretKey) stored;
        }
        if (key != null) {
            return key;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Builds a 256-bit AES key for GCM with no padding, usable to encrypt and decrypt, which
        // matches the AES/GCM/NoPadding transformation used by encrypt and decrypt.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return keyGenerator.generateKey();
    }

    public final ArrayList loadRecords() {
        ArrayList<SyncRecord> list = new ArrayList<>();
        // Rows come back still encrypted and in no guaranteed order, since the query has no ORDER
        // BY.
        try (Cursor cursor = getReadableDatabase()
                .rawQuery("SELECT id, k, kv, iv, ct, seq, by, at, state FROM recs", null)) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String key = cursor.getString(1);
                int keyVersion = cursor.getInt(2);
                String iv = cursor.getString(3);
                String cipherText = cursor.getString(4);
                // The nullable columns seq, by and at map to null rather than 0, so storeRecords
                // can write them back as NULL.
                Long seq = cursor.isNull(5) ? null : Long.valueOf(cursor.getLong(5));
                String sentBy = cursor.isNull(6) ? null : cursor.getString(6);
                Long sentAt = cursor.isNull(7) ? null : Long.valueOf(cursor.getLong(7));
                int state = cursor.getInt(8);
                list.add(new SyncRecord(id, key, keyVersion, iv, cipherText, seq, sentBy, sentAt, state));
            }
        }
        return list;
    }

    public final void storeKey(int keyVersion, byte[] key) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The cache is updated before the write, so the key stays usable in memory even when a
        // full disk stops the row from being saved.
        keyCache.put(keyVersion, key);
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("kv", Integer.valueOf(keyVersion));
            // The key is stored encrypted, and CONFLICT_REPLACE overwrites any existing row for
            // the same version.
            values.put("enc", encrypt(key));
            writableDatabase.insertWithOnConflict("keys", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            storageFull = false;
        } catch (SQLiteFullException e) {
            storageFull = true;
            ErrorLogger.INSTANCE.log("store keys", e);
        }
    }

    public final void putLong(String k, long value) {
        prefs.edit().putLong(k, value).apply();
    }

    public final void storeRecords(List list, Long since) {
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            // All rows go into one transaction, so a failure partway leaves none of the batch
            // written.
            writableDatabase.beginTransaction();
            try {
                for (SyncRecord record : (List<SyncRecord>) list) {
                    ContentValues values = new ContentValues();
                    values.put("id", record.id);
                    values.put("k", record.key);
                    values.put("kv", Integer.valueOf(record.keyVersion));
                    values.put("iv", record.iv);
                    values.put("ct", record.cipherText);
                    Long seq = record.seq;
                    if (seq != null) {
                        values.put("seq", seq);
                    } else {
                        values.putNull("seq");
                    }
                    values.put("by", record.sentBy);
                    Long sentAt = record.sentAt;
                    if (sentAt != null) {
                        values.put("at", sentAt);
                    } else {
                        values.putNull("at");
                    }
                    values.put("state", Integer.valueOf(record.state));
                    // Rows are replaced by their id primary key, so a record stored again
                    // overwrites the earlier copy.
                    writableDatabase.insertWithOnConflict("recs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        } catch (SQLiteFullException e) {
            // On a full disk the method returns before since is touched, so the saved since is not
            // moved past records that were not stored.
            storageFull = true;
            ErrorLogger.INSTANCE.log("store records", e);
            return;
        }
        storageFull = false;
        // since advances only after the batch has committed; a null since leaves the stored value
        // unchanged.
        if (since != null) {
            long longValue = since;
            prefs.edit().putLong("since", longValue).apply();
        }
    }

    public final void putOrRemoveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key instead of storing a null string.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public final Map loadReadMarks() {
        String stored = prefs.getString("read", null);
        if (stored == null) {
            return Collections.emptyMap();
        }
        JSONObject object;
        try {
            // Any decrypt or JSON failure returns an empty map; it logs nothing and leaves
            // keystoreInvalid unchanged.
            object = new JSONObject(new String(decrypt(stored), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return Collections.emptyMap();
        }
        Map<String, Long> marks = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optLong gives 0 for a value that is not a number, and LinkedHashMap keeps the keys
            // in the order keys() returned them.
            marks.put(key, object.optLong(key));
        }
        return marks;
    }

    public final void savePairing(String relay, String uid, String bid, String token, int keyVersion, byte[] key,
            PrivateKey deviceKey, byte[] devicePublicKey) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // reset runs first, so the previous pairing's records, keys and settings are gone before
        // the new ones are written; reset keeps relay, which this edit then overwrites.
        reset();
        storeKey(keyVersion, key);
        SharedPreferences.Editor editor = prefs.edit().putString("relay", relay).putString("uid", uid)
                .putString("bid", bid);
        byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        SharedPreferences.Editor withToken = editor.putString("token", encrypt(tokenBytes));
        byte[] encoded = deviceKey.getEncoded();
        SharedPreferences.Editor withDevice = withToken.putString("dev", encrypt(encoded));
        // The device public key is stored as plain base64url, not encrypted. since restarts at 0,
        // and the relay, uid, bid, token and device keys are all written in one apply.
        withDevice.putString("devpub", PairingCrypto.INSTANCE.base64UrlEncode(devicePublicKey)).putLong("since", 0L)
                .putBoolean("dk", false).putBoolean("first", true).apply();
        // Caching the plain token spares the next getToken a decryption.
        cachedToken = token;
    }

    // Encrypts with the keystore key; the result is "<iv>.<ciphertext>".
    public final String encrypt(byte[] data) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore picks a fresh IV for each call, and getIV reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        String iv = PairingCrypto.INSTANCE.base64UrlEncode(cipher.getIV());
        byte[] cipherText = cipher.doFinal(data);
        return iv + "." + PairingCrypto.INSTANCE.base64UrlEncode(cipherText);
    }

    public final byte[] decrypt(String s) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A limit of -1 keeps empty trailing parts. Text with no '.' yields one part, and parts[1]
        // then throws IndexOutOfBoundsException, which isKeystoreFailure counts as a key failure.
        String[] parts = s.split("\\.", -1);
        String iv = parts[0];
        String cipherText = parts[1];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // If the key is missing it is created here, and a freshly created key cannot open older
        // text, so the tag check then fails.
        SecretKey key = getOrCreateKey();
        byte[] ivBytes = PairingCrypto.INSTANCE.base64UrlDecode(iv);
        // A wrong key or altered text fails the 128-bit tag check with a
        // BadPaddingException subclass.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ivBytes));
        return cipher.doFinal(PairingCrypto.INSTANCE.base64UrlDecode(cipherText));
    }

    public final void reset() {
        // The keystore entry is deleted only when it was found unusable, so the next
        // getOrCreateKey generates a fresh one; errors while deleting are ignored.
        if (keystoreInvalid) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(keyAlias);
            } catch (Exception ignored) {
            }
        }
        // Empties both tables and the key cache, so nothing decrypted under the old pairing
        // remains.
        getWritableDatabase().execSQL("DELETE FROM recs");
        getWritableDatabase().execSQL("DELETE FROM keys");
        keyCache.clear();
        cachedToken = null;
        keystoreInvalid = false;
        storageFull = false;
        // privacy and relay are read before clear and written back in the same edit, so they
        // survive while everything else, including uid and token, is removed.
        boolean privacy = isPrivacyEnabled();
        prefs.edit().clear().putBoolean("privacy", privacy).putString("relay", getRelay()).apply();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // seq, by and at are the only nullable columns, and state defaults to 0.
        db.execSQL("CREATE TABLE recs (id TEXT PRIMARY KEY, k TEXT NOT NULL, kv INTEGER NOT NULL, iv TEXT NOT NULL, ct TEXT NOT NULL, seq INTEGER, by TEXT, at INTEGER, state INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE keys (kv INTEGER PRIMARY KEY, enc TEXT NOT NULL)");
    }

    /**
     * Does nothing; with the helper fixed at version 1, no table is ever changed here.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

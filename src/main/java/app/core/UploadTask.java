package app.core;

import java.util.List;

/**
 * The relay's answer to a picture's blob upload (UploadCallback), handed to the session on the
 * worker: status is the HTTP code and error the body's "error". The rest is the picture as the
 * session started the upload: blob id, key, iv, ciphertext, plain bytes, mime, size, then the
 * text's recipients and body, and the callback that ends the send.
 */
public final class UploadTask implements Runnable {
    public final SyncSession session;
    public final int status;
    public final String blobId;
    public final byte[] key;
    public final byte[] iv;
    public final byte[] cipher;
    public final byte[] plain;
    public final String mime;
    public final Integer width;
    public final Integer height;
    public final List recipients;
    public final String body;
    public final ResultCallback onResult;
    public final String error;

    public UploadTask(SyncSession session, int status, String blobId, byte[] key, byte[] iv, byte[] cipher, byte[] plain,
            String mime, Integer width, Integer height, List recipients, String body, ResultCallback onResult, String error) {
        this.session = session;
        this.status = status;
        this.blobId = blobId;
        this.key = key;
        this.iv = iv;
        this.cipher = cipher;
        this.plain = plain;
        this.mime = mime;
        this.width = width;
        this.height = height;
        this.recipients = recipients;
        this.body = body;
        this.onResult = onResult;
        this.error = error;
    }

    @Override
    public final void run() {
        session.uploadDone(status, blobId, key, iv, plain, mime, width, height, recipients, body, onResult, error);
    }
}

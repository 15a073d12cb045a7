/*
 * Relays the result of a picture's blob upload from OkHttp's callback thread to the session's
 * worker handler. A network failure posts MultiTask kind 5 with only the callback. A response has
 * its body read as JSON for an "error" string and is then closed. Its HTTP code, that error and
 * every picture field given to the constructor are posted as an UploadTask, which calls
 * uploadDone.
 */
package app.core;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class UploadCallback implements Callback {
    public final String body;
    public final Function1 onResult;
    public final SyncSession session;
    public final List recipients;
    public final Integer height;
    public final Integer width;
    public final String mime;
    public final byte[] key;
    public final String blobId;
    public final byte[] iv;
    public final byte[] cipher;
    public final byte[] plain;

    public UploadCallback(SyncSession session, ResultCallback onResult, String blobId, byte[] key, byte[] iv, byte[] cipher, byte[] plain, String mime, Integer width, Integer height, List recipients, String body) {
        this.session = session;
        this.onResult = onResult;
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
    }

    @Override
    public final void onFailure(Call httpCall, IOException iOException) {
        ViewerHub.workerHandler.post(new MultiTask(session, (ResultCallback) onResult, 5));
    }

    @Override
    public final void onResponse(Call httpCall, Response httpResponse) {
        String error;
        try {
            try {
                ResponseBody responseBody = httpResponse.body();
                // A missing body parses as "{}", so error comes from an empty object.
                JSONObject json = new JSONObject(responseBody != null ? responseBody.string() : "{}");
                error = MessageFormatter.optString("error", json);
            } catch (Throwable thrown) {
                // The response is closed on every path, failed or not.
                CloseableKt.closeFinally(httpResponse, thrown);
                throw thrown;
            }
            CloseableKt.closeFinally(httpResponse, null);
        } catch (Exception e) {
            // An unreadable or non-JSON body leaves error null, but the upload result is still
            // posted with its HTTP code.
            error = null;
        }
        // code() comes from the status line, so it can still be read after the response is closed.
        ViewerHub.workerHandler.post(new UploadTask(session, httpResponse.code(), blobId, key, iv, cipher, plain, mime, width, height, recipients, body, (ResultCallback) onResult, error));
    }
}

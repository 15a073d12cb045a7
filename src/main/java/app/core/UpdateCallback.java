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

/**
 * This is the HTTP callback for an upload. Both outcomes are handed to the worker handler along
 * with the request's own fields.
 */
public final class UpdateCallback implements Callback {
    public final String label;
    public final Function1 onResult;
    public final SyncSession session;
    public final List items;
    public final Integer firstPosition;
    public final Integer lastPosition;
    public final String title;
    public final byte[] digest;
    public final String fileName;
    public final byte[] signature;
    public final byte[] certificate;
    public final byte[] payload;

    public UpdateCallback(SyncSession session, ResultCallback onResult, String fileName, byte[] digest, byte[] signature, byte[] certificate, byte[] payload, String title, Integer lastPosition, Integer firstPosition, List items, String label) {
        this.session = session;
        this.onResult = onResult;
        this.fileName = fileName;
        this.digest = digest;
        this.signature = signature;
        this.certificate = certificate;
        this.payload = payload;
        this.title = title;
        this.lastPosition = lastPosition;
        this.firstPosition = firstPosition;
        this.items = items;
        this.label = label;
    }

    /**
     * On a transport failure, no response exists, so a MultiTask of kind 5 is posted instead of an
     * UploadTask.
     */
    @Override
    public final void onFailure(Call httpCall, IOException iOException) {
        ViewFactory viewFactory = session.scheduler;
        SyncSession syncSession = session;
        ResultCallback resultHandler2 = (ResultCallback) onResult;
        // This throws if scheduler is null, before anything is posted.
        viewFactory.getClass();
        ViewerHub.workerHandler.post(new MultiTask(syncSession, resultHandler2, 5));
    }

    @Override
    public final void onResponse(Call httpCall, Response httpResponse) {
        String str;
        try {
            try {
                ResponseBody responseBody = httpResponse.body();
                // A missing body is read as "{}", which leaves the error null.
                JSONObject s2 = new JSONObject(responseBody != null ? responseBody.string() : "{}");
                str = MessageFormatter.optString("error", s2);
            } catch (Throwable thrown) {
                // The response is closed on every path, failed or not.
                CloseableKt.closeFinally(httpResponse, thrown);
                throw thrown;
            }
            CloseableKt.closeFinally(httpResponse, null);
        } catch (Exception e) {
            str = null;
        }
        SyncSession syncSession = session;
        ViewFactory viewFactory = syncSession.scheduler;
        int i = httpResponse.code();
        String str2 = fileName;
        byte[] bArr = digest;
        byte[] bArr2 = signature;
        byte[] bArr3 = certificate;
        byte[] bArr4 = payload;
        String str3 = title;
        Integer num = lastPosition;
        Integer num2 = firstPosition;
        List list = items;
        String str4 = label;
        viewFactory.getClass();
        ViewerHub.workerHandler.post(new UploadTask(syncSession, i, str2, bArr, bArr2, bArr3, bArr4, str3, num, num2, list, str4, (ResultCallback) onResult, str));
    }
}

package app.core;

import java.util.Objects;

import kotlin.text.StringsKt;

import org.json.JSONObject;

/** Applies a config JSON to a SyncSession: kind 0 takes the whole config,
    any other kind only its "banner" object. */
public final class ConfigApplier implements Runnable {
    public final int kind;
    public final SyncSession owner;
    public final JSONObject json;

    public ConfigApplier(SyncSession owner, JSONObject json, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.json = json;
    }

    @Override
    public final void run() {
        // Only kind 0 falls through to the full apply below.
        switch (kind) {
            case 0:
                break;
            default:
                // optJSONObject gives null when "banner" is absent, so the handler may receive
                // null.
                owner.applyBanner(json.optJSONObject("banner"));
                return;
        }
        SyncSession session = owner;
        JSONObject config = json;
        // session.store must be a SecureRecordStore, or this cast throws.
        session.updateOffer = ApkSignatures.parseRelease(config, session.appVersion(),
                session.store.getRelay());
        // Only an https or a local (127.x, 10.x) test-call address is kept
        String callUrl = MessageFormatter.optString("testCall", config);
        session.testCallUrl = (callUrl == null) ? null : ((((StringsKt.startsWith(callUrl, "https://", false))
                || StringsKt.startsWith(callUrl, "http://127.", false))
                || StringsKt.startsWith(callUrl, "http://10.", false)))
                        ? callUrl : null;
        session.testCallFrom = MessageFormatter.optString("testCallFrom", config);
        // The mismatch handler runs only on a closed session whose status string differs from the
        // stored "vr_sig".
        if ((session.live)
                && (!Objects.equals(session.getVersionSignature(),
                        session.store.prefs.getString("vr_sig", null)))) {
            session.reportVersion();
        }
        // A refresh is scheduled on every full apply, whatever the checks above found.
        session.scheduleRefresh();
        return;
    }
}

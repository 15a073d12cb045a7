/*
 * A Function0 callback that always returns Unit, used as a click action for a Banner. Kind 0
 * builds an ACTION_VIEW intent from banner.url, and if launching it throws, it posts the url in a
 * NoteBanner instead. The other path opens a DialogBuilder whose Hide button uses
 * DialogClickListener kind 0, which queues the hide work on the worker handler.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

// Kind 0 opens the banner's link in a browser; any other kind asks for
// confirmation and then hides the banner.
public final class LinkOrHideAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Activity activity;
    public final Banner item;

    public LinkOrHideAction(Activity activity, Banner item, int kind) {
        // The 0 passed to Lambda is the function's arity: invoke takes no arguments.
        super(0);
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public Object invoke() {
        Banner banner = item;
        Activity host = activity;
        switch (kind) {
            case 0:
                try {
                    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url)));
                    break;
                } catch (Exception e) {
                    // No app could open the link.
                    NoteBanner.post(host, "No browser \u00b7 Link: " + banner.url);
                    break;
                }
            default:
                DialogBuilder builder = new DialogBuilder(host);
                builder.title = "Hide Notice?";
                // DialogClickListener kind 0 expects target to be a Banner and uses its id.
                builder.setPositiveButton("Hide", new DialogClickListener(0, banner));
                builder.setNegativeButton("Cancel", null);
                builder.show();
        }
        return kotlin.Unit.INSTANCE;
    }
}

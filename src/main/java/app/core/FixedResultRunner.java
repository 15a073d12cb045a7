/*
 * Hands done one fixed value when run, chosen only by kind; nothing else is read, so the same
 * runner can be posted again with the same effect. Every branch but kind 7 first checks done
 * through Intrinsics.checkNotNullParameter, which throws when done is null.
 */
package app.core;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delivers a fixed result to done. Kind 0 and any kind above 12 pass the "offline" picture-upload
 * error, 7 passes "Connect First", 10 passes the offline call notice, and all other kinds pass
 * null.
 */
public final class FixedResultRunner implements Runnable {
    /**
     * Set once; a negative kind also falls to default, so kind -1 passes the offline upload error.
     */
    public final int kind;
    /**
     * Not checked when stored; a null done is only caught when run executes.
     */
    public final Function1 done;

    /**
     * The no-arg form is kind 1 with the no-op ProjectionFunction.NO_OP, so running it hands null to that
     * default callback.
     */
    public FixedResultRunner() {
        kind = 1;
        done = ProjectionFunction.NO_OP;
    }

    /**
     * Arguments arrive as done then kind, the opposite of the field order.
     */
    public FixedResultRunner(Function1 done, int kind) {
        this.kind = kind;
        this.done = done;
    }

    @Override
    public final void run() {
        switch (kind) {
            // MessageFormatter.pictureUploadError is called afresh on every run, not once at
            // construction.
            case 0: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(MessageFormatter.pictureUploadError("offline"));
                return;
            }
            // Kinds 1 to 6, 8, 9, 11 and 12 each repeat this same check and done(null).
            case 1: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            case 2: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            case 3: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            case 4: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            case 5: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            case 6: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            case 7: {
                // Unlike the other kinds, there is no null check here; a null done fails at
                // invoke.
                this.done.invoke("Connect First");
                return;
            }
            case 8: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            case 9: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            // This text is a literal; only kind 0 and default go through MessageFormatter.
            case 10: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke("Offline · Not called · It reconnects by itself");
                return;
            }
            case 11: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            case 12: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(null);
                return;
            }
            // Reached by every kind outside 0 to 12, for example 13 or -1, giving the same result
            // as kind 0.
            default: {
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                done.invoke(MessageFormatter.pictureUploadError("offline"));
                return;
            }
        }
    }
}

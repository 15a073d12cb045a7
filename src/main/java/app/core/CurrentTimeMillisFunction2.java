package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** {@link System#currentTimeMillis()} as a function reference. */
public final class CurrentTimeMillisFunction2 extends FunctionReferenceImpl implements Function0 {
    /**
     * Owner, name and JVM descriptor "()J" (no arguments, returns long) describe
     * System.currentTimeMillis.
     */
    public static final CurrentTimeMillisFunction2 CURRENT_TIME = new CurrentTimeMillisFunction2(0, System.class, "currentTimeMillis", "currentTimeMillis()J");

    public CurrentTimeMillisFunction2(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke() {
        // Boxed as Long because invoke() returns Object.
        return Long.valueOf(System.currentTimeMillis());
    }
}

package app.core;

import s.a_2;
import t.d_2;

/** {@link System#currentTimeMillis()} as a function reference. */
public final class CurrentTimeMillisFunction2 extends d_2 implements a_2 {
    /**
     * Owner, name and JVM descriptor "()J" (no arguments, returns long) describe
     * System.currentTimeMillis.
     */
    public static final CurrentTimeMillisFunction2 CURRENT_TIME = new CurrentTimeMillisFunction2(0, System.class, "currentTimeMillis", "currentTimeMillis()J");

    public CurrentTimeMillisFunction2(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }

    @Override
    public final Object a() {
        // Boxed as Long because a() returns Object.
        return Long.valueOf(System.currentTimeMillis());
    }
}

package app.core;

import t.d_2;

import s.a_2;

public final class CurrentTimeMillisFunction extends d_2 implements a_2 {
	/**
	 * One shared instance. Arity 0 and the names describe System.currentTimeMillis.
	 */
	public static final CurrentTimeMillisFunction instance = new CurrentTimeMillisFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J");

	@Override
	public Object a() {
		// Returns a boxed Long; callers unbox it through Number.
		return System.currentTimeMillis();
	}

	public CurrentTimeMillisFunction(int arity, Class owner, String name, String signature) {
		super(arity, owner, name, signature);
	}

}

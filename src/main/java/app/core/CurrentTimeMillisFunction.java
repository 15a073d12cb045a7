package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** {@link System#currentTimeMillis()} as a function reference. */
public final class CurrentTimeMillisFunction extends FunctionReferenceImpl implements Function0 {
	/**
	 * One shared instance. Arity 0 and the names describe System.currentTimeMillis; "()J" is its
	 * JVM descriptor: no arguments, returns long.
	 */
	public static final CurrentTimeMillisFunction instance = new CurrentTimeMillisFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J");

	@Override
	public Object invoke() {
		// Returns a boxed Long; callers unbox it through Number.
		return System.currentTimeMillis();
	}

	public CurrentTimeMillisFunction(int arity, Class owner, String name, String signature) {
		super(arity, owner, name, signature, 0);
	}

}

/*
 * Mutable per-key holder for pending items, an optional view list and the last event time.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class KeyedBuffer {
	public final String key;
	public long lastEventTime;
	public final ArrayList pending;
	public List view;

	public KeyedBuffer(String key) {
		this.key = key;
		this.pending = new ArrayList();
		// Starts at Long.MIN_VALUE, below any real time value.
		this.lastEventTime = Long.MIN_VALUE;
	}

}

/*
 * Serves an in-memory byte array as a random-access media data source; close and the two release
 * helpers do nothing.
 */
package app.core;

import android.media.MediaDataSource;

public final class ByteArrayDataSource extends MediaDataSource {
	public final int kind;
	public final byte[] data;

	public ByteArrayDataSource(int kind, byte[] data) {
		this.kind = kind;
		this.data = data;
	}

	private void releaseStream() {
	}

	private void releaseBuffer() {
	}

	@Override
	public void close() {
	}

	@Override
	public long getSize() {
		return data.length;
	}

	@Override
	public int readAt(long pos, byte[] buffer, int offset, int size) {
		// Returns -1 at or past the end, which signals end of stream.
		if (pos >= data.length) return -1;
		// Copies at most size bytes; for example, 10 bytes with pos 8 and size 4 copies 2.
		var avail = (int) Math.min(size, data.length - pos);
		System.arraycopy(data, (int) pos, buffer, offset, avail);
		return avail;
	}
}

/*
 * Value object for a tap, holding an emoji, a remove flag and an optional quote, truncation flag
 * and media, with field-wise equality, hashing and a string form.
 */
package app.core;

import java.util.Objects;

public final class Tap {
	public final String emoji;
	public final boolean remove;
	public final String quote;
	public final boolean truncated;
	public final String media;

	public Tap(String emoji, boolean remove, String quote, boolean truncated, String media) {
		this.emoji = emoji;
		this.remove = remove;
		this.quote = quote;
		this.truncated = truncated;
		this.media = media;
	}

	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof Tap)) return false;
		var that = (Tap) other;
		// emoji is compared with equals directly, so it must be non-null; quote and media may be
		// null.
		if (!emoji.equals(that.emoji)) return false;
		if (remove != that.remove) return false;
		if (!Objects.equals(quote, that.quote)) return false;
		if (truncated != that.truncated) return false;
		return Objects.equals(media, that.media);
	}

	public int hashCode() {
		// Mixes fields in the same order as equals, with null quote or media counted as 0.
		var result = emoji.hashCode();
		result = result * 31 + Boolean.hashCode(remove);
		result = result * 31 + (quote != null ? quote.hashCode() : 0);
		result = result * 31 + Boolean.hashCode(truncated);
		result = result * 31 + (media != null ? media.hashCode() : 0);
		return result;
	}

	public String toString() {
		return "Tap(emoji=" + emoji + ", remove=" + remove + ", quote=" + quote + ", truncated=" + truncated + ", media=" + media + ")";
	}

	// Bits in mask mark arguments that fall back to their defaults.
	public Tap(int mask, String quote, String media, boolean truncated) {
		// Always sets an empty emoji and remove false. Bit 4 nulls quote, bit 8 forces truncated
		// to false and bit 16 nulls media. For example, mask 12 gives a null quote and false
		// truncated but keeps media.
		this("", false, (mask & 4) != 0 ? null : quote, (mask & 8) != 0 ? false : truncated, (mask & 16) != 0 ? null : media);
	}
}

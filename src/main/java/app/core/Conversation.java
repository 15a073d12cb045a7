/*
 * Value object for one conversation, with equality, hashing and a string form built from all eight
 * fields; the display name falls back to a formatted address when no name is set.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import cc.raltador.morsehub.viewer.Model;

public final class Conversation {
	public final String key;
	public final String addr;
	public final String name;
	public final List<MessageItem> items;
	public final int unread;
	public final List members;
	public final boolean group;
	public final long newestIn;

	/**
	 * The lists are stored as passed, not copied, so later changes by the caller show through.
	 */
	public Conversation(String key, String addr, String name, ArrayList<MessageItem> items, int unread, List members, boolean group, long newestIn) {
		this.key = key;
		this.addr = addr;
		this.name = name;
		this.items = items;
		this.unread = unread;
		this.members = members;
		this.group = group;
		this.newestIn = newestIn;
	}

	/**
	 * Returns name when it is non-null, and otherwise delegates to
	 * Model.INSTANCE.formatAddr(addr).
	 */
	public final String getDisplayName() {
		if (name != null) return name;
		return Model.INSTANCE.formatAddr(addr);
	}

	/**
	 * List fields compare through their own equals, so two conversations whose item lists hold
	 * equal elements are equal even when the lists are distinct objects.
	 */
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof Conversation)) return false;
		var that = (Conversation) other;
		if (!Objects.equals(key, that.key)) return false;
		if (!Objects.equals(addr, that.addr)) return false;
		if (!Objects.equals(name, that.name)) return false;
		if (!Objects.equals(items, that.items)) return false;
		if (unread != that.unread) return false;
		if (!Objects.equals(members, that.members)) return false;
		if (group != that.group) return false;
		return newestIn == that.newestIn;
	}

	/**
	 * Fields are mixed in the same order as in equals, using multiplier 31; only name may be null
	 * here, so key, addr, items and members must be non-null or a NullPointerException is thrown.
	 */
	public int hashCode() {
		var result = key.hashCode();
		result = result * 31 + addr.hashCode();
		result = result * 31 + (name != null ? name.hashCode() : 0);
		result = result * 31 + items.hashCode();
		result = result * 31 + Integer.hashCode(unread);
		result = result * 31 + members.hashCode();
		result = result * 31 + Boolean.hashCode(group);
		result = result * 31 + Long.hashCode(newestIn);
		return result;
	}

	public String toString() {
		return "Convo(key=" + key + ", addr=" + addr + ", name=" + name + ", items=" + items + ", unread=" + unread + ", members=" + members + ", group=" + group + ", newestIn=" + newestIn + ")";
	}
}

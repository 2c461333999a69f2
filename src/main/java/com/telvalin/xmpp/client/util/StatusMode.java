/*
 * Maps each presence mode to a stock platform presence icon. The ordinals are stored, so the order
 * of the constants is part of the data, and names parse back through fromString.
 */
package com.telvalin.xmpp.client.util;

/**
 * A contact's or the user's presence. The roster table keeps its ordinal in status_mode; the names
 * from dnd to chat are Smack's Presence.Mode names, and subscribe (6) marks a contact whose
 * subscription request waits for an answer.
 */
public enum StatusMode {
	offline(android.R.drawable.presence_offline),
	dnd(android.R.drawable.presence_busy),
	xa(android.R.drawable.presence_away),
	away(android.R.drawable.presence_away),
	available(android.R.drawable.presence_online),
	chat(android.R.drawable.presence_online),
	subscribe(android.R.drawable.presence_invisible);

	private final int drawableId;

	StatusMode(int drawableId) {
		this.drawableId = drawableId;
	}

	public int getDrawableId() {
		return drawableId;
	}

	/** The mode of that name, or null for none. */
	public static StatusMode fromString(String name) {
		// valueOf throws for an unknown name and for null, and both cases end as null here, so
		// callers must check the result.
		try {
			return valueOf(name);
		} catch (Exception e) {
			return null;
		}
	}
}

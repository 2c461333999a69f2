/*
 * Points the shared XMPPProvider code at the chats table. ChatWindow and XMPPService read, write
 * and observe its CONTENT_URI.
 */
package com.telvalin.xmpp.client.data;

import android.net.Uri;

/** The chat messages, one row a message: jid, message, date (ms), from_me and read (0/1). */
public class ChatProvider extends XMPPProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.telvalin.xmpp.client.provider.Chats/chats");

	public ChatProvider() {
		super("chats");
	}
}

/*
 * Robolectric tests for the XMPP side of HomeSIP: the Chat tab (MainWindow), ChatWindow, and the
 * status dialog, all checked against a real server. A second account is logged in with plain Smack
 * through login, and it receives, replies, or subscribes so that the app's behaviour can be seen
 * from outside. Chat rows and roster requests are also read or written directly through
 * ChatProvider and RosterProvider, and count queries them. Any test that uses a second account
 * disconnects it at the end, and the presence test also removes its roster entry.
 */
package com.telvalin.xmpp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldarix.app.R;
import com.meldarix.app.host.AppHost;
import com.meldarix.app.ui.AccountTest;
import com.meldarix.app.ui.HomeSIP;
import com.meldarix.app.db.ContactVoipDatabase;
import com.meldarix.app.ui.messages.Select_contact_message;
import com.telvalin.xmpp.client.chat.ChatWindow;
import com.telvalin.xmpp.client.data.ChatProvider;
import com.telvalin.xmpp.client.data.RosterProvider;
import com.telvalin.xmpp.client.util.StatusMode;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The XMPP chats list, chat window and status, against prosody with a second account on plain Smack. */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {

    /**
     * The bare JID of the app's account, 100101, on the loopback domain.
     */
    static final String ME = "100101@127.0.0.1";

    /**
     * The banner is hidden only while connected. The first menu_connect click must bring up
     * "Offline", and a second click must reconnect and hide it again.
     */
    @Test
    public void serviceLogsInAndTheMenuDisconnectsAndReconnects() {
        AppHost host = AccountTest.register("100101", "secret100101");
        MainWindow main = chatTab();
        View banner = main.findViewById(R.id.error_view);
        host.until("online", 15000, () -> HomeSIP.isConnected() && banner.getVisibility() == View.GONE);
        shadowOf(main).clickMenuItem(R.id.menu_connect);
        host.until("offline banner", 5000, () -> AppHost.texts(banner).contains("Offline"));
        shadowOf(main).clickMenuItem(R.id.menu_connect);
        host.until("online again", 15000, () -> HomeSIP.isConnected() && banner.getVisibility() == View.GONE);
    }

    @Test
    public void messageReachesTheOtherAccountAndItsReplyShowsUnread() throws Exception {
        AppHost host = AccountTest.register("100101", "secret100101");
        chatTab();
        // The second account is logged in before the app sends anything, and its listener collects
        // "bareJid: body" for every message that has a body.
        XMPPTCPConnection friend = login("100102", "secret100102");
        List<String> received = new CopyOnWriteArrayList<>();
        friend.addAsyncStanzaListener(s -> received.add(s.getFrom().asBareJid() + ": " + ((Message) s).getBody()),
                MessageWithBodiesFilter.INSTANCE);
        host.until("online", 15000, HomeSIP::isConnected);
        // the chat opens from the Chat tab's add button, picking the app user
        new ContactVoipDatabase(host.app).addRow("100102", "Bob", null);
        chatTab().findViewById(R.id.add_msg).performClick();
        Select_contact_message pick = host.await(Select_contact_message.class, 5000);
        ListView users = pick.findViewById(R.id.section_list_view);
        // Clicks position 1 of the contact picker, which must resolve to the contact just added to
        // ContactVoipDatabase; the opened chat's data is that contact's JID.
        users.performItemClick(users.getAdapter().getView(1, null, users), 1, 0);
        ChatWindow chat = host.await(ChatWindow.class, 5000);
        assertEquals("100102@127.0.0.1", chat.getIntent().getDataString());
        ((EditText) chat.findViewById(R.id.chat_input)).setText("hello 100102");
        chat.findViewById(R.id.chat_send).performClick();
        // Delivery is confirmed on the receiving connection, not just in the app's own list.
        host.until("delivery", 10000, () -> received.contains(ME + ": hello 100102"));
        host.until("sent shown", 5000, () -> AppHost.texts(chat.findViewById(R.id.chat_list)).contains("hello 100102"));

        // The chat is closed, so the reply arrives while only the chats list is showing and stays
        // unread.
        chat.finish();
        host.await(HomeSIP.class, 5000);
        MainWindow main = chatTab();
        // Builds a chat-type message from the second account to ME through Smack's stanza factory.
        friend.sendStanza(friend.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom(ME))
                .ofType(Message.Type.chat).setBody("hi back").build());
        host.until("reply listed", 10000, () -> AppHost.texts(main.findViewById(R.id.list_im)).contains("hi back"));
        // Reads the first visible row of the list. The single reply gives an unread count of "1",
        // and the counter must be visible.
        View row = ((ListView) main.findViewById(R.id.list_im)).getChildAt(0);
        assertEquals("1", ((TextView) row.findViewById(R.id.roster_unreadmsg_cnt)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.roster_unreadmsg_cnt).getVisibility());
        friend.disconnect();
    }

    /**
     * The chat row is inserted straight into ChatProvider, without any network, and is then
     * deleted through the long-press confirmation dialog.
     */
    @Test
    public void longPressDeletesTheChat() {
        AppHost host = AccountTest.register("100101", "secret100101");
        ContentValues row = new ContentValues();
        row.put("jid", "100103@127.0.0.1");
        row.put("message", "old news");
        row.put("date", System.currentTimeMillis());
        host.app.getContentResolver().insert(ChatProvider.CONTENT_URI, row);
        MainWindow main = chatTab();
        ListView list = (ListView) main.findViewById(R.id.list_im);
        host.until("chat listed", 5000, () -> list.getChildCount() == 1);
        // Passes the row's own item id from the adapter, so the listener deletes that entry.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.until("chat gone", 5000, () -> list.getAdapter().getCount() == 0);
        // The deletion must reach the provider as well as the on-screen list.
        assertEquals(0, count(host, ChatProvider.CONTENT_URI));
    }

    @Test
    public void statusChangeReachesAContactsPresence() throws Exception {
        AppHost host = AccountTest.register("100101", "secret100101");
        MainWindow main = chatTab();
        host.until("online", 15000, HomeSIP::isConnected);
        XMPPTCPConnection friend = login("100103", "secret100103");
        Roster roster = Roster.getInstanceFor(friend);
        BareJid me = JidCreate.bareFrom(ME);
        try {
            // The second account asks to subscribe to ME, and the app must store the request as a
            // roster row whose status_mode is the subscribe ordinal.
            roster.sendSubscriptionRequest(me);
            host.until("request stored", 10000, () -> count(host, RosterProvider.CONTENT_URI,
                    "jid = '100103@127.0.0.1' AND status_mode = " + StatusMode.subscribe.ordinal()) == 1);
            // The app approves the request, after which the second account should see ME as
            // available.
            HomeSIP.serviceAdapter.sendPresenceRequest("100103@127.0.0.1", "subscribed");
            host.until("available", 10000, () -> roster.getPresence(me).isAvailable());

            shadowOf(main).clickMenuItem(R.id.menu_status);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Picks dnd in the status spinner by its ordinal, so the spinner's entries must be in
            // StatusMode order. The first EditText found takes the status message.
            find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(StatusMode.dnd.ordinal());
            find(dialog.getWindow().getDecorView(), EditText.class).setText("in a meeting");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Both the dnd mode and the status text must reach the second account's view of ME's
            // presence.
            host.until("dnd", 10000, () -> roster.getPresence(me).getMode() == Presence.Mode.dnd);
            assertEquals("in a meeting", roster.getPresence(me).getStatus());
        } finally {
            // Removing the entry in any case means the next run starts again from an unsubscribed
            // roster.
            RosterEntry entry = roster.getEntry(me);
            if (entry != null) roster.removeEntry(entry);
            friend.disconnect();
        }
    }

    /**
     * The host is built without registration and MainWindow is started alone from the application
     * context; back must then finish it rather than go to a tab.
     */
    @Test
    public void backClosesTheScreenOpenedOnItsOwn() {
        AppHost host = new AppHost();
        host.app.startActivity(MainWindow.createIntent(host.app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        MainWindow main = host.await(MainWindow.class, 5000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** HomeSIP's Chat tab. */
    static MainWindow chatTab() {
        // Tab 6 is Chat. The returned activity is the one currently embedded in HomeSIP.
        HomeSIP.getInstance().getTabHost().setCurrentTab(6);
        return (MainWindow) HomeSIP.getInstance().getCurrentActivity();
    }

    static XMPPTCPConnection login(String user, String password) throws Exception {
        // A bare Smack client on loopback port 5222 with TLS disabled and the loopback address as
        // its XMPP domain.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password).setXmppDomain("127.0.0.1")
                .setHostAddress(InetAddress.getLoopbackAddress()).setPort(5222)
                .setSecurityMode(SecurityMode.disabled).build());
        // Connects, then logs in with the configured credentials. Either step throws if the server
        // refuses.
        c.connect().login();
        return c;
    }

    /**
     * Counts rows at a URI, with an optional selection in the first vararg; with none, every row
     * is counted. The cursor is closed on return.
     */
    static int count(AppHost host, Uri uri, String... selection) {
        try (Cursor c = host.app.getContentResolver().query(uri, null, selection.length == 0 ? null : selection[0], null, null)) {
            return c.getCount();
        }
    }

    /**
     * Depth-first, pre-order search that returns the first view of the class, which may be v
     * itself.
     */
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        // The loop runs only when v is a ViewGroup; a leaf that is not a match falls through to
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) return found;
        }
        // No view of that class was found in this subtree.
        return null;
    }
}

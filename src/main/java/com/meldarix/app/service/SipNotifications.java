/*
 * Posts one notification for incoming messages, skipped while the thread from that sender is on
 * screen. The thread on screen is kept in a static field, so a screen's setViewingMessageFrom call
 * also reaches the separate instance that SipService creates for each message.
 */
package com.meldarix.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meldarix.app.R;

/** The notification of incoming SIP messages; none for the thread on screen. */
public class SipNotifications {

    /**
     * One fixed id, so each new message replaces the previous notification, and cancelMessages
     * clears it.
     */
    private static final int MESSAGE_NOTIF_ID = 2;
    private static String viewingFrom;
    private final Context context;
    private final NotificationManager manager;

    public SipNotifications(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("messages", "Messages",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** The thread on screen ("sip:number", or null when none is). */
    public void setViewingMessageFrom(String from) {
        viewingFrom = from;
    }

    public void showNotificationForMessage(String from, String number, String text) {
        if (viewingFrom != null && from.startsWith(viewingFrom)) return;
        // FLAG_ACTIVITY_NEW_TASK lets the activity be started from a context that may not be an
        // activity itself.
        Intent open = new Intent("OPEN_TAB_MSG").setClassName(context, "com.meldarix.app.ui.messages.MessagesActivity")
                .putExtra("message", text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification n = new Notification.Builder(context, "messages")
                .setSmallIcon(R.drawable.ic_launcher_phone).setContentTitle(number).setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify(MESSAGE_NOTIF_ID, n);
    }

    public void cancelMessages() {
        manager.cancel(MESSAGE_NOTIF_ID);
    }
}

/*
 * Builds the tabbed home screen from the parallel TABS and TAB_NAMES arrays, opens it on the
 * keypad tab, then starts and binds the SIP service and binds the XMPP service. The two connection
 * callbacks put the bound interfaces in static fields, which other screens read through this
 * class, and set them back to null when the service goes away. onDestroy unbinds both connections.
 * The options menu maps each item id to a screen to start.
 */
package com.meldarix.app.ui;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.os.RemoteException;

import com.meldarix.app.R;
import com.meldarix.app.api.ISipService;
import com.meldarix.app.service.SipService;
import com.meldarix.app.ui.contacts.MainWindowContacts;
import com.meldarix.app.ui.messages.MessagesActivity;
import com.telvalin.xmpp.client.MainWindow;
import com.meldarix.app.utils.Log;
import com.telvalin.xmpp.client.XMPPRosterServiceAdapter;
import com.telvalin.xmpp.client.service.IXMPPRosterService;
import com.telvalin.xmpp.client.service.XMPPService;

/** The home screen: one tab a part of the app. */
public class HomeSIP extends TabActivity {

    /**
     * Null until the SIP service connects, and null again after it disconnects, so readers must
     * check for null.
     */
    public static ISipService service;
    public static boolean calloghit, call_conn_status, home_status;
    /** The XMPP service, once bound. */
    public static XMPPRosterServiceAdapter serviceAdapter;
    /**
     * Set in onCreate and never cleared, so getInstance returns the most recently created home
     * screen, or null before the first one.
     */
    private static HomeSIP instance;
    /** The tabs, in the order the screens' indexes use. */
    private static final Class<?>[] TABS = {CallLogsActivity.class, Dialerpage.class, MainWindowContacts.class,
            MessagesActivity.class, Exit_app1.class, Settings.class, MainWindow.class, Favorites.class, CustomerService.class};
    /**
     * Must match TABS in length and order; each name serves as both the tab's tag and its label.
     */
    private static final String[] TAB_NAMES = {"Recents", "Keypad", "Contacts", "Messages", "Exit", "Settings", "Chat",
            "Favorites", "Support"};

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
            try {
                // Asks for account registration as soon as the binder arrives; a RemoteException
                // is only logged, and the bound interface is kept.
                service.setAccountRegistration(1, 1);
            } catch (RemoteException e) {
                Log.e("HomeSIP", "registration: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final ServiceConnection xmppConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceAdapter = new XMPPRosterServiceAdapter(IXMPPRosterService.Stub.asInterface(binder));
            // The "connstartup" preference defaults to true, so a missing setting still connects.
            if (PreferenceManager.getDefaultSharedPreferences(HomeSIP.this).getBoolean("connstartup", true))
                serviceAdapter.connect();
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceAdapter = null;
        }
    };

    public static HomeSIP getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.home);
        for (int i = 0; i < TABS.length; i++) {
            getTabHost().addTab(getTabHost().newTabSpec(TAB_NAMES[i]).setIndicator(TAB_NAMES[i])
                    .setContent(new Intent(this, TABS[i])));
        }
        // Index 1 is the Keypad tab.
        getTabHost().setCurrentTab(1);
        Intent sip = new Intent(this, SipService.class);
        // Starting the service as well as binding it keeps it running after onDestroy unbinds.
        startService(sip);
        bindService(sip, connection, BIND_AUTO_CREATE);
        bindXMPPService();
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        unbindService(xmppConnection);
        super.onDestroy();
    }

    /** True while the XMPP service is logged in. */
    public static boolean isConnected() {
        return serviceAdapter != null && serviceAdapter.isAuthenticated();
    }

    /** Binds the XMPP service and, unless the user turned the connection off, logs in. */
    private void bindXMPPService() {
        Intent intent = new Intent(this, XMPPService.class).setAction("com.telvalin.xmpp.client.XMPPSERVICE");
        bindService(intent, xmppConnection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected uses item ids 1 to 5, minus one, as indexes into its screens
        // array, so adding an item here needs a matching entry there.
        menu.add(0, 1, 0, "Check Rates");
        menu.add(0, 2, 0, "Recharge PIN");
        menu.add(0, 3, 0, "Transfer Credit");
        menu.add(0, 4, 0, "Online Charge");
        menu.add(0, 5, 0, "Rates List");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?>[] screens = { Rates.class, RechargePin.class, TransferCredit.class, PurchaseCredit.class, PurchaseCredit.class };
        // Only id 4 sends "onlinecharge"; every other id sends "rates", so id 3 opens
        // TransferCredit with "rates".
        startActivity(new Intent(this, screens[item.getItemId() - 1]).putExtra("values", item.getItemId() == 4 ? "onlinecharge" : "rates"));
        return true;
    }
}

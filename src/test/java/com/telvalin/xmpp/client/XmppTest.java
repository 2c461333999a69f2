package com.telvalin.xmpp.client;

import com.meldarix.app.host.AppHost;
import com.meldarix.app.ui.AccountTest;
import com.meldarix.app.ui.HomeSIP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppTest {

    @Test
    public void serviceLogsIn() {
        AppHost host = AccountTest.register("100101", "secret100101");
        host.until("login", 15000, HomeSIP::isConnected);
    }
}

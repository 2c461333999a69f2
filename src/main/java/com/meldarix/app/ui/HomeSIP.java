package com.meldarix.app.ui;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.meldarix.app.R;
import com.meldarix.app.api.ISipService;
import com.meldarix.app.service.SipService;
import com.meldarix.app.utils.Log;

/** The home screen: one tab a part of the app. */
public class HomeSIP extends TabActivity {

    public static ISipService service;
    public static boolean calloghit, call_conn_status, home_status;
    private static HomeSIP instance;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
            try {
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

    public static HomeSIP getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.home);
        Intent sip = new Intent(this, SipService.class);
        startService(sip);
        bindService(sip, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}

package com.meldarix.app.ui;

import android.app.TabActivity;
import android.os.Bundle;

import com.meldarix.app.R;
import com.meldarix.app.api.ISipService;

/** The home screen: one tab a part of the app. */
public class HomeSIP extends TabActivity {

    public static ISipService service;
    public static boolean calloghit;
    private static HomeSIP instance;

    public static HomeSIP getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.home);
    }
}

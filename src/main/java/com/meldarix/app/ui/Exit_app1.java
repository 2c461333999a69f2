/*
 * Activity hosted as a tab of HomeSIP's tab host. Each resume asks the user, in a custom dialog,
 * to confirm quitting or, when a call is in progress, to disconnect first. onResume remembers the
 * previously active tab from the "tab_num" preference, records 4 as the current tab, and reads the
 * first byte of the private file abc.txt to pick the dialog message. Confirming exit stores
 * has_been_quit, unregisters the account through HomeSIP's service and a broadcast, and finishes
 * HomeSIP. Declining, or pressing back in the dialog, switches back to the remembered tab.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.meldarix.app.R;
import com.meldarix.app.utils.Log;
import com.meldarix.app.utils.PreferencesProviderWrapper;

import java.io.FileInputStream;

public class Exit_app1 extends Activity {
	
	PreferencesProviderWrapper prefProviderWrapper;
	String tabnum;
	Dialog dialog;
	/**
	 * Tab index restored when exit is declined; 0 until onResume parses one from the preference.
	 */
	int tab_number;

	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.aa_home);
					
	}

	@Override
	protected void onResume() {
		
			super.onResume();
			
			prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
			tabnum = prefProviderWrapper.getPreferenceStringValue("tab_num","0");
			
			// A resume while this screen still shows reads back its own 4; the tab before it stays.
			if (!tabnum.equals("4"))
				tab_number = Integer.parseInt(tabnum);
			
			prefProviderWrapper.setPreferenceStringValue("tab_num", "4");
			
			// A non-zero first byte in abc.txt marks a call in progress.
			FileInputStream fis;
			// ret stays 0 when abc.txt is missing or unreadable, and read() gives -1 for an empty
			// file; both cases take the confirm-exit branch.
			int ret = 0;
			 try {
			     fis = openFileInput("abc.txt");
			     ret = fis.read();
			     fis.close();
			 } catch (Exception e) {
			 }
			if (ret == 0 || ret == -1)
			{
				invokeCloseDialog(getString(R.string.disconnect_and_incoming_explaination));
			}
			else
			{
				invokeCloseDialog("Please disconnect the call first");
			}
			
	}
	
	public void onBackPressed() {
		
        {
        super.getParent().onBackPressed();
        } 
  }
	
	private void invokeCloseDialog(final String msg) {
		{
				// The override makes back act like the No button; it replaces Dialog's own back
				// handling, which setCancelable(false) below would otherwise turn into no action.
				dialog = new Dialog(this)
				{
					public void onBackPressed()
					{
						try
						{
							dialog.dismiss();
						}
						catch(Exception ex)
						{}
						
						HomeSIP.getInstance().getTabHost().setCurrentTab(tab_number);
					}
				};
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            dialog.setContentView(R.layout.dialog);
	            dialog.setCancelable(false);
	            TextView tv_title = (TextView) dialog.findViewById(R.id.tv_alert_title);
	            Button yes = (Button)dialog.findViewById(R.id.btn_alert_ok);
	            Button no = (Button)dialog.findViewById(R.id.btn_alert_cancel);
	            tv_title.setText(msg);
	            yes.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	// The message prefix decides the action: for the call-in-progress text,
	                	// Yes switches to tab 1 rather than quitting.
	                	if(msg.startsWith("Please"))
	                	{
	                		dialog.dismiss();
	                		HomeSIP.getInstance().getTabHost().setCurrentTab(1);
	                	}
	                	else
	                	{
	                		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
	                		exit_dialog();
	                	}
	                }
	            });

	            no.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	try
	                	{
	                		dialog.dismiss();
	                	}
	                	catch(Exception ex)
	                	{}
	                	
	                	HomeSIP.getInstance().getTabHost().setCurrentTab(tab_number);
	                }
	            });
	            dialog.show();
		}
	}

	private void exit_dialog() 
	{
		Log.d("HomeSIP", "True disconnection...");
        try {
			// A failed remote call is only printed; the broadcast and the finish below still run.
			HomeSIP.service.setAccountRegistration(1, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
        Intent intent = new Intent("com.meldarix.app.service.ACTION_OUTGOING_UNREGISTER");
        intent.putExtra("outgoing_activity", new ComponentName(this, HomeSIP.class));
        this.sendBroadcast(intent);

		HomeSIP.getInstance().finish();
	}
	
	protected void onPause() 
	{
			super.onPause();
			
			// Dismissed on pause so the dialog window is not leaked; a new one is built on the
			// next resume. Errors, including a null dialog, are ignored.
			try
			{
				dialog.dismiss();
			}
			catch(Exception e)
			{}
	}

	@Override
	protected void onDestroy() {
			super.onDestroy();
			
			try
			{
				// onPause has normally dismissed it already; the empty catch also covers a null
				// dialog.
				dialog.dismiss();
			}
			catch(Exception e)
			{}
			
	}
}

/*
 * Builds a spinner of status modes and a message field that autocompletes from the saved history,
 * and passes both to MainWindow.setAndSaveStatus when OK is pressed. Spinner positions and
 * StatusMode ordinals are treated as the same numbers in both directions.
 */
package com.telvalin.xmpp.client.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.meldarix.app.R;
import com.telvalin.xmpp.client.MainWindow;
import com.telvalin.xmpp.client.util.StatusMode;

/**
 * Chooses the user's status (offline to free for chat, in StatusMode's order) and status message,
 * which MainWindow saves and sends.
 */
public class ChangeStatusDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final MainWindow mainWindow;
	private final Spinner mStatus;
	private final AutoCompleteTextView mMessage;

	public ChangeStatusDialog(MainWindow mainWindow, StatusMode status, String message, String[] history) {
		super(mainWindow);
		this.mainWindow = mainWindow;
		LinearLayout fields = new LinearLayout(mainWindow);
		fields.setOrientation(LinearLayout.VERTICAL);
		mStatus = new Spinner(mainWindow);
		mStatus.setAdapter(ArrayAdapter.createFromResource(mainWindow, R.array.status_modes,
				android.R.layout.simple_spinner_item));
		// A null status preselects available. The preselection is right only if
		// R.array.status_modes lists its entries in StatusMode order.
		mStatus.setSelection((status == null ? StatusMode.available : status).ordinal());
		fields.addView(mStatus);
		mMessage = new AutoCompleteTextView(mainWindow);
		mMessage.setText(message);
		mMessage.setAdapter(new ArrayAdapter<String>(mainWindow, android.R.layout.simple_dropdown_item_1line, history));
		fields.addView(mMessage);
		setTitle(R.string.Menu_status);
		setView(fields);
		setButton(BUTTON_POSITIVE, mainWindow.getString(android.R.string.ok), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Position n maps back to StatusMode.values()[n]; for example, position 0 gives the first
		// constant.
		mainWindow.setAndSaveStatus(StatusMode.values()[mStatus.getSelectedItemPosition()],
				mMessage.getText().toString());
	}
}

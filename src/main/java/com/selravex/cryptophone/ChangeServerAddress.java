package com.selravex.cryptophone;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selravex.cryptophone.mecrypt.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * Provides functionality to update the server address for this instance.
 * Saving a new address restarts the app.
 * 
 * @see {@link DialogPreference}
 * 
 */
public class ChangeServerAddress extends DialogPreference implements View.OnClickListener {
	private static final String TAG = ChangeServerAddress.class.getName();
	private Button cancelButton = null;
	private Button okButton = null;
	private EditText serverAddressField = null;
	private Context context = null;
	
	/**
	 * Creates a new instance of this dialog.
	 * 
	 * @param context	- The context where the dialog is running.
	 * @param attrs		- The attribute set of this dialog.
	 */
	public ChangeServerAddress(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Kept for scheduling the restart.
		this.context = context;

		setDialogLayoutResource(R.layout.change_server_address_dialog);
	}

	/**
	 * This method is to bind the different UI elements to the view inflated from the xml.
	 */
	@Override
	protected void onBindDialogView(View view) {
		cancelButton = (Button) view.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);

		okButton = (Button) view.findViewById(R.id.btnOk);
		okButton.setOnClickListener(this);

		serverAddressField = (EditText) view.findViewById(R.id.txtServerAddress);
		serverAddressField.requestFocus();
		serverAddressField.setSelected(true);
		serverAddressField.setText(StorageCleaner.readServerAddress(getContext()));
	}

	/**
	 * Process the user input and adjust the server address in {@code cpip.ini}
	 */
	@Override
	public void onClick(View view) {
		if (view == okButton) {
			String newServer = serverAddressField.getText().toString();
			// just in case...
			newServer = newServer.replaceAll("\\s+", "");

			try {
				// The "\\Z" delimiter makes next() return the whole file as one token.
				Scanner scanner = new Scanner(new File(getContext().getFilesDir() + "/cpipcfg/cpip.ini"));
				String configFile = scanner.useDelimiter("\\Z").next();
				scanner.close();
				// A file without the key gets it as its first line.
				if (!configFile.contains("serveraddr="))
					configFile = "serveraddr=\n" + configFile;
				// 11 is the length of "serveraddr=", so pos points at the first character of the
				// value. If the key starts at index 0, pos is 11.
				int pos = configFile.indexOf("serveraddr=") + 11;
				// Only the text up to the next newline is replaced. Lines after it, including the
				// newline, are kept.
				int eol = configFile.indexOf("\n", pos);
				String updatedConfig = configFile.substring(0, pos) + newServer;
				// With no newline after the value, everything after pos is dropped and the new
				// address ends the file.
				if (eol != -1)
					updatedConfig += configFile.substring(eol);

				// The whole file is rewritten from updatedConfig.
				new File(getContext().getFilesDir() + "/cpipcfg/cpip.ini").delete();
				PrintWriter writer = new PrintWriter(getContext().getFilesDir() + "/cpipcfg/cpip.ini");
				writer.print(updatedConfig);
				writer.close();

			} catch (FileNotFoundException e) {
				Log.e(TAG, "Could not write new server address", e);
				// the address was not saved: no restart
				UiAlerts.showToast(getContext(), e.getMessage(), (ViewGroup) getDialog().findViewById(R.id.toast_layout_root));
				return;
			}

			// restart the app via Splash
			Intent i = new Intent(context, Splash.class);
			PendingIntent pi = PendingIntent.getActivity(context, 666, i, Intent.FLAG_ACTIVITY_NEW_TASK);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The alarm fires 100 ms after now, starting Splash in a fresh process after exit, so
			// the new address is read on start.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
			System.exit(0);

		} else if (view == cancelButton) {
			getDialog().dismiss();
		}
	}

	/**
	 * Prepares and draws the title for this dialog.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.set_presence_server_address);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);

		super.onPrepareDialogBuilder(builder);
	}
}

/*
 * A preference dialog that lets the user set the secure store's auto-logout timeout in minutes.
 * The value is kept as a string under PASSPHRASE_LOGOUT_TIMEOUT in the private "mdm_prefs"
 * preferences. The standard dialog buttons are removed, so the layout's own OK and Cancel buttons
 * both go to onClick. Binding fills the input with the saved value. OK stores the text only when
 * it parses to a number from 1 up to the PASSPHRASE_LOGOUT_TIMEOUT_MAX ceiling; otherwise it shows
 * a toast and keeps the old value.
 */
package com.selravex.cryptophone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selravex.cryptophone.mecrypt.R;

public class SecStoreAutologoutDialog extends DialogPreference implements View.OnClickListener {
	
	private Button cancelButton = null;
	private Button okButton = null;
	private EditText minutesInput = null;
	private Context context = null;
	
	public SecStoreAutologoutDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setDialogLayoutResource(R.layout.secstore_dialog);
	}

	@Override
	protected void onBindDialogView(View view) {
		this.cancelButton = (Button) view.findViewById(R.id.btnCancel);
		this.cancelButton.setOnClickListener(this);
		this.okButton = (Button) view.findViewById(R.id.btnOk);
		this.okButton.setOnClickListener(this);
		this.minutesInput = (EditText) view.findViewById(R.id.txtLogoutMins);
		this.minutesInput.requestFocus();
		this.minutesInput.setSelected(true);
		// When nothing is saved yet, the field shows 240.
		String minutes = this.getContext().getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE).getString("PASSPHRASE_LOGOUT_TIMEOUT", "240");
		this.minutesInput.setText(minutes);
		super.onBindDialogView(view);
	}

	@Override
	public void onClick(View v) {
		
		if ( v == this.okButton ) {
			int allowed = 0;
			int minutes = 0;
			SharedPreferences prefs = this.getContext().getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE);
    		String maxlimit = prefs.getString("PASSPHRASE_LOGOUT_TIMEOUT_MAX", "240");
    		SharedPreferences.Editor editor = prefs.edit();
			// If either string fails to parse, minutes becomes 0, so the zero-minutes toast is
			// shown. If the ceiling fails to parse, allowed also stays 0.
			try {
				allowed = Integer.parseInt(maxlimit);
				minutes = Integer.parseInt(this.minutesInput.getText().toString());
			} catch(Exception e) {
				minutes = 0;
			}
			// With a ceiling of 240, an input of 90 is saved, 300 shows the too-large toast naming
			// 240, and 0 or -5 shows the zero-minutes toast.
			if ( minutes > 0 && minutes <=  allowed ) {
				// The typed text is stored as entered, so "090" is saved as "090", not "90".
				editor.putString("PASSPHRASE_LOGOUT_TIMEOUT", this.minutesInput.getText().toString());
				editor.commit();
			} else {
				if ( minutes > allowed ) {
					String notcomply = String.format(this.context.getString(R.string.max_minutes_notsupported), allowed);
					UiAlerts.showToast(this.getContext(), notcomply, (ViewGroup) this.getDialog().findViewById(R.id.toast_layout_root));
				} else {
					UiAlerts.showToast(this.getContext(), this.context.getString(R.string.zero_minutes_notsupported), (ViewGroup) this.getDialog().findViewById(R.id.toast_layout_root));
				}
			}
		}
		
		// Both buttons reach this line, including after rejected input, so the dialog always
		// closes.
		this.getDialog().dismiss();
		
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.autolock_sec_store_dialog_title);
		// Null button text keeps AlertDialog from adding its own buttons, leaving only those in
		// the layout.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}

	
}

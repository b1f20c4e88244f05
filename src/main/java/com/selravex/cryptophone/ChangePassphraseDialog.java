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
import com.selravex.cryptophone.utils.PasswordPolicy;

/**
 * <p>
 * This class implements the functionality of a change passphrase dialog.<br/>
 * It extends a {@link DialogPreference}.<br/>
 * The three EditText fields provide boxes for the following input values:<br/>
 * &nbsp;&nbsp;oldPassphraseField   - Old passphrase.<br/>
 * &nbsp;&nbsp;passphraseField       - New passphrase.<br/>
 * &nbsp;&nbsp;confirmPassphraseField- Confirmation of the new passphrase.<br/>
 * The "cancelButton" is used to close the dialog.<br/>
 * The "okButton" is used to handle the change passphrase request.<br/>
 * </p>
 * @see {@link DialogPreference}
 */
public class ChangePassphraseDialog extends DialogPreference implements View.OnClickListener {
	private Button cancelButton = null;
	private Button okButton = null;
	private EditText oldPassphraseField = null;
	private EditText passphraseField = null;
	private EditText confirmPassphraseField = null;

	/**
	 * Creates a new instance of this dialog.
	 * 
	 * @param context
	 *            - The context where the dialog is running.
	 * @param attrs
	 *            - The attribute set of this dialog.
	 */
	public ChangePassphraseDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.change_passphrase_dialog);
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

		oldPassphraseField = (EditText) view.findViewById(R.id.txtOldPassphrase);
		passphraseField = (EditText) view.findViewById(R.id.txtPassphrase);
		confirmPassphraseField = (EditText) view.findViewById(R.id.txtConfirmPassphrase);

		// Called after the fields are bound.
		super.onBindDialogView(view);
	}

	/**
	 * Handles the change passphrase  request, if "okButton" is clicked.
	 * Affects the following steps:<br/>
	 * &nbsp;&nbsp;1. Verify the confirmation of the new passphrase.<br/>
	 * &nbsp;&nbsp;2. Check for password policy.<br/>
	 * &nbsp;&nbsp;3. Use applications PhoneControl wrapper to request a passphrase change.<br/>
	 * "cancelButton" only closes the dialog. Besides of {@link PhoneControl} it also uses
	 * {@link UiAlerts} and {@link PasswordPolicy} for input verification and user notification.
	 * 
	 * @see {@link PhoneControl}
	 * @see {@link UiAlerts}
	 * @see {@link PasswordPolicy}
	 */
	@Override
	public void onClick(View view) {
		// Every click ends with the dismiss below, so a rejected entry also closes the dialog and
		// the typed fields are lost.
		if (view == okButton) {
			// All three are Strings, so equals below compares content. Other CharSequence types
			// may not.
			CharSequence oldPassphrase = oldPassphraseField.getText().toString();
			CharSequence passphrase = passphraseField.getText().toString();
			CharSequence confirmPassphrase = confirmPassphraseField.getText().toString();

			SharedPreferences prefs = getContext().getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE);
			// When ConfigLoader never stored these keys, the minimum length is 1 and the
			// complexity is 0. minL stays a string for the length message.
			String minL = prefs.getString("PASSPHRASE_LENGTH", "1");
			Integer minLength = Integer.valueOf(minL);
			Integer passComplexity = Integer.valueOf(prefs.getString("PASSPHRASE_COMPLEXITY", "0"));

			// 1. Verify the confirmation of the new passphrase
			if (passphrase.equals(confirmPassphrase)) {
				// 2. Check for password policy
				if (passphrase.length() < minLength) {
					// The literal "%s" in the resource is replaced by the stored text, so "8"
					// shows as 8.
					UiAlerts.showToast(getContext(), getContext().getString(R.string.ss_min_password_length).replace("%s", minL), (ViewGroup) getDialog().findViewById(R.id.toast_layout_root));

				// 3. Check for password requirements
				} else if (!PasswordPolicy.matchesPolicy(passphrase.toString(), minLength, passComplexity)) {
					UiAlerts.showToast(getContext(), PasswordPolicy.getPasswordRequirement(getContext(), passComplexity), (ViewGroup) getDialog().findViewById(R.id.toast_layout_root));

				// 4. Use applications PhoneControl wrapper to request a passphrase change
				} else if (PhoneControl.changePassphrase(oldPassphrase.toString(), passphrase.toString()) == 0) {
					UiAlerts.showToast(getContext(), getContext().getString(R.string.toast_passphrase_update_success), (ViewGroup) getDialog().findViewById(R.id.toast_layout_root));

				} else {
					UiAlerts.showToast(getContext(), getContext().getString(R.string.toast_passphrase_update_fail), (ViewGroup) getDialog().findViewById(R.id.toast_layout_root));
				}
			} else {
				UiAlerts.showToast(getContext(), getContext().getString(R.string.toast_passphrase_update_mismatch), (ViewGroup) getDialog().findViewById(R.id.toast_layout_root));
			}
		}
		// both buttons close the dialog
		getDialog().dismiss();
	}

	/**
	 * Prepares and draws the title for this dialog.
	 * 
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.change_passphrase);
		// DialogPreference sets its own positive and negative buttons before this call. Passing
		// null removes them, so only the layout's buttons remain.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);

		super.onPrepareDialogBuilder(builder);
	}
}

/*
 * Lets the user confirm or cancel a pending key exchange for the contact named in the activity
 * intent. onCreateView loads the contact and its readout hash, shows the hash as two parts and
 * wires the verify and cancel buttons. onClick either acknowledges the cached hash or cancels the
 * exchange. It then hides both buttons whatever the outcome, so the view permits one action. Login
 * and missing-contact errors are shown as toasts rather than logged.
 */
package com.selravex.cryptophone.ui.tabs;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.sms.SmsDispatcher;
import com.selravex.cryptophone.utils.AppEnv;
import com.selravex.cryptophone.utils.ContactHelper;

/**
 * KeyExchangeVerifyFragment defines a Fragment object that is a part of the Key Exchange process.
 * It shows the readout hash values so the user can verify the Key Exchange, or otherwise
 * cancel the key exchange.
 *
 * @see ContactDetailsFragment
 */
public class KeyExchangeVerifyFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = KeyExchangeVerifyFragment.class.getName();

    private View rootView = null;

    private ImageView contactThumb = null;

    private EditText contactNameView = null;

    private EditText contactNumberView = null;

    private TextView yourHashView = null;

    private TextView partnerHashView = null;

    private Button verifyHashButton = null;

    private Button cancelVerifyButton = null;

    /**
     * Set in onCreateView and shared with onClick.
     */
    private JSContact contact = null;

    /**
     * Cached at view creation and passed back unchanged when acknowledging.
     */
    private String readoutHash = null;

    /**
     * Button click listener for the VERIFY and CANCEL buttons. The VERIFY button acknowledges the
     * readout hash. The CANCEL button cancels the key exchange. Both buttons are hidden afterwards.
     *
     * @param v The current view.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            // Dispatches on view identity, unlike the label matching in KeyExchangeTabFragment.
            if (v == verifyHashButton)
            {
                // The return code is only logged in debug builds; nothing branches on it.
                int ret = JSMessenger.AckKexReadoutHash(contact, readoutHash);
                if (AppEnv.DEBUG) Log.i(TAG, "return code of AckKexReadoutHash [" + ret + "]");
            }
            else if (v == this.cancelVerifyButton)
            {
                JSMessenger.CancelKeyExchange(contact);
                // Protocol messages are deleted only after the cancel call returns without
                // throwing.
                contact.deleteProtocolMessages();
            }

        }
        catch (NotLoggedInException e)
        {
            // After the toast, execution still falls through to hiding the buttons.
            UiAlerts.showToast(getActivity(), e.getMessage(), (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
        }
        // hide buttons
        cancelVerifyButton.setVisibility(View.INVISIBLE);
        // Runs after success and after a caught exception alike, so neither button can be tapped
        // twice.
        verifyHashButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Only delegates to the superclass; all setup is in onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.keyexchange_verify_tab, container, false);

        // Reads the contact from the activity intent extras, not from fragment arguments.
        Bundle bundle = getActivity().getIntent().getExtras();

        // Without extras, no contact is loaded and the buttons get no listeners.
        if (bundle != null)
        {
            try
            {
                contact = new JSContact(bundle.getLong("CONTACT_POINTER"));
                // If this throws, the views below keep their layout contents and the buttons stay
                // unwired.
                readoutHash = JSMessenger.GetKexReadoutHash(contact);

                contactThumb = (ImageView) rootView.findViewById(R.id.imgKEContactThumb);
                contactThumb.setImageResource(ContactHelper.getKexIcon(contact));

                contactNameView = (EditText) rootView.findViewById(R.id.txtContactNameContent);
                contactNameView.setText(contact.getName());

                contactNumberView = (EditText) rootView.findViewById(R.id.txtContactNumberContent);
                contactNumberView.setText(contact.getGSMNumberPrimary());

                yourHashView = (TextView) rootView.findViewById(R.id.lblYourHash);
                // Shows the first three characters here and the rest on the partner label, so
                // "ABCDEF" becomes "ABC" and "DEF".
                yourHashView.setText(readoutHash.substring(0,3));

                partnerHashView = (TextView) rootView.findViewById(R.id.lblPartnerHash);
                partnerHashView.setText(readoutHash.substring(3));

                verifyHashButton = (Button)rootView.findViewById(R.id.btnVerifyKEXHash);
                verifyHashButton.setOnClickListener(this);
                // Both buttons are enabled only while the SMS sender reports ready.
                verifyHashButton.setEnabled(SmsDispatcher.isSenderReady(getActivity()));

                cancelVerifyButton = (Button)rootView.findViewById(R.id.btnCancelKEXVerify);
                cancelVerifyButton.setOnClickListener(this);
                cancelVerifyButton.setEnabled(SmsDispatcher.isSenderReady(getActivity()));
            }
            catch (NotLoggedInException e)
            {
                // An error is shown as a toast; the layout is still styled and returned.
                UiAlerts.showToast(getActivity(), e.getMessage(), (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

            }
            catch (NoSuchContactException e)
            {
                UiAlerts.showToast(getActivity(), e.getMessage(), (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
            }
        }

        // Fonts are applied to the whole verify layout last, even when loading failed.
        FontHelper.applyFonts(rootView.getContext(), rootView.findViewById(R.id.layoutKexVerifyTab));

        return rootView;
    }
}

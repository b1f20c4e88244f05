/*
 * Shows one contact's key exchange: its icon, name, number, the readout hash split into two parts
 * and the exchange history. onCreateView resolves the contact, fills the views and labels the
 * buttons according to the contact's key exchange state. onClick then picks its action by matching
 * the tapped button's label against those strings. Every click, whether the action succeeded,
 * failed or was a plain close, ends by replacing this fragment with a ContactDetailsFragment for
 * the same contact.
 */
package com.selravex.cryptophone.ui.tabs;

import android.app.Fragment;
import android.app.FragmentTransaction;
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
 * KeyExchangeTabFragment defines a Fragment object that is a part of the Key Exchange process.
 * The layout for this tab contains contact information, the readout hash values and the
 * key exchange history of the contact.
 */
public class KeyExchangeTabFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = KeyExchangeTabFragment.class.getName();

    private View rootView = null;

    private ImageView contactThumb = null;

    private EditText contactNameView = null;

    private EditText contactNumberView = null;

    private TextView yourHashView = null;

    private TextView partnerHashView = null;

    private Button callButton = null;

    private Button cancelButton = null;

    private TextView callVerifyText = null;

    /**
     * Set in onCreateView and used by onClick, so a click assumes the view was created first.
     */
    private JSContact contact = null;

    /**
     * Only read to fill the two hash labels; it stays null when the lookup fails or returns
     * nothing.
     */
    private String readoutHash = null;

    /**
     * Cancels or renews the key exchange depending on the tapped button's text, then replaces
     * this fragment with the contact details.
     *
     * @param v The current view.
     */
    @Override
    public void onClick(View v)
    {
        if (AppEnv.DEBUG) Log.i(TAG, "onClick: contact " + contact.get_scontactidx());
        try
        {
            // Dispatches on the label text set in onCreateView, not on which button was tapped. In
            // state 32 the call button reads "renew" and the cancel button reads "close". "close"
            // matches neither branch, so that tap only switches to contact details. In other
            // states the call button carries the cancel label.
            if (((Button) v).getText().equals(getString(R.string.btn_cancel_kex)))
            {
                // Cancels the exchange before deleting the contact's protocol messages.
                JSMessenger.CancelKeyExchange(contact);
                contact.deleteProtocolMessages();
                UiAlerts.showToast(getActivity(), getString(R.string.kex_cancel), (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
            }
            else if (((Button) v).getText().equals(getString(R.string.renew)))
            {
                // The invitation is only queued here; the next call pushes the outbox out.
                JSMessenger.InitiateKeyExchange(contact);

                SmsDispatcher.sendOutbox(getActivity());

                UiAlerts.showToast(getActivity(), getString(R.string.kex_invite_sent), (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
            }
        }
        catch (NotLoggedInException exception)
        {
            // Logged and shown; the switch to contact details below still runs.
            Log.e(TAG, "Exception", exception);
            UiAlerts.showToast(getActivity(), exception.getMessage(), (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
        }
        if (AppEnv.DEBUG) Log.i(TAG, "close dialog called");

        // Passes the contact on under the same CONTACT_POINTER key that onCreateView reads.
        ContactDetailsFragment newDetails = new ContactDetailsFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("CONTACT_POINTER", contact.get_scontactidx());
        newDetails.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the parent container view with this fragment
        ViewGroup parentGroup = (ViewGroup) getView().getParent();
        // Uses the id of this fragment's parent container, so the details take this fragment's
        // place. This needs getView() to be non-null when the click arrives.
        transaction.replace(parentGroup.getId(), newDetails);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Only delegates to the superclass; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.keyexchange_tab, container, false);

        Bundle bundle = getArguments();

        // Fragment arguments take precedence over the activity intent. Without either, the contact
        // is built from the default -1.
        if (bundle != null)
            contact = new JSContact(bundle.getLong("CONTACT_POINTER"));
        else
            contact = new JSContact(getActivity().getIntent().getLongExtra("CONTACT_POINTER", -1));

        try
        {
            // The hash is fetched first, so if this throws, none of the contact views below are
            // filled and they keep their layout contents.
            readoutHash = JSMessenger.GetKexReadoutHash(contact);

            contactThumb = (ImageView) rootView.findViewById(R.id.imgKEContactThumb);
            contactThumb.setImageResource(ContactHelper.getKexIcon(contact));

            contactNameView = (EditText) rootView.findViewById(R.id.txtContactNameContent);
            contactNameView.setText(contact.getName());

            contactNumberView = (EditText) rootView.findViewById(R.id.txtContactNumberContent);
            contactNumberView.setText(contact.getGSMNumberPrimary());

            yourHashView = (TextView) rootView.findViewById(R.id.lblYourHash);
            // When no hash is returned, both hash labels keep their layout text.
            if (readoutHash != null)
            {
                // The first three characters go to "your" label and the remainder to the partner
                // label. For example, "ABCDEF" shows "ABC" and "DEF". The hash needs at least
                // three characters.
                yourHashView.setText(readoutHash.substring(0,3));
                partnerHashView = (TextView) rootView.findViewById(R.id.lblPartnerHash);
                partnerHashView.setText(readoutHash.substring(3));
            }
        }
        catch (NotLoggedInException exception)
        {
            Log.e(TAG, "Exception", exception);
        }
        catch (NoSuchContactException exception)
        {
            Log.e(TAG, "Exception", exception);
        }

        // Wired outside the try, so both buttons get listeners even when the contact lookups above
        // fail. They are enabled only while the SMS sender reports ready.
        callButton = (Button) rootView.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);
        callButton.setEnabled(SmsDispatcher.isSenderReady(getActivity()));

        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setEnabled(SmsDispatcher.isSenderReady(getActivity()));

        callVerifyText = (TextView) rootView.findViewById(R.id.txtCallVerify);

        try
        {
            // If this lookup throws, the buttons keep their layout labels. Those may match neither
            // string in onClick, in which case a tap just switches to contact details.
            switch (contact.getKEXState())
            {

                // State 32 offers renewing the exchange, with the other button as a plain close.
                case 32:
                {
                    cancelButton.setText(getString(R.string.close));
                    callButton.setText(getString(R.string.renew));
                    callVerifyText.setText(contact.getKEXHistory());
                }
                break;

                default:
                {
                    // Every other state hides the second button and turns the call button into the
                    // cancel action.
                    cancelButton.setVisibility(View.INVISIBLE);
                    callButton.setText(getString(R.string.btn_cancel_kex));
                    callVerifyText.setText(contact.getKEXHistory());
                }
                break;
            }
        }
        catch (NotLoggedInException exception)
        {
            Log.e(TAG, "Exception", exception);
        }
        catch (NoSuchContactException exception)
        {
            Log.e(TAG, "Exception", exception);
        }

        // Fonts are applied to the whole tab layout once its views are filled.
        FontHelper.applyFonts(rootView.getContext(), rootView.findViewById(R.id.layoutKexTab));

        return rootView;
    }
}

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

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.sms.SmsDispatcher;

/**
 * KeyExchangeInvitationFragment defines a Fragment object that is a part of the Key Exchange process.
 * This view displays the contact name and number, and provides options to either ACCEPT or
 * CANCEL the key exchange.
 *
 * @see ContactDetailsFragment
 */
public class KeyExchangeInvitationFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = KeyExchangeInvitationFragment.class.getName();

    private View rootView = null;

    private EditText nameView = null;

    private EditText numberView = null;

    private JSContact contact;

    private Button acceptButton = null;

    private Button cancelButton = null;

    /**
     * Button click listener. If the user taps the Accept button, the incoming key exchange
     * invitation is accepted and the contact details are shown. If the user taps the Cancel
     * button, the incoming key exchange is canceled.
     *
     * @param v The current view.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            // Buttons are told apart by identity, not by their text, so relabelling them does not
            // change the action.
            if (v == acceptButton)
            {
                JSMessenger.AcceptKeyExchange(contact);

                // The outbox is flushed only after AcceptKeyExchange, so any message that call
                // produced goes out in this send.
                SmsDispatcher.sendOutbox(getActivity());

                UiAlerts.showToast(getActivity(), getString(R.string.kex_accept_sent), (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

                // switch fragment to Contact Details

                // Create new fragment and transaction
                ContactDetailsFragment newDetails = new ContactDetailsFragment();

                Bundle bundle = new Bundle();
                // The same key this contact index was read from in onCreateView.
                bundle.putLong("CONTACT_POINTER", contact.get_scontactidx());
                newDetails.setArguments(bundle);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Replace whatever is in the parent container view with this fragment
                ViewGroup parentGroup = (ViewGroup) getView().getParent();

                transaction.replace(parentGroup.getId(), newDetails);

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                // Commit the transaction
                transaction.commit();
            }
            else if (v == this.cancelButton)
            {
                // canceling Key exchange invitation
                JSMessenger.CancelKeyExchange(contact);
                // Unlike accept, cancelling stays on this fragment and shows no toast.
                contact.deleteProtocolMessages();
            }

        }
        catch (NotLoggedInException exception)
        {
            // Only logged; on the accept path the switch to contact details is skipped.
            Log.e(TAG, "Exception", exception);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.keyexchange_invitation_tab, container, false);

        // The contact comes only from the activity intent, never from fragment arguments. Without
        // extras the fields stay empty and the buttons are never wired, so onClick cannot fire.
        Bundle bundle = getActivity().getIntent().getExtras();

        if (bundle != null)
        {
            contact = new JSContact(bundle.getLong("CONTACT_POINTER"));

            try
            {
                nameView = (EditText) rootView.findViewById(R.id.txtKexName);
                nameView.setText(contact.getName());
                // Name and number are shown read-only.
                nameView.setEnabled(false);

                numberView = (EditText) rootView.findViewById(R.id.txtKexNumber);
                numberView.setText(contact.getGSMNumberPrimary());
                numberView.setEnabled(false);

            }
            catch (NotLoggedInException exception)
            {
                Log.e(TAG, "Exception", exception);
            }
            catch (NoSuchContactException exception)
            {
                Log.e(TAG, "Exception", exception);
            }

            acceptButton = (Button) rootView.findViewById(R.id.btnVerifyKEXInvite);
            acceptButton.setOnClickListener(this);
            acceptButton.setText("Accept");
            // Both buttons are enabled only if the sender is ready when the view is created.
            acceptButton.setEnabled(SmsDispatcher.isSenderReady(getActivity()));

            cancelButton = (Button) rootView.findViewById(R.id.btnCancelKEXInvite);
            cancelButton.setOnClickListener(this);
            cancelButton.setEnabled(SmsDispatcher.isSenderReady(getActivity()));
        }

        FontHelper.applyFonts(rootView.getContext(), rootView.findViewById(R.id.layoutKexInviteTab));

        return rootView;
    }

}

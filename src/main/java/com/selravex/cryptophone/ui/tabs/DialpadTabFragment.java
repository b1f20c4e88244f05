package com.selravex.cryptophone.ui.tabs;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.PhoneControl;

/**
 * UI dialpad, allows accessing the favorite (voip) contacts as well as dialing a
 * number
 */
public class DialpadTabFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	private static final String logTag = DialpadTabFragment.class.getName();

	/**
	 * the view object of the dialpad tab layout
	 */
	private View rootView = null;
	/**
	 * textview to display the number entered by the user
	 */
	private TextView numberDisplay = null;

	/**
	 * buttons to access numbers 0 to 9, '*' and '#'
	 */
	private ImageButton btnSwitch = null;

	private ImageButton key0 = null;
	private ImageButton key1 = null;
	private ImageButton key2 = null;
	private ImageButton key3 = null;
	private ImageButton key4 = null;
	private ImageButton key5 = null;
	private ImageButton key6 = null;
	private ImageButton key7 = null;
	private ImageButton key8 = null;
	private ImageButton key9 = null;
	private ImageButton keyPound = null;
	private ImageButton keyStar = null;

	/**
	 * buttons to start the actions which depend on the entered number
	 */
	private ImageButton btnSearch = null;
	private ImageButton btnToggleCall = null;
	private ImageButton btnDelete = null;

	/**
	 * to switch between the different tabs at the bottom
	 */
	private TabControllerIf tabController = null;

	/*
	 * sets the tab controller which is used to switch between the different tabs
	 * (compose mail, contact list, dialpad)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			tabController = (TabControllerIf) activity;
		} catch (ClassCastException e) {
			Log.e(logTag, activity.toString() + " must implement TabControllerIf");
		}
	}

	@Override
	public void onClick(View v) {
		// for the buttons 0-9, '#' and '*' append their respective values to
		// the number that is to be called
		int viewID = v.getId();
		if (viewID == btnSwitch.getId()) {
			// show the call tab
			tabController.showSecureCall();
		} else if (viewID == key0.getId()) {
			numberDisplay.append("0");
		} else if (viewID == key1.getId()) {
			numberDisplay.append("1");
		} else if (viewID == key2.getId()) {
			numberDisplay.append("2");
		} else if (viewID == key3.getId()) {
			numberDisplay.append("3");
		} else if (viewID == key4.getId()) {
			numberDisplay.append("4");
		} else if (viewID == key5.getId()) {
			numberDisplay.append("5");
		} else if (viewID == key6.getId()) {
			numberDisplay.append("6");
		} else if (viewID == key7.getId()) {
			numberDisplay.append("7");
		} else if (viewID == key8.getId()) {
			numberDisplay.append("8");
		} else if (viewID == key9.getId()) {
			numberDisplay.append("9");
		} else if (viewID == keyStar.getId()) {
			numberDisplay.append("*");
		} else if (viewID == keyPound.getId()) {
			numberDisplay.append("#");
		} else if (viewID == btnSearch.getId()) {
			tabController.showContacts();
		} else if (viewID == btnToggleCall.getId()) {
			// phone state 3: connected
			if (PhoneControl.getPhoneState() == 3) {
				// An empty number is ignored while connected; no call is started.
				if (!numberDisplay.getText().toString().isEmpty()) {
					// call the number that is displayed
					tabController.dialNumber(numberDisplay.getText().toString());
				}
			} else {
				// The toast root is looked up in this fragment's view, not the activity's.
				UiAlerts.showToast(getActivity(), getString(R.string.toast_pickup_not_connected),
						(ViewGroup) getView().findViewById(R.id.toast_layout_root));
			}

		} else if (viewID == btnDelete.getId()) {
			// Removes one trailing character, e.g. "0123" becomes "012"; an empty display stays
			// unchanged.
			if (numberDisplay.getText().toString().length() > 0) {
				numberDisplay.setText(numberDisplay.getText()
						.subSequence(0, numberDisplay.getText().length() - 1));
			}
		}
	}

	/*
	 * create a view object for the dialpad
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialpad_tab, container, false);
		numberDisplay = (TextView) rootView.findViewById(R.id.txtDialpadNumber);
		btnSwitch = (ImageButton) rootView.findViewById(R.id.switch_dialpad);
		btnSwitch.setOnClickListener(this);

		key0 = (ImageButton) rootView.findViewById(R.id.zero);
		// 0 also has a long-click listener, used to enter '+'.
		key0.setOnLongClickListener(this);
		key0.setOnClickListener(this);
		key1 = (ImageButton) rootView.findViewById(R.id.one);
		key1.setOnClickListener(this);
		key2 = (ImageButton) rootView.findViewById(R.id.two);
		key2.setOnClickListener(this);
		key3 = (ImageButton) rootView.findViewById(R.id.three);
		key3.setOnClickListener(this);
		key4 = (ImageButton) rootView.findViewById(R.id.four);
		key4.setOnClickListener(this);
		key5 = (ImageButton) rootView.findViewById(R.id.five);
		key5.setOnClickListener(this);
		key6 = (ImageButton) rootView.findViewById(R.id.six);
		key6.setOnClickListener(this);
		key7 = (ImageButton) rootView.findViewById(R.id.seven);
		key7.setOnClickListener(this);
		key8 = (ImageButton) rootView.findViewById(R.id.eight);
		key8.setOnClickListener(this);
		key9 = (ImageButton) rootView.findViewById(R.id.nine);
		key9.setOnClickListener(this);
		keyPound = (ImageButton) rootView.findViewById(R.id.pound);
		keyPound.setOnClickListener(this);
		keyStar = (ImageButton) rootView.findViewById(R.id.star);
		keyStar.setOnClickListener(this);

		btnSearch = (ImageButton) rootView.findViewById(R.id.btnSearchDialpad);
		btnSearch.setOnClickListener(this);
		btnToggleCall = (ImageButton) rootView.findViewById(R.id.btnToggleCallDialpad);
		btnToggleCall.setOnClickListener(this);

		btnDelete = (ImageButton) rootView.findViewById(R.id.btnDeleteDialpad);
		// Delete also has a long-click listener, used to clear the whole number.
		btnDelete.setOnLongClickListener(this);
		btnDelete.setOnClickListener(this);

		// linked with fonthelper
		FontHelper.applyFonts(rootView.getContext(), rootView.findViewById(R.id.dialpad));

		// The display is prefilled with the first four characters of the own number, e.g.
		// "+1234567" gives "+123". Numbers of four characters or fewer leave it empty.
		if (PhoneControl.getOwnNumber().length() > 4) {
			String area = PhoneControl.getOwnNumber().substring(0, 4);
			numberDisplay.setText(area);
		}
		return rootView;
	}

	@Override
	public boolean onLongClick(View v) {
		// a long press on 0 enters '+', a long press on delete clears the number
		int viewID = v.getId();
		if (viewID == key0.getId()) {
			numberDisplay.append("+");
		} else if (viewID == btnDelete.getId()) {
			if (numberDisplay.getText().toString().length() > 0) {
				numberDisplay.setText("");
			}
		}
		// Returning true consumes the press so the click handler does not also run. A long press
		// on 0 therefore appends only '+', not "0+".
		return true;
	}

	@Override
	public void onPause() {
		// Nothing is reset on pause, so the entered number stays while this view exists.
		super.onPause();
	}

}

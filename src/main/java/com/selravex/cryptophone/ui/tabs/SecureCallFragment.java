/*
 * Runs the secure call screen as a fragment. It takes its phone controller and tab controller from
 * the hosting activity, and it starts dials by sending a Message to the phone controller. It
 * redraws labels and icons from each CallInfo delivered through onCallEvent. The inCall and
 * ringing flags, set both by clicks and by events, decide what the accept and reject buttons do. A
 * ProximitySensorListener and a proximity wake lock, built in onCreateView, blank the screen
 * during calls; hangup, reject and disableProximity turn them off. Labels and flags survive
 * recreation through the saved instance state.
 */
package com.selravex.cryptophone.ui.tabs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.PhoneControl;
import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.service.CallEventListener;
import com.selravex.cryptophone.service.CallEventType;
import com.selravex.cryptophone.service.CallInfo;
import com.selravex.cryptophone.service.PhoneController;
import com.selravex.cryptophone.utils.AppEnv;

public class SecureCallFragment extends Fragment implements
		View.OnClickListener, View.OnTouchListener, CallEventListener,
		TabHideListener {

	/**
	 * Package-visible so ProximitySensorListener can use them directly; the sensor manager,
	 * proximity sensor and wake lock are all null until onCreateView runs.
	 */
	SensorManager sensorManager;

	PowerManager.WakeLock wakeLock;

	Sensor proximitySensor;

	/**
	 * Null until onCreateView builds it; disableProximity is the one caller that checks for null.
	 */
	private ProximitySensorListener proximityListener;

	private PowerManager powerManager;

	private ImageButton dialpadButton = null;
	private ImageButton muteButton = null;
	private ImageButton voicemailButton = null;
	private ImageButton acceptButton = null;
	private ImageButton rejectButton = null;

	/* ui components */
	private View rootView = null;
	private TextView stateLabel = null;
	private TextView numberLabel = null;
	private TextView nameLabel = null;
	private ImageView secureIcon = null;
	private ImageView qualityIcon = null;

	private TextView myHashLabel = null;
	private TextView partnerHashLabel = null;

	/**
	 * Static, so the vibrator and the vibration switch are shared by all instances, and
	 * setVibrationEnabled can change them without a fragment. The vibrator stays null until some
	 * instance runs onCreateView, and both vibration helpers check for that.
	 */
	private static Vibrator vibrator = null;
	private static boolean vibrationEnabled = true;

	/**
	 * Together with ringing, this flag picks what accept and reject do. Both flags are overwritten
	 * by every applyCallStatus and saved with the instance state. It is package-visible so
	 * ProximitySensorListener acts on readings only during a call.
	 */
	boolean inCall = false;
	private boolean ringing = false;
	/**
	 * Recomputed on each accept click from PhoneControl.getPhoneState: false for states 0 and 1,
	 * true for any other; it gates dialing the shown number.
	 */
	private boolean canAccept = true;

	private String wakeLockTag = "securecall";

	/**
	 * Set by endCall and cleared on every resume; while it is set, the next CLOSE event finishes
	 * the activity.
	 */
	private boolean finishOnClose = false;

	private PhoneController phoneController;

	private TabControllerIf tabController;

	private final String logTag = SecureCallFragment.class.getName();

	/**
	 * Requires the host activity to implement both PhoneController and TabControllerIf. It
	 * registers this fragment as a hide listener and as a call listener, and onDetach removes
	 * both.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			phoneController = (PhoneController) activity;
			tabController = (TabControllerIf) activity;
		} catch (ClassCastException e) {
			Log.e(logTag, activity.toString()
					+ " must implement TabControlerIf and CryptoPhoneServiceManagerIf");
		}
		tabController.registerHideListener(this);
		phoneController.addCallListener(this);

	}

	/**
	 * Dispatches on the clicked view's id by comparing it with the button fields, so it relies on
	 * onCreateView having set them.
	 */
	@Override
	public void onClick(View view) {

		int viewId = view.getId();
		if (viewId == dialpadButton.getId()) {
			if (!inCall && getActivity() != null)
				tabController.showDialpad();
		} else if (viewId == muteButton.getId()) {
			// The mute state lives in the button's tag, either notmuted or muted. resetCallUi and
			// endCall reset the tag together with PhoneControl's call mute.
			if (muteButton.getTag().equals("notmuted")) {
				muteButton.setTag("muted");
				muteButton.setBackground(getResources().getDrawable(
						R.drawable.callmicrophonemuted));
				PhoneControl.setCallMute(true);
			} else {
				muteButton.setTag("notmuted");
				muteButton.setBackground(getResources().getDrawable(
						R.drawable.callmicrophone));
				PhoneControl.setCallMute(false);
			}
		} else if (viewId == acceptButton.getId()) {
			// Accept turns proximity tracking on unless it ends up showing the not-connected
			// toast.
			boolean trackProximity = true;
			if (AppEnv.DEBUG)
				Log.i(logTag, "btnAccept clicked");
			int state = PhoneControl.getPhoneState();
			if (state != 0 && state != 1) {
				canAccept = true;
			} else {
				canAccept = false;
			}

			// Branches in order: answer a ringing call with a shown number; dial a shown number
			// when idle and canAccept; answer any ringing call; otherwise toast if not in a call.
			// Example: number 123, inCall false, ringing false, state 0 gives canAccept false, so
			// the toast shows and proximity stays off.
			if (!numberLabel.getText().toString().equals("") && !inCall
					&& ringing) {
				PhoneControl.triggerAccept();
				showContactName("");
				inCall = true;
				ringing = false;
				cancelVibration();
			} else if (!numberLabel.getText().toString().equals("") && !inCall
					&& !ringing && canAccept) {
				dialNumber(numberLabel.getText().toString());
			} else if (ringing) {
				PhoneControl.triggerAccept();
				showContactName("");
				inCall = true;
				ringing = false;
				cancelVibration();
			} else {
				if (!inCall) {
					UiAlerts.showToast(getActivity().getApplicationContext(),
							getString(R.string.not_connected),
							(ViewGroup) getActivity().findViewById(
									R.id.toast_layout_root));
					trackProximity = false;
				}
			}
			proximityListener.setEnabled(trackProximity);
		} else if (viewId == rejectButton.getId()) {
			// Reject first stops proximity tracking on every path. It then hangs up a running call
			// and clears the screen, ends a ringing call through endCall, or finishes the activity
			// when there is no call.
			proximityListener.setEnabled(false);
			if (inCall) {
				PhoneControl.triggerHangup();
				resetCallUi();
				// Set after resetCallUi blanks the state label, so this text is what remains
				// shown.
				stateLabel.setText(getString(R.string.you_hung_up));
			} else if (ringing) {
				cancelVibration();
				endCall();
			} else {
				getActivity().finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (AppEnv.DEBUG)
			Log.i(logTag, "onCreateView called");

		rootView = inflater.inflate(R.layout.secure_call_tab, container, false);

		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		proximitySensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		proximityListener = new ProximitySensorListener(this);

		/* setup device vibrator for rings etc */
		vibrator = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);

		powerManager = (PowerManager) getActivity().getSystemService(
				Context.POWER_SERVICE);
		// ProximitySensorListener acquires and releases this wake lock as tracking is switched on
		// and off.
		wakeLock = powerManager
				.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
						wakeLockTag);

		dialpadButton = (ImageButton) rootView
				.findViewById(R.id.btnDialpadSwitch);
		dialpadButton.setOnClickListener(this);
		muteButton = (ImageButton) rootView
				.findViewById(R.id.btnMuteMicrophoneSwitch);
		muteButton.setTag("notmuted");
		muteButton.setOnClickListener(this);
		voicemailButton = (ImageButton) rootView
				.findViewById(R.id.btnVoicemail);
		voicemailButton.setOnClickListener(this);
		// Hidden, yet still wired to onClick, which has no branch for its id.
		voicemailButton.setVisibility(android.view.View.INVISIBLE);
		acceptButton = (ImageButton) rootView.findViewById(R.id.btnCallAccept);
		acceptButton.setOnClickListener(this);
		// Accept and reject also get the touch listener, which only changes their background tint
		// while pressed.
		acceptButton.setOnTouchListener(this);
		rejectButton = (ImageButton) rootView.findViewById(R.id.btnCallReject);
		rejectButton.setOnClickListener(this);
		rejectButton.setOnTouchListener(this);

		stateLabel = (TextView) rootView.findViewById(R.id.lblPhoneStates);
		numberLabel = (TextView) rootView.findViewById(R.id.lblPhoneNumber);
		nameLabel = (TextView) rootView.findViewById(R.id.lblPhoneName);
		myHashLabel = (TextView) rootView.findViewById(R.id.lblYourHash);
		partnerHashLabel = (TextView) rootView
				.findViewById(R.id.lblPartnerHash);
		secureIcon = (ImageView) rootView.findViewById(R.id.imgSecureState);
		qualityIcon = (ImageView) rootView.findViewById(R.id.imgQuality);

		// Arguments hold CALL_NUMBER and INCOMING. An incoming call starts ringing with vibration;
		// an outgoing one is shown as dialing. In both cases proximity tracking starts.
		Bundle args = getArguments();

		if (args != null && args.getString("CALL_NUMBER") != null) {

			numberLabel.setText(args.getString("CALL_NUMBER"));
			if (args.getBoolean("INCOMING")) {

				stateLabel.setText(getString(R.string.ringing));
				showContactName("");
				ringing = true;
				vibrateIncoming();

			} else {
				showContactName("");
				// a recreated screen shows the running call instead of dialing it again
				if (!PhoneControl.isInCall())
					dialNumber(args.getString("CALL_NUMBER"));
				stateLabel.setText(getString(R.string.dialing));
			}
			proximityListener.setEnabled(true);
		}

		/* this handles calls from the app from other activities */
		try {
			// A second dial source: the hosting activity's intent extra. A NullPointerException on
			// this path is only logged.
			String extraNumber = getActivity().getIntent().getStringExtra(
					"CALL_NUMBER");
			// Skipped while ringing, so an incoming call from the arguments is not replaced by a
			// dial, and while a call runs, so a recreated screen does not dial it again.
			if (extraNumber != null && !ringing && !PhoneControl.isInCall()) {
				showContactName("");
				dialNumber(extraNumber);
			}

		} catch (NullPointerException npe) {
			Log.e(logTag, "no number to call");
		}

		// Restored values are applied last, so they overwrite the number and the flags set from
		// the arguments and extras above; for example, a saved ISRINGING false replaces the
		// ringing set for an incoming call.
		if (savedInstanceState != null) {
			if (AppEnv.DEBUG)
				Log.i(logTag, "RESTORE onSaveInstanceState");
			nameLabel.setText(savedInstanceState.getString("PHONENAME"));
			numberLabel.setText(savedInstanceState
					.getString("PHONENUMBER"));
			myHashLabel.setText(savedInstanceState.getString("MYHASH"));
			partnerHashLabel.setText(savedInstanceState
					.getString("PARTNERHASH"));
			inCall = savedInstanceState.getBoolean("INCALL");
			ringing = savedInstanceState.getBoolean("ISRINGING");
		}

		FontHelper.applyFonts(rootView.getContext(),
				rootView.findViewById(R.id.layoutSecureCall));

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// unregister from the tab controller's hide listeners
		((TabController) phoneController)
				.removeHideListener(this);
		// remove listener for call events
		phoneController.removeCallListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Each resume clears finishOnClose and passes this fragment to notifyCallListener. An
	 * OUTGOING_NUMBER argument stays until resetCallUi removes it, so each resume before then
	 * dials it again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		finishOnClose = false;
		phoneController.notifyCallListener(this);

		Bundle args = getArguments();
		if (args != null && args.getString("OUTGOING_NUMBER") != null)
			dialNumber(args.getString("OUTGOING_NUMBER"));

		AudioManager audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		// Silent mode stops and disables vibration and mutes the ringer. Vibrate mode keeps
		// vibration but mutes the ringer. Normal mode enables both. Any other mode leaves the
		// settings as they were.
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			vibrationEnabled = false;
			cancelVibration();
			PhoneControl.setRingerMute(true);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			vibrationEnabled = true;
			PhoneControl.setRingerMute(true);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			vibrationEnabled = true;
			PhoneControl.setRingerMute(false);
			break;
		}

	}

	/**
	 * Each label is saved only when its view and text exist, while both flags are always saved;
	 * onCreateView reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (AppEnv.DEBUG)
			Log.i(logTag, "onSaveInstanceState");
		if (nameLabel != null && nameLabel.getText() != null)
			outState.putString("PHONENAME", nameLabel.getText()
					.toString());
		if (numberLabel != null && numberLabel.getText() != null)
			outState.putString("PHONENUMBER", numberLabel.getText()
					.toString());
		if (myHashLabel != null && myHashLabel.getText() != null)
			outState.putString("MYHASH", myHashLabel.getText()
					.toString());
		if (partnerHashLabel != null && partnerHashLabel.getText() != null)
			outState.putString("PARTNERHASH", partnerHashLabel.getText()
					.toString());

		outState.putBoolean("INCALL", inCall);
		outState.putBoolean("ISRINGING", ringing);

	}

	/**
	 * Returns false so the touch is not consumed and onClick still fires for these buttons.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int viewId = v.getId();

		if (viewId == rejectButton.getId()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rejectButton.setBackground(getResources().getDrawable(
						android.R.color.holo_blue_dark));
			}

			else if (event.getAction() == MotionEvent.ACTION_UP) {
				rejectButton.setBackground(getResources().getDrawable(
						android.R.color.transparent));
			}
		} else if (viewId == acceptButton.getId()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				acceptButton.setBackground(getResources().getDrawable(
						android.R.color.holo_blue_dark));
			}

			else if (event.getAction() == MotionEvent.ACTION_UP) {
				acceptButton.setBackground(getResources().getDrawable(
						android.R.color.transparent));
			}
		}
		return false;
	}

	/**
	 * Copies a CallInfo onto the labels and flags. The number is set before showContactName,
	 * because the name lookup searches by the number label. Quality values outside 1 to 5 leave
	 * the icon unchanged; for example, 3 shows qualityindicator3 and 0 changes nothing.
	 */
	private void applyCallStatus(CallInfo info) {
		numberLabel.setText(info.phoneNumber);
		stateLabel.setText(info.phoneState);
		showContactName(info.phoneName);
		ringing = info.isRinging;
		inCall = info.inCall;
		partnerHashLabel.setText(info.partnerHash);
		myHashLabel.setText(info.myHash);
		int quality = info.quality;
		if (AppEnv.DEBUG)
			Log.i(logTag, "quality set to " + quality);

		switch (quality) {
		case 1:
			qualityIcon.setBackgroundResource(R.drawable.qualityindicator1);
			break;
		case 2:
			qualityIcon.setBackgroundResource(R.drawable.qualityindicator2);
			break;
		case 3:
			qualityIcon.setBackgroundResource(R.drawable.qualityindicator3);
			break;
		case 4:
			qualityIcon.setBackgroundResource(R.drawable.qualityindicator4);
			break;
		case 5:
			qualityIcon.setBackgroundResource(R.drawable.qualityindicator5);
			break;
		}

		// Proximity tracking follows the event's inCall value: on during a call, off otherwise.
		if (inCall) {
			secureIcon.setImageResource(R.drawable.callsecure);
			secureIcon
					.setBackgroundResource(R.drawable.qualityindicatorincall);
			proximityListener.setEnabled(true);
		} else {
			secureIcon.setImageResource(R.drawable.callinsecure);
			proximityListener.setEnabled(false);
		}
	}

	/**
	 * Shows the number as dialing, sets ringing, starts proximity tracking, and hands the number
	 * to the phone controller in a Message whose data bundle holds CALL_NUMBER.
	 */
	private void dialNumber(String number) {
		if (AppEnv.DEBUG)
			Log.i(logTag, "callNumber called " + number);
		stateLabel.setText(getResources().getString(R.string.dialing));
		numberLabel.setText(number);
		ringing = true;
		proximityListener.setEnabled(true);
		Bundle b = new Bundle();
		b.putString("CALL_NUMBER", number);
		Message m = Message.obtain(null, 2);
		m.setData(b);
		phoneController.sendMessage(m);
	}

	/**
	 * Turning vibration off also stops one that is already running.
	 */
	public static void setVibrationEnabled(boolean enable) {
		vibrationEnabled = enable;
		if (!enable)
			cancelVibration();
	}

	/**
	 * Shows the given text first. If the storage is unlocked, it replaces the text with the name
	 * of the contact matching the number label. On any exception, such as no matching contact, the
	 * given text stays.
	 */
	private void showContactName(String text) {

		try {

			nameLabel.setText(text);
			if (JSStorage.getInstance().isUnlocked()) {
				JSContact c = JSStorage.getInstance().findContactByPhone(
						numberLabel.getText().toString(), true);
				nameLabel.setText(c.getName());
			}

		} catch (NotLoggedInException e) {
			Log.e(logTag, "Exception", e);
		} catch (NoSuchContactException e) {
			Log.e(logTag, "Exception", e);
		} catch (Exception e) {
			Log.e(logTag, "default exception: ", e);
		}

	}

	/**
	 * Returns the screen to its idle look. It also drops the number arguments and intent extra, so
	 * a later onCreateView or onResume does not dial the old number again.
	 */
	private void resetCallUi() {

		myHashLabel.setText("");
		partnerHashLabel.setText("");
		nameLabel.setText("");
		numberLabel.setText("");
		stateLabel.setText("");
		secureIcon.setImageResource(R.drawable.callinsecure);
		secureIcon
				.setBackgroundResource(R.drawable.qualityindicatornotincall);
		qualityIcon
				.setBackgroundResource(R.drawable.qualityindicatornotincall);

		// Restores brightness before tracking stops, because setEnabled(false) only clears the
		// keep-screen-on flag and leaves any off brightness in place.
		keepScreenOn();

		try {
			Bundle args = getArguments();
			if (args != null) {
				args.remove("CALL_NUMBER");
				args.remove("OUTGOING_NUMBER");
			}
			getActivity().getIntent().removeExtra("CALL_NUMBER");
		} catch (Exception e) {
			Log.e(logTag, "hangupUI() exception:", e);
		}

		inCall = false;
		ringing = false;
		proximityListener.setEnabled(false);
		PhoneControl.setCallMute(false);
		muteButton.setTag("notmuted");
		muteButton.setBackground(getResources().getDrawable(
				R.drawable.callmicrophone));

	}

	/**
	 * Does nothing when vibration is disabled or no vibrator has been obtained yet.
	 */
	private static void vibrateIncoming() {
		if (vibrationEnabled) {
			// Start immediately
			// Vibrate for 1000 milliseconds
			// Sleep for 500 milliseconds, repeating from the start
			long[] patternOnOFF = { 0, 1000, 500 };
			if (vibrator != null)
				vibrator.vibrate(patternOnOFF, 0);
		}
	}

	private static void cancelVibration() {
		if (vibrator != null)
			vibrator.cancel();
	}

	/**
	 * Package-visible for ProximitySensorListener. Sets the keep-screen-on flag and removes any
	 * brightness override, which undoes the off brightness set on a near reading.
	 */
	final void keepScreenOn() {
		if (getActivity() != null && getActivity().getWindow() != null) {
			WindowManager.LayoutParams layout = getActivity().getWindow()
					.getAttributes();
			layout.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			getActivity().getWindow().setAttributes(layout);
		}
	}

	/**
	 * Most events just redraw from the CallInfo. INCOMING also starts vibration, and KXDONE also
	 * forces the in-call icons. Disconnect events reset the screen before applying the info, so
	 * the event's own state text is what stays shown.
	 */
	@Override
	public final void onCallEvent(CallEventType eventType, CallInfo info) {
		switch (eventType) {
		case KXPROGRESS:
			applyCallStatus(info);
			break;
		case OUTGOING:
			applyCallStatus(info);
			break;
		case INCOMING:
			applyCallStatus(info);
			vibrateIncoming();
			break;
		case KXDONE:
			applyCallStatus(info);
			secureIcon.setImageResource(R.drawable.callsecure);
			secureIcon
					.setBackgroundResource(R.drawable.qualityindicatorincall);
			qualityIcon
					.setBackgroundResource(R.drawable.qualityindicatorincall);
			break;
		case QUALITY:
			applyCallStatus(info);
			break;
		case DISCONNECTED:
			resetCallUi();
			applyCallStatus(info);
			cancelVibration();
			break;
		case DISCONNECTREASON:
			resetCallUi();
			applyCallStatus(info);
			cancelVibration();
			break;
		// Acts only after endCall has set finishOnClose; the flag is cleared first so a repeated
		// CLOSE does nothing.
		case CLOSE:
			if (finishOnClose) {
				finishOnClose = false;
				getActivity().finish();
			}
			break;
		case CALLERID:
			applyCallStatus(info);
			break;
		default:
			break;
		}
	}

	public final boolean isRinging() {
		return ringing;
	}

	/**
	 * Hangs up and clears the flags and the mute the way resetCallUi does, but leaves the labels,
	 * the arguments and proximity tracking as they are.
	 */
	public final void endCall() {
		PhoneControl.triggerHangup();
		ringing = false;
		inCall = false;
		PhoneControl.setCallMute(false);
		muteButton.setTag("notmuted");
		muteButton.setBackground(getResources().getDrawable(
				R.drawable.callmicrophone));
		// finish the activity once the service reports CLOSE
		finishOnClose = true;
	}

	/**
	 * Stops proximity tracking, which also releases the wake lock and clears the keep-screen-on
	 * flag.
	 */
	@Override
	public final void disableProximity() {
		if (proximityListener != null)
			proximityListener.setEnabled(false);
	}

}

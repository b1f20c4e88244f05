/*
 * Covers the phone side of the app. Opening the phone screen starts CryptoPhoneService, which
 * brings PhoneEngineStandIn online and sends whatever waits in the outbox. Calls are placed from
 * the dialpad or arrive through PhoneEngineStandIn.incomingCall and show on the TabController
 * screen. Broadcasts for connectivity, ringer mode and boot, the home screen widget and the
 * auto-logout alarm are all driven through Robolectric shadows. Helpers read views from
 * Device.top(), so they act on whichever activity is in front, and tests unlock the store before
 * they read its call history.
 */
package com.selravex.cryptophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSHistoryList;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.service.CryptoPhoneService;
import com.selravex.cryptophone.standin.Device;
import com.selravex.cryptophone.standin.PhoneEngineStandIn;
import com.selravex.cryptophone.ui.tabs.TabController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The phone: its service and engine, calls out and in, the receivers and the widget. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * The dialpad test types exactly these digits, so this value must stay in step with the keys
     * it taps.
     */
    private static final String PEER = "+4930111";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** The main screen's phone button: the dialpad, once the engine is online. */
    private static TabController openPhone(CryptoPhone main) {
        main.findViewById(R.id.btnMainPhone).performClick();
        TabController tabs = (TabController) Device.settle();
        // State 3 is the value the tests wait for before placing or taking calls.
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 3);
        return tabs;
    }

    private static JSContact contact(String name, String number) throws Exception {
        JSContact contact = JSStorage.getInstance().initializeContact(name);
        // Contacts here are keyed by their IP number, which is what calls match on.
        contact.setIPNumber(number);
        return contact;
    }

    private static String text(int id) {
        TextView view = Device.top().findViewById(id);
        // Returns empty when the activity in front lacks the view, so waits can poll across screen
        // changes without a null check.
        return view == null ? "" : view.getText().toString();
    }

    private static void tap(int id) {
        Device.top().findViewById(id).performClick();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static int drawable(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The calls the store logged, oldest first: "number event". */
    private static List<String> history() throws Exception {
        List<String> calls = new ArrayList<>();
        JSHistoryList list = JSStorage.getInstance().getHistory();
        for (int i = 0; i < list.size(); i++) {
            calls.add(list.getElementAt(i).getPhone() + " " + list.getElementAt(i).getEvent());
        }
        return calls;
    }

    private void network(boolean up) {
        // Unlike the messaging helper, this does not wait; callers await the state they need.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    @Test
    public void thePhoneScreenStartsTheServiceThatConnectsTheEngineAndTheOutboxIsSent() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        AppSteps.unlock();
        JSMessenger.InitiateKeyExchange(contact("Bob", PEER)); // an invitation waits in the outbox

        openPhone(main);

        // Once connected, the service sends the queued invitation to the contact's number.
        AppSteps.await(() -> !PhoneEngineStandIn.sentMessages().isEmpty());
        assertEquals(PEER, PhoneEngineStandIn.sentMessages().get(0)[0]);
        // Starting the phone also creates a sounds directory in the files dir.
        assertTrue(new File(Device.filesDir(), "sounds").isDirectory());
    }

    @Test
    public void theDialpadCallsTheNumberTypedTheCallIsMutedAndHungUp() throws Exception {
        TabController tabs = openPhone(AppSteps.startWithStore());
        // The dialpad opens prefilled with +491.
        assertEquals("+491", text(R.id.txtDialpadNumber));
        // A long press on delete clears the field, and a long press on zero types the plus sign.
        tabs.findViewById(R.id.btnDeleteDialpad).performLongClick();
        tabs.findViewById(R.id.zero).performLongClick();
        for (int key : new int[] {R.id.four, R.id.nine, R.id.three, R.id.zero, R.id.one, R.id.one,
                R.id.one, R.id.two, R.id.btnDeleteDialpad}) {
            // Types the digits of PEER followed by a 2; the final short delete removes that 2 and
            // leaves PEER.
            tap(key);
        }
        assertEquals(PEER, text(R.id.txtDialpadNumber));

        tap(R.id.btnToggleCallDialpad);
        // The state label is set by posted work; running main looper tasks one at a time, at most
        // 20, lets the test see "dialing" before later tasks replace it.
        for (int task = 0; task < 20 && text(R.id.lblPhoneStates).isEmpty(); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(tabs.getString(R.string.dialing), text(R.id.lblPhoneStates));
        // Three-character hashes appear on both sides once the call's key exchange completes.
        AppSteps.await(() -> text(R.id.lblYourHash).length() == 3);
        assertEquals(PEER, text(R.id.lblPhoneNumber));
        assertEquals(3, text(R.id.lblPartnerHash).length());
        assertTrue(ShadowToast.showedCustomToast(tabs.getString(R.string.kexprogress), R.id.toastText));
        assertEquals(R.drawable.qualityindicator5, drawable(tabs.findViewById(R.id.imgQuality).getBackground()));

        tabs = (TabController) Device.recreate(tabs); // a turned screen shows the call on, dials no more
        Device.settle();
        assertEquals(tabs.getString(R.string.call_in_progress), text(R.id.lblPhoneStates));
        assertEquals(PEER, text(R.id.lblPhoneNumber));

        // Muting reaches the engine and swaps the button's background to the muted drawable.
        View mute = tabs.findViewById(R.id.btnMuteMicrophoneSwitch);
        mute.performClick();
        assertTrue(PhoneEngineStandIn.isCallMuted());
        assertEquals(R.drawable.callmicrophonemuted, drawable(mute.getBackground()));

        tap(R.id.btnCallReject);
        // Hanging up returns the state to 3, clears the number and the hash, and turns muting off
        // again.
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 3 && text(R.id.lblPhoneNumber).isEmpty());
        assertFalse(PhoneEngineStandIn.isCallMuted());
        assertEquals(R.drawable.callmicrophone, drawable(mute.getBackground()));
        assertEquals("", text(R.id.lblYourHash));
        AppSteps.unlock();
        // One history entry is kept for the outgoing call, with event 1.
        assertEquals(Arrays.asList(PEER + " 1"), history());
    }

    @Test
    public void anIncomingCallOpensTheRingingCallScreenAndIsAccepted() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        AppSteps.unlock();
        contact("Bob", PEER);
        openPhone(main).onBackPressed(); // the phone runs on with no screen bound
        Device.settle();

        PhoneEngineStandIn.incomingCall(PEER);

        // The incoming call brings TabController to the front by itself and names the caller from
        // the stored contact.
        AppSteps.await(() -> Device.top() instanceof TabController && text(R.id.lblPhoneNumber).equals(PEER));
        assertEquals(main.getString(R.string.ringing), text(R.id.lblPhoneStates));
        assertEquals("Bob", text(R.id.lblPhoneName));
        assertTrue(vibrating());

        tap(R.id.btnCallAccept);
        AppSteps.await(() -> text(R.id.lblYourHash).length() == 3);
        assertEquals(main.getString(R.string.call_in_progress), text(R.id.lblPhoneStates));
        // Accepting the call stops the vibration.
        assertFalse(vibrating());
        PhoneEngineStandIn.peerHangsUp();
        AppSteps.await(() -> text(R.id.lblPhoneNumber).isEmpty());
        // The answered incoming call is logged with event 0.
        assertEquals(Arrays.asList(PEER + " 0"), history());
    }

    @Test
    public void thePhoneButtonDuringACallBringsBackTheCallWithItsHangUp() throws Exception {
        CryptoPhone main = AppSteps.startWithStore();
        openPhone(main);
        PhoneEngineStandIn.incomingCall(PEER);
        AppSteps.await(() -> text(R.id.lblPhoneNumber).equals(PEER));
        tap(R.id.btnCallAccept);
        AppSteps.await(() -> text(R.id.lblYourHash).length() == 3);
        Device.top().onBackPressed();
        // Back during a call returns to the main screen while the call goes on.
        assertTrue(Device.settle() == main);

        main.findViewById(R.id.btnMainPhone).performClick();
        Device.settle();
        // The phone button shows the same call again, and its hang-up still works.
        assertEquals(PEER, text(R.id.lblPhoneNumber));
        tap(R.id.btnCallReject);
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 3);
    }

    @Test
    public void aRingNotTakenIsRejectedByBackOrMissedWithANotification() throws Exception {
        TabController tabs = openPhone(AppSteps.startWithStore());
        PhoneEngineStandIn.incomingCall(PEER);
        AppSteps.await(() -> text(R.id.lblPhoneNumber).equals(PEER));
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back on a ringing call rejects it and returns to the main screen.
        AppSteps.await(() -> Device.top() instanceof CryptoPhone);

        PhoneEngineStandIn.incomingCall("+4930222");
        AppSteps.await(() -> text(R.id.lblPhoneNumber).equals("+4930222"));
        PhoneEngineStandIn.peerHangsUp();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A second call that the peer ends before it is answered posts notification 153 with the
        // missed_call text.
        AppSteps.await(() -> shadowOf(notifications).getNotification(153) != null);
        assertEquals(app.getString(R.string.missed_call),
                shadowOf(notifications).getNotification(153).extras.getString(Notification.EXTRA_TEXT));
        AppSteps.unlock();
        // The rejected call and the missed call are logged in order, with events 2 and 3.
        assertEquals(Arrays.asList(PEER + " 2", "+4930222 3"), history());
    }

    @Test
    public void aSilentRingerStopsTheVibrationAndTheNextRingDoesNotVibrate() throws Exception {
        openPhone(AppSteps.startWithStore());
        PhoneEngineStandIn.incomingCall(PEER);
        AppSteps.await(() -> text(R.id.lblPhoneNumber).equals(PEER));
        assertTrue(vibrating());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        Device.settle();
        // Setting the ringer to silent and broadcasting the change stops the vibration of the call
        // that is ringing.
        assertFalse(vibrating());

        PhoneEngineStandIn.peerHangsUp();
        AppSteps.await(() -> text(R.id.lblPhoneNumber).isEmpty());
        PhoneEngineStandIn.incomingCall(PEER);
        AppSteps.await(() -> text(R.id.lblPhoneNumber).equals(PEER));
        // The silent setting still holds, so the next ring does not vibrate.
        assertFalse(vibrating());
    }

    @Test
    public void withoutNetworkTheDialpadRefusesUntilTheNetworkIsBack() throws Exception {
        TabController tabs = openPhone(AppSteps.startWithStore());
        network(false);
        // Without a network the state falls to 0, and the call button then only shows a
        // not-connected toast.
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 0);
        tap(R.id.btnToggleCallDialpad);
        assertTrue(ShadowToast.showedCustomToast(tabs.getString(R.string.toast_pickup_not_connected), R.id.toastText));
        assertEquals(0, PhoneEngineStandIn.phoneState());

        network(true);
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 3);
        tap(R.id.btnToggleCallDialpad);
        // Once the network is back and the state is 3, the same button moves the state to 4.
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 4);
    }

    @Test
    public void onBootTheServiceStartsTheEngineAndTheMainScreenOpens() throws Exception {
        AppSteps.provision();
        // Only the boot broadcast starts anything here: the main screen must be the first
        // activity, and the engine must reach state 3.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.settle();
        assertTrue(Device.activities().get(0) instanceof CryptoPhone);
        AppSteps.await(() -> PhoneEngineStandIn.phoneState() == 3);
    }

    @Test
    public void theWidgetShowsThePhoneStateAndItsButtonAsksTheService() throws Exception {
        AppSteps.provision();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(CryptoPhoneWidget.class, R.layout.cryptophone_widget_layout);
        // The new widget shows the connected icon once the service has the engine online.
        AppSteps.await(() -> icon(widgets, widget) == R.drawable.iconstatusconnected);

        widgets.getViewFor(widget).findViewById(R.id.btnWidgetToggleStatus).performClick();
        // The widget button starts CryptoPhoneService with WIDGETUPDATE set to PHONE_STATUS;
        // peeking reads that request without taking it off the queue.
        Intent request = shadowOf(app).peekNextStartedService();
        assertEquals(CryptoPhoneService.class.getName(), request.getComponent().getClassName());
        assertEquals("PHONE_STATUS", request.getStringExtra("WIDGETUPDATE"));

        network(false);
        AppSteps.await(() -> icon(widgets, widget) == R.drawable.iconstatusdisconnect);
        PhoneEngineStandIn.report("70"); // a malformed event is skipped, the next ones still arrive
        PhoneEngineStandIn.report("9");
        // Event 9 shows the away icon, and event 5 then shows the connecting icon.
        AppSteps.await(() -> icon(widgets, widget) == R.drawable.iconstatusaway);
        PhoneEngineStandIn.report("5");
        AppSteps.await(() -> icon(widgets, widget) == R.drawable.iconstatusconnecting);
    }

    private static int icon(ShadowAppWidgetManager widgets, int widget) {
        ImageView button = widgets.getViewFor(widget).findViewById(R.id.btnWidgetToggleStatus);
        // Returns 0 while the widget has no image yet, so waits can poll before the first update.
        return button.getDrawable() == null ? 0 : drawable(button.getDrawable());
    }

    @Test
    public void unlockingWhileThePhoneRunsArmsTheAutoLogoutAndLockingDisarmsIt() throws Exception {
        openPhone(AppSteps.startWithStore());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        AppSteps.unlock();
        // Unlocking while the phone runs schedules an alarm aimed at SecureStorageAlarmReceiver.
        AppSteps.await(() -> !alarms.getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(SecureStorageAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm is due 240 minutes after unlock, that is 240 * 60000 = 14,400,000 ms, with one
        // minute allowed either way for the time between reading now and scheduling.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 240 * 60000L) < 60000);

        JSStorage.getInstance().logout();
        // Logging out removes the scheduled alarm.
        AppSteps.await(() -> alarms.getScheduledAlarms().isEmpty());
    }
}

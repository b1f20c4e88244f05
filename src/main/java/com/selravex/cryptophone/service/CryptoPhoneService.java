/*
 * Relays phone-engine events to the UI as Messages and to the app as package-scoped broadcasts,
 * and drives ringtone, vibration, widget icon, notifications and the auto-logout alarm. UI-bound
 * events pass through dispatchMessage, which sends to registered Messenger clients or, with none
 * registered and uiReady false, may open an activity and queues the message in pendingMessages.
 * resetSuspendTime flushes that queue and sets uiReady; updateSuspendTime clears it. unlocked arms
 * the logout alarm and locked cancels it through the same PendingIntent from logoutAlarm. onCreate
 * starts the socket server and the engine, and onStartCommand keeps the service in the foreground.
 */
package com.selravex.cryptophone.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.selravex.cryptophone.AppException;
import com.selravex.cryptophone.ContactKex;
import com.selravex.cryptophone.CryptoPhoneWidget;
import com.selravex.cryptophone.PhoneControl;
import com.selravex.cryptophone.SecureStorageAlarmReceiver;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.ui.tabs.TabController;
import com.selravex.cryptophone.utils.AppEnv;
import com.selravex.cryptophone.utils.ContactHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class CryptoPhoneService extends Service {

    /**
     * Socket server thread, created and started in onCreate with a reference to this service.
     */
    private LocalSocketServer worker;
    /**
     * Registered UI Messengers; dispatchMessage drops the oldest entry whenever more than one is
     * held, and removes a client whose send throws RemoteException.
     */
    ArrayList clients = new ArrayList();
    /**
     * Its binder is what onBind hands to every binding client; incoming messages go to a
     * ServiceHandler that holds this service.
     */
    private final Messenger messenger = new Messenger(new ServiceHandler(this));

    public static final String TAG = CryptoPhoneService.class.getName();
    
    protected boolean started = false;

    /**
     * Holds the latest created service, written in onCreate; volatile so other threads see the
     * write without locking.
     */
    private static volatile CryptoPhoneService instance = null;

    int phoneState = 6;

    Vibrator vibrator = null;
    /**
     * Vibrator pattern in milliseconds: wait 0, vibrate 1000, pause 500.
     */
    long[] vibratePattern = { 0, 1000, 500 };

    /**
     * True once a client registration has flushed the queue; while false and no client is
     * registered, dispatchMessage stores messages instead of sending them.
     */
    boolean uiReady = false;

    // messages held back until the UI is ready
    ArrayList pendingMessages = new ArrayList();

    /**
     * Hashes of the current call, used by refreshHashKeys with partnerHash first, then myHash;
     * cleared when a disconnect reason arrives.
     */
    CallInfo session = null;

    /**
     * Reused across calls: startRinging releases the old player before building a new one,
     * stopRinging only stops it.
     */
    MediaPlayer ringPlayer = null;

    /**
     * With a client registered, the message is sent to every client. Otherwise, when uiReady is
     * false, type 1 wakes the screen and opens the call screen, and the message is kept for
     * flushPendingMessages unless a GSM call is running. When clients is empty but uiReady is
     * true, the send loop runs zero times and the message is not delivered.
     */
    void dispatchMessage(Message msg) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "number of message clients [" + clients.size() + "]");

        // Drops the oldest registration, at index 0, whenever more than one is held; with two
        // clients only the newer one receives this message.
        if (clients.size() > 1) {
            clients.remove(0);
        }
        
        // Both conditions must hold for the offline path; a ready UI with no clients falls through
        // to the send loop instead.
        if (clients.size() == 0 && uiReady == false) {
            if (msg.what == 1) {
                if (AppEnv.DEBUG)
                    Log.i(TAG, "opening CALL SCREEN");
                
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
                // the other flags bring an existing TabController forward instead of stacking a
                // new one.
                Intent uiIntent = new Intent(this, TabController.class);
                uiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                
                uiIntent.putExtra("INCOMING", true);
                
                PowerManager pm = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on so the activity appears on a sleeping
                // device; the lock is released as soon as startActivity returns, which does not
                // wait for the activity to show.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
                wl.acquire();
                this.getApplicationContext().startActivity(uiIntent);
                wl.release();
                
            } else if (msg.what < 5
                    && msg.what > 9) {
                if (AppEnv.DEBUG)
                    Log.i(TAG, "opening MAIN ACTIVITY");
                
                Intent uiIntent = new Intent(this,
                        com.selravex.cryptophone.CryptoPhone.class);
                uiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                
                this.getApplicationContext().startActivity(uiIntent);
            }
            // During a GSM call the message is not queued, so it is never replayed later.
            if (PhoneControl.isInGsmCall() == false) {
                queueMessage(msg);
            } 
        } else {
            for (int i = 0; i < clients.size(); i++) {
                try {
                    if (AppEnv.DEBUG)
                        Log.i(TAG, "Sending message to UI");
                    Messenger client = (Messenger) clients.get(i);
                    client.send(msg);
                } catch (RemoteException e) {
                    // A RemoteException on send means the client's process can no longer be
                    // reached, so its Messenger is taken out of the list.
                    clients.remove(i);
                } catch (NullPointerException npe) {
                    if (AppEnv.DEBUG)
                        Log.i(TAG, "Sending message to UI NullPointerException");
                }
            }
        }
    }

    /**
     * Reports the delivery result of an IP message as a broadcast, passing the request id and
     * success code on unchanged.
     */
    private void signalMessageDelivered(int requestId, int success) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "jni called delivered ip message + [" + requestId + "]:" + success);

        Intent intent = new Intent();
        intent.setAction("com.selravex.cryptopphone.intent.DELIVEREDMSG");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("MESSAGE_DELIVERED_REQID", requestId);
        intent.putExtra("MESSAGE_DELIVERED_SUCCESS", success);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Sends type 2 with the number under CALL_NUMBER; with no client registered it opens no screen
     * and is only queued.
     */
    void signalOutgoingCall(String phoneNumber) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "signalOutgoingToUI(" + phoneNumber + ")");

        Bundle data = new Bundle();
        data.putString("CALL_NUMBER", phoneNumber);

        Message msg = Message.obtain(null, 2);
        msg.setData(data);

        dispatchMessage(msg);
    }

    /**
     * Unlike call events, an incoming IP message goes out as a broadcast rather than a UI Message,
     * so it does not depend on a bound client or on uiReady.
     */
    private void signalIncomingMessage(String phoneNumber, String payload) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "jni called incoming ip message + [" + phoneNumber + "]");

        Intent intent = new Intent();
        intent.setAction("com.selravex.cryptopphone.intent.INCOMINMSG");
        intent.setPackage(getPackageName());
        intent.putExtra("MESSAGE_INCOMING_NUMBER", phoneNumber);
        intent.putExtra("MESSAGE_INCOMING_PAYLOAD", payload);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Duplicates are kept; flushPendingMessages later sends everything in arrival order after the
     * type 81 messages.
     */
    private synchronized void queueMessage(Message msg) {
        pendingMessages.add(msg);
    }

    boolean placeCall(String phoneNumber) {
        return PhoneControl.placeCall(phoneNumber);
    }

    /**
     * Sends queued messages in two passes: first every message of type 81, removed as it goes,
     * then the rest in arrival order. Example: a queue of types 3, 81, 1, 81 goes out as 81, 81,
     * 3, 1. The list is then emptied and uiReady set, so later calls to dispatchMessage send
     * directly.
     */
    private void flushPendingMessages() {
        synchronized (pendingMessages) {
            // messages of type 81 are delivered first
            Iterator<Message> it = ((ArrayList<Message>) pendingMessages).iterator();
            while (it.hasNext()) {
                Message msg = it.next();
                if (msg.what == 81) {
                    dispatchMessage(msg);
                    it.remove();
                }
            }
            for (Message msg : (ArrayList<Message>) pendingMessages) {
                dispatchMessage(msg);
            }
            pendingMessages.clear();
            uiReady = true;
        }
    }

    // the broadcast of the auto-logout alarm; set and cancelled through the same one
    private PendingIntent logoutAlarm() {
        Intent alarmIntent = new Intent(this, SecureStorageAlarmReceiver.class);
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same intent and request code 0 each time, so getBroadcast yields a matching
        // PendingIntent and AlarmManager.cancel in locked finds the alarm set in startLogoutTimer.
        return PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    private void startLogoutTimer() {
        // Timeout in minutes, stored as a string in mdm_prefs with default "240"; a non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        String timeout = getSharedPreferences("mdm_prefs", MODE_PRIVATE).getString("PASSPHRASE_LOGOUT_TIMEOUT", "240");
        Calendar logoutTime = Calendar.getInstance();
        // Example: unlocked at 10:00 with "240" gives an alarm time of 14:00.
        logoutTime.add(Calendar.MINUTE, Integer.valueOf(timeout));

        PendingIntent pendingIntent = logoutAlarm();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device; set replaces an earlier alarm
        // with a matching PendingIntent, so each unlock restarts the countdown.
        alarmManager.set(AlarmManager.RTC_WAKEUP, logoutTime.getTimeInMillis(), pendingIntent);

        if (AppEnv.DEBUG)
            Log.i("autologout", "logout timeout started with delay " + timeout + "min");
    }

    private void hangup() {
        PhoneControl.hangup();
    }

    private void startVibrate() {
        // Repeat index 0 loops the pattern until stopVibrate cancels it.
        vibrator.vibrate(vibratePattern, 0);
    }

    private void stopVibrate() {
        // Called unconditionally on every stop path, whether or not vibration was started.
        vibrator.cancel();
    }

    @SuppressWarnings("deprecation")
    private void showMissedCallNotification() {
        String text = getString(R.string.missed_call);

        Intent historyIntent = new Intent(getApplicationContext(), TabController.class);
        historyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Carries TABCHOICE=CALL_HISTORY for TabController when the notification is tapped.
        historyIntent.putExtra("TABCHOICE", "CALL_HISTORY");

        // FLAG_ONE_SHOT lets this PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, historyIntent, PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(getApplicationContext());

        builder.setContentTitle(getString(R.string.call_log));
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setSmallIcon(android.R.drawable.stat_notify_missed_call);
        builder.setAutoCancel(true);
        // setPriority and build exist only from API 16 (Jelly Bean); older releases use the
        // deprecated getNotification, hence the @SuppressWarnings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        // ARGB LED colour, on 1000 ms and off 1000 ms, on devices that have a notification light.
        builder.setLights(0xFF0000FF, 1000, 1000);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);

        Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 153, so a later missed call replaces this notification instead of adding
        // another.
        notificationManager.notify(153, notification);
    }

    /**
     * Builds a fresh player each time, preferring the bundled cp_ring.mp3 asset and falling back
     * to the system default ringtone if the asset cannot be used. It plays only when the ring
     * stream volume is nonzero, so a muted ring stream leaves the player unprepared. Any failure,
     * the fallback included, is logged and ringing is skipped.
     */
    private void startRinging() {
        try {
            if (ringPlayer != null)
                ringPlayer.release();
            ringPlayer = new MediaPlayer();
            try {
                AssetFileDescriptor descriptor = getAssets().openFd("sounds/cp_ring.mp3");
                ringPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The descriptor may be closed once setDataSource has returned.
                descriptor.close();
            } catch (Exception e) {
                Log.e(TAG, "failed to set CP ringtone - fallback to system", e);
                Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                ringPlayer.setDataSource(this, ringtone);
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                // Looping keeps the tone playing until stopRinging stops it.
                ringPlayer.setLooping(true);
                ringPlayer.prepare();
                ringPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while start ringing:", e);
        }
    }

    /**
     * Only stops the player; release happens in the next startRinging. Errors are only logged, so
     * every disconnect path can call it whether or not ringing started.
     */
    private void stopRinging() {
        try {
            if (ringPlayer != null) {
                ringPlayer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while stop ringing:", e);
        }
    }

    final void stopPhone() {
        terminateCall();
    }

    // a UI client registered: deliver what waited for it
    final void resetSuspendTime() {
        flushPendingMessages();
    }

    // the last UI client left: hold messages again until one registers
    final void updateSuspendTime() {
        uiReady = false;
    }

    // sends the hash of the current call to the UI again when asked to
    final void refreshHashKeys(boolean resend) {
        // With resend false, or no call recorded in session, nothing is sent.
        if (resend && session != null) {
            signalKeyHash(session.partnerHash + session.myHash);
        }
    }

    final void refreshKeys() {
        refreshHashKeys(true);
    }

    final void terminateCall() {
        // Ringer and vibrator are silenced before the engine is asked to hang up.
        stopRinging();
        stopVibrate();
        hangup();
    }

    // an incoming call waits for the user's answer; a silent ringer does not vibrate
    final void handleConfirmUI() {
        startRinging();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            startVibrate();
        }
    }

    /**
     * Sends partner hash followed by own hash, the same order refreshHashKeys uses; unlike the
     * session path it stores nothing.
     */
    final void phoneHash(String partnerHash, String myHash) {
        signalKeyHash(partnerHash + myHash);
    }

    /**
     * The engine ended a call that was in the given state (5: ringing, so it was missed).
     */
    final void callStateDisconnected(Integer state, Integer reason) {
        stopRinging();
        stopVibrate();
        // state is an Integer, so == 5 unboxes it; a null state throws NullPointerException.
        if (state == 5) {
            showMissedCallNotification();
        }
    }

    final void unlocked() {
        startLogoutTimer();
    }

    // the store is locked already: the logout alarm is not needed any more
    final void locked() {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(logoutAlarm());
    }

    public final void handleClose() {
        if (AppEnv.DEBUG)
            Log.i(TAG, "jni called handleclose");

        // Type 20 with no data Bundle.
        dispatchMessage(Message.obtain(null, 20));
    }

    /**
     * Maps a status to a UI message and a widget icon, then pushes both. Status 8 sets no icon, so
     * the layout's image stays; any value outside 5 to 9 is reported as message 6. The Bundle
     * always carries the original status, so an unknown 42 arrives as message 6 with PHONE_STATE
     * 42.
     */
    public final void updatePhoneStatus(int status) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "changePhoneStatus called");
        Message msg;
        
        Bundle data = new Bundle();
        data.putInt("PHONE_STATE", status);
        
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.cryptophone_widget_layout);
        ComponentName comp = new ComponentName(getApplicationContext(),CryptoPhoneWidget.class);
        
        switch (status) {
        case 5:
            msg = Message.obtain(null, 5);
            
            views.setImageViewResource(R.id.btnWidgetToggleStatus, R.drawable.iconstatusconnecting);
            break;
            
        case 9:
            Date now = new Date();
            if (AppEnv.DEBUG)
                Log.i(TAG, "DISABLED [" + DateFormat.getDateTimeInstance().format(now)+ "]");
                     
            msg = Message.obtain(null, 9);
            views.setImageViewResource(R.id.btnWidgetToggleStatus, R.drawable.iconstatusaway);
            break;
            
        case 6:
            now = new Date();
            if (AppEnv.DEBUG)
                Log.i(TAG, "DISCONNECTED [" + DateFormat.getDateTimeInstance().format(now)+ "]");
                                                           
            msg = Message.obtain(null, 6);
            views.setImageViewResource(R.id.btnWidgetToggleStatus, R.drawable.iconstatusdisconnect);
            
            ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            
            // Reconnects only when the engine state is not 1, the state refreshPhoneStatus reports
            // as 9, and Wi-Fi or mobile data is connected; getNetworkInfo may return null when a
            // network type is absent.
            if (PhoneControl.getPhoneState() != 1 && ((wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected()))) {
                                          
                if (AppEnv.DEBUG)
                    Log.i(TAG, "--> triggering reconnect");

                PhoneControl.triggerReconnect();
            }
            break;
        case 7:
            msg = Message
                    .obtain(null, 7);
            views.setImageViewResource(R.id.btnWidgetToggleStatus, R.drawable.iconstatusconnected);
            break;
            
        case 8:
            msg = Message
                    .obtain(null, 8);
            break;
            
        default:
            msg = Message.obtain(null, 6);
            views.setImageViewResource(R.id.btnWidgetToggleStatus, R.drawable.iconstatusdisconnect);
            // assume disconnected if state is unknown
            break;
        }
                
        if (AppEnv.DEBUG)
            Log.i(TAG, "updating Widget remoteviews+clickevents");
        
        RemoteViews clickableViews = CryptoPhoneWidget.attachClickEvents(this.getApplicationContext(), views);
        
        AppWidgetManager awm = AppWidgetManager.getInstance(this.getApplicationContext());
        // getAppWidgetIds lists every placed widget of this provider; with none placed the array
        // is empty and updateAppWidget changes nothing.
        int[] appWidgetIds = awm.getAppWidgetIds(comp);
        awm.updateAppWidget(appWidgetIds, clickableViews);
        
        // Data is attached after the switch, so every branch, default included, carries
        // PHONE_STATE.
        msg.setData(data);
        dispatchMessage(msg);
    }

    public final void signalIncomingCall(String phoneNumber) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "jni called incoming call + [" + phoneNumber + "]");

        Bundle data = new Bundle();
        data.putString("CALL_NUMBER", phoneNumber);

        // Type 1 is the message that, with no client registered, wakes the screen and opens
        // TabController before being queued.
        Message msg = Message.obtain(null, 1);
        msg.setData(data);

        dispatchMessage(msg);
    }

    /**
     * Sends two messages in order: type 21 with an empty Bundle, then type 15 with the progress
     * text under NOTIFICATION_CONTENT, the same key onCreate uses for asset errors.
     */
    public final void signalKeyExchange() {
        if (AppEnv.DEBUG)
            Log.i(TAG, "jni called handleKX");

        // an answered call rings no more
        stopRinging();
        stopVibrate();
        Bundle data = new Bundle();
        Message msg = Message.obtain(null, 21);
        msg.setData(data);
        dispatchMessage(msg);

        data = new Bundle();
        data.putString("NOTIFICATION_CONTENT", getString(R.string.kexprogress));
        msg = Message.obtain(null, 15); 
        msg.setData(data);
        dispatchMessage(msg);
    }

    /**
     * q goes to the UI unchanged under LINE_QUALITY in message type 70; no range is checked here.
     */
    protected final void setLineQuality(int q) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "set quality in ui to " + q);

        Bundle data = new Bundle();
        data.putInt("LINE_QUALITY", q);

        Message msg = Message.obtain(null, 70);
        msg.setData(data);

        dispatchMessage(msg);
    }

    public final void signalKeyHash(String keyHash) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "jni called keyhash + [" + keyHash + "]");

        Bundle data = new Bundle();
        data.putString("KEY_HASH", keyHash);

        // Callers in this class pass partner hash followed by own hash as keyHash.
        Message msg = Message.obtain(null, 3);
        msg.setData(data);

        dispatchMessage(msg);
    }

    // also called when the widget requests a status update
    public final void refreshPhoneStatus() {
        // Engine state to status: 0 to 6, 1 to 9, 2 to 5, 3 to 7, 4 and 5 both to 8, anything else
        // to 6. Example: engine state 3 sets the connected icon and sends message 7.
        int status = PhoneControl.getPhoneState();
        switch (status) {
        case 0:
            updatePhoneStatus(6);
            break;
        case 1:
            updatePhoneStatus(9);
            break;
        case 2:
            updatePhoneStatus(5);
            break;
        case 3:
            updatePhoneStatus(7);
            break;
        case 4:
            updatePhoneStatus(8);
            break;
        case 5:
            updatePhoneStatus(8);
            break;
        default:
            updatePhoneStatus(6);
            // assume disconnected if state is unknown
            break;
        }
    }

    public final void handleCallerId(String callerId) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "jni called handlecallerid + [" + callerId + "]");

        Bundle data = new Bundle();
        data.putString("CALL_NUMBER", callerId);

        // Reuses the CALL_NUMBER key of types 1 and 2, but as message type 19.
        Message msg = Message.obtain(null, 19);
        msg.setData(data);

        dispatchMessage(msg);
    }
          
    /**
     * Stops ringing and vibration, then sends type 18; unlike callStateDisconnected it never posts
     * a missed-call notification.
     */
    public final void signalCallDisconnected() {
        if (AppEnv.DEBUG)
            Log.i(TAG, "callStateDisconnected called");

        stopRinging();
        stopVibrate();
        Message msg = Message.obtain(null, 18);
        dispatchMessage(msg);
    }

    protected final void signalDisconnectReason(String csrStatusText) {
        
        if (AppEnv.DEBUG)
            Log.i(TAG, "jni called callDisconnectReason " + csrStatusText);

        // Only the text returned by ContactKex.getCsrErrorText is sent, never the raw status
        // string.
        String errorText = ContactKex.getCsrErrorText(getApplicationContext(), csrStatusText);

        Bundle data = new Bundle();
        data.putString("CALL_DISCONNECTED_REASON_CONTENT", errorText);
        
        Message msg = Message.obtain(null, 63);
        msg.setData(data);
        dispatchMessage(msg);
        // Cleared after the message, so a later refreshHashKeys sends nothing for the ended call.
        session = null;
    }

    /**
     * The engine starts only after provisioning is imported and asset files written; an
     * AppException from any step skips the steps after it.
     */
    protected final void initAssets() throws AppException {

        ContactHelper.importProvisioning(getApplicationContext());
        ContactHelper.writeAssetFiles(getApplicationContext());
        PhoneControl.startPhone();

    }

    @Override
    public IBinder onBind(Intent intent) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "onBind called -> bound to ui now");

        return messenger.getBinder();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        if (AppEnv.DEBUG)
            Log.i(TAG, "CryptoPhoneService onCreate");

        // Published first in onCreate, before the worker thread or the engine is started.
        instance = this;

        // Obtained before any ringing path can run, since startVibrate and stopVibrate use it
        // without a null check.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        worker = new LocalSocketServer(this);
        worker.start();

        // started is an instance field starting false, so this block runs once per service object;
        // onDestroy also resets it.
        if (!started) {
            try {
                initAssets();

            } catch (AppException e) {
                Log.e(TAG, "assets: Exception", e);
                
                // The error text is sent as type 15; with no client bound and no GSM call running
                // it waits in pendingMessages.
                Bundle data = new Bundle();
                data.putString("NOTIFICATION_CONTENT", e.getMessage());
                Message msg = Message.obtain(null, 15); 
                msg.setData(data);
                dispatchMessage(msg);
            }

            // Set even when initAssets failed, so this object does not retry the start.
            started = true;
            if (AppEnv.DEBUG)
                Log.i(TAG, "phone started");
        }

        ConnectivityManager connectivity = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (AppEnv.DEBUG)
            Log.i(TAG, "checking connection states");

        // The engine is told it has no connection only when neither Wi-Fi nor mobile data is
        // connected.
        if (!((wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected()))) {
            if (AppEnv.DEBUG)
                Log.i(TAG, "no connection available");

            PhoneControl.notConnected();
        }

        if (AppEnv.DEBUG)
            Log.i(TAG, "creating service done!");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppEnv.DEBUG)
            Log.i(TAG, "CryptoPhoneService stopped");

        started = false;

        // true also removes the ongoing notification posted in onStartCommand.
        stopForeground(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppEnv.DEBUG)
            Log.i(TAG, "Received start id [" + startId + "]: [" + intent + "]");

        Intent notificationIntent = new Intent(this,
                com.selravex.cryptophone.CryptoPhone.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
        
        Notification.Builder builder = new Notification.Builder(this);
        
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.app_name) + " " + getString(R.string.app_is_running_notification_text));
        builder.setSmallIcon(R.drawable.appicon_notification);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        
        Notification notification = null;
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MIN);
            notification =  builder.build();
        } else {
           notification = builder.getNotification();
        }
        
        // FLAG_NO_CLEAR keeps "clear all" from removing the notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        
        // Each start command posts under the same id, so the notification is updated rather than
        // duplicated.
        startForeground(31337, notification);

        // the widget asks for a status update
        if (intent != null) {
            String widgetUpdate = intent.getStringExtra("WIDGETUPDATE");

            if (widgetUpdate != null) {
                // compareTo == 0 is an exact, case-sensitive match on PHONE_STATUS.
                if (widgetUpdate.compareTo("PHONE_STATUS") == 0) {

                    if (AppEnv.DEBUG)
                        Log.i(TAG, "widget wants update");

                    refreshPhoneStatus();

                }
            }
        }

        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which the check above allows for.
        return Service.START_STICKY;
    }
}

/*
 * Hosts the phone screen as an action bar with three tab slots: slot 0 holds either the secure
 * call fragment or the dialpad, slot 1 the call history, and slot 2 the contacts list or a contact
 * detail or key exchange fragment swapped into its place. Fragments drive it through the
 * PhoneController and TabControllerIf methods, which swap tabs and pass values such as CALL_NUMBER
 * and CONTACT_POINTER through the activity intent's extras. Call events from the
 * CryptoPhoneManager connection move the bar to slot 0 and hide it during a call, then restore the
 * earlier tab. It also opens the login screen while storage is locked, sends the outbox when IP
 * transport connects, and counts contact sync outcomes into a notice.
 */
package com.selravex.cryptophone.ui.tabs;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.LoginSplash;
import com.selravex.cryptophone.SmsConversation;
import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.PhoneControl;
import com.selravex.cryptophone.utils.AppEnv;
import com.selravex.cryptophone.utils.ContactHelper;
import com.selravex.cryptophone.utils.ContactSync;
import com.selravex.cryptophone.utils.SyncListener;
import com.selravex.cryptophone.sms.SmsDispatcher;
import com.selravex.cryptophone.sms.SmsListener;
import com.selravex.cryptophone.service.CallEventListener;
import com.selravex.cryptophone.service.CallEventType;
import com.selravex.cryptophone.service.CallInfo;
import com.selravex.cryptophone.service.ConnectionState;
import com.selravex.cryptophone.service.ConnectionStateListener;
import com.selravex.cryptophone.service.CryptoPhoneManager;
import com.selravex.cryptophone.service.PhoneController;

import java.util.HashSet;
import java.util.Iterator;

public class TabController extends Activity implements PhoneController, CallEventListener, ConnectionStateListener, SmsListener, TabControllerIf, SyncListener {
   private static String TAG = TabController.class.getName();

   /**
    * Tag of the wanted tab (SECURE_CALL, CALL_HISTORY or CONTACTS). selectTabForChoice maps it to
    * a slot, and an empty or unknown value ends up at slot 0.
    */
   private String currentChoice = "";

   /**
    * secureCallTab and dialpadTab take turns in slot 0. showDialpad puts the dialpad there, while
    * dialNumber, showSecureCall and incoming calls put the call tab back.
    */
   private Tab secureCallTab;
   // The invisible 'secure call' tab is used to hold the UserInCall fragment
   private Tab dialpadTab;
   private Tab callHistoryTab;
   private Tab contactsTab;
   /**
    * The detail tab most recently put into slot 2 by addContact, editContact or openContactNumber.
    * onInboxProcessed compares slot 2 against it and against contactsTab.
    */
   private Tab contactEditTab;

   /**
    * Outcome counts for the running contact sync. They are reset in onSyncStarted, raised in
    * onContactStatus and formatted into the notice in onSyncFinished.
    */
   private int errorCount;
   private int updatedCount;
   private int createdCount;
   private int skippedCount;


   private ActionBar actionBar;

   private SecureCallFragment secureCallFragment;


   /**
    * Index selected before a call moved the bar to slot 0. The end-of-call events restore it
    * unless it is -1.
    */
   private int previousTabIndex = 0;

   /**
    * True between onResume and onPause; toasts and the sync notice are shown only while it is set.
    */
   private boolean resumed = false;

   /**
    * Set when LoginSplash is launched and cleared in onActivityResult for request code 1, so
    * requestLogin and onResume do not start a second login on top of a pending one.
    */
   private boolean loginPending = false;

   /**
    * Listeners told to disable proximity on back press. Because it is a set, registering the same
    * listener twice keeps one entry.
    */
   private HashSet hideListeners = new HashSet(1);

   /**
    * Bound in onCreate and onResume and unbound in onPause and onDestroy. The call listener and
    * message methods below forward to it.
    */
   private CryptoPhoneManager serviceConnection = new CryptoPhoneManager(this);


   /**
    * An active call overrides any choice and selects slot 0. For example, CONTACTS selects 0
    * during a call and 2 otherwise, and CALL_HISTORY likewise selects 1 only outside a call.
    */
   private void selectTabForChoice() {
      if (currentChoice.equals("SECURE_CALL") || PhoneControl.isInCall()) {
         actionBar.setSelectedNavigationItem(0);
      } else if (currentChoice.equals("CALL_HISTORY") && !PhoneControl.isInCall()) {
         actionBar.setSelectedNavigationItem(1);
      } else if (currentChoice.equals("CONTACTS") && !PhoneControl.isInCall()) {
         actionBar.setSelectedNavigationItem(2);
      } else {
         actionBar.setSelectedNavigationItem(0);
      }

      // The selected Tab object is compared, not its index, because slot 0 may hold the dialpad.
      // The screen-on and show-over-keyguard flags are kept only while the call tab is selected
      // during a call; in every other case they are cleared, so the lock screen can return.
      if (actionBar.getSelectedTab().equals(secureCallTab) &&
            PhoneControl.isInCall()) {
         getWindow().addFlags(WindowManager.LayoutParams
                     .FLAG_TURN_SCREEN_ON |
               WindowManager.LayoutParams
                     .FLAG_DISMISS_KEYGUARD |
               WindowManager.LayoutParams
                     .FLAG_SHOW_WHEN_LOCKED);
      } else {
         getWindow().clearFlags(WindowManager.LayoutParams
                     .FLAG_TURN_SCREEN_ON |
               WindowManager.LayoutParams
                     .FLAG_DISMISS_KEYGUARD |
               WindowManager.LayoutParams
                     .FLAG_SHOW_WHEN_LOCKED);
      }
   }

   /**
    * Obtained in onCreate; dispatchKeyEvent uses it to raise or lower the voice call stream.
    */
   private AudioManager audioManager = null;

   /**
    * A stored notice is shown only while resumed. runOnUiThread runs the runnable at once on the
    * UI thread and posts it from any other thread. When paused, the notice is left for the next
    * call from onResume or from the login result.
    */
   private void refreshImportState() {
      // manually show last notification, if any
      if ((ContactSync.getInstance().getLastSyncNotice() != null)
         && resumed) {
         runOnUiThread(new PendingNotifyRunnable(this));
      }
   }

   /**
    * The counters are zeroed so each sync reports only its own outcomes. The start toast appears
    * only while the activity is resumed.
    */
   @Override
   public final void onSyncStarted() {
      errorCount = 0;
      updatedCount = 0;
      createdCount = 0;
      skippedCount = 0;

      // check visibility
      if (resumed) {

         UiAlerts.showToast(getApplicationContext(),
               getString(R.string.contact_import_started),
               (ViewGroup) findViewById(R.id.toast_layout_root));
      }
   }

   /**
    * Status values other than the four ContactHelper constants fall through the switch and are not
    * counted.
    */
   @Override
   public final void onContactStatus(int status) {

      // count outcomes
      switch (status) {
         case ContactHelper.STATUS_ERROR:
            ++errorCount;
            break;
         case ContactHelper.STATUS_CREATED:
            ++createdCount;
            break;
         case ContactHelper.STATUS_UPDATED:
            ++updatedCount;
            break;
         case ContactHelper.STATUS_SKIPPED:
            ++skippedCount;
            break;
      }
   }

   /**
    * Inserting the call tab at 0 shifts the tab that was in slot 0 to index 1, which
    * removeTabAt(1) then drops, keeping three slots. The number is left in the activity intent
    * under CALL_NUMBER.
    */
   @Override
   public final void dialNumber(String number) {

      if (AppEnv.DEBUG)
         Log.i(TAG, "onCallNumberClicked");

      currentChoice = "SECURE_CALL";

      actionBar.addTab(secureCallTab, 0, true);
      actionBar.removeTabAt(1);

      getIntent().putExtra("CALL_NUMBER", number);
   }

   /**
    * Refuses with a toast while a call is active. Otherwise the call tab is shown before the
    * contact is looked up, so a locked store or a missing contact leaves the call tab showing with
    * no CALL_NUMBER stored; the exception is only printed.
    */
   @Override
   public final void callContact(long contactPointer) {

      if (PhoneControl.isInCall()) {
         UiAlerts.showToast(this,
               getString(R.string.call_in_progress),
               (ViewGroup) findViewById(R.id.toast_layout_root));

         return;
      }

      try {
         currentChoice = "SECURE_CALL";
         showSecureCall();

         JSContact contact = new JSContact(contactPointer);

         getIntent().putExtra("CALL_NUMBER", contact.getIPNumber());

      } catch (NotLoggedInException e) {
         e.printStackTrace();
      } catch (NoSuchContactException e) {
         e.printStackTrace();
      }
   }

   /**
    * Prepares a new-contact form prefilled with number. It uses the same -1 CONTACT_POINTER as
    * addContact and stores the number under NEW_CONTACT_NUMBER.
    */
   @Override
   public final void openContactNumber(long contactPointer, String number) {
      if (AppEnv.DEBUG)
         Log.i(TAG, "onContactEditClicked " + -1L);

      getIntent().putExtra("CONTACT_POINTER", -1L);

      getIntent().putExtra("NEW_CONTACT_NUMBER", number);

      contactEditTab = actionBar.newTab();
      contactEditTab.setIcon(R.drawable.tabiconcontacts);
      contactEditTab.setTabListener(new FragmentTabListener2<ContactDetailsFragment>(
            this, "CONTACTS", ContactDetailsFragment.class));
      // Slot 2 is replaced by a detail tab. closeContactDetails and the back key put the contacts list
      // back.
      actionBar.removeTabAt(2);
      actionBar.addTab(contactEditTab, 2, true);
   }

   /**
    * Stores the contact index as CONTACT_POINTER, then chooses what replaces slot 2 from the key
    * exchange state. State 0 sends an invitation and shows a toast without touching the tabs.
    * States 4 and 19 show the verify fragment, 16 shows the invitation fragment, and 32 or any
    * other value shows the key exchange fragment. If the state lookup fails, the error is logged
    * and the tabs stay as they were.
    */
   @Override
   public final void openKeyExchange(JSContact contact) {

      try {
         int kexState = contact.getKEXState();

         if (AppEnv.DEBUG)
            Log.i(TAG, "btnkexinfo called - kexstate: " + kexState);

         getIntent().putExtra("CONTACT_POINTER", contact.get_scontactidx());

         Tab tab = actionBar.newTab();
         tab.setIcon(R.drawable.tabiconcontacts);

         // pick the tab content by key exchange state
         switch (kexState) {
            case 0: {
               // initiate key exchange for this contact
               JSMessenger.InitiateKeyExchange(contact);
               // Sending the outbox here pushes the invitation right away instead of waiting for
               // the next IP connect handled in onConnectionStateChanged.
               SmsDispatcher.sendOutbox(getApplicationContext());

               UiAlerts.showToast(getApplicationContext(),
                     getString(R.string.kex_invite_sent),
                     (ViewGroup) findViewById(R.id.toast_layout_root));
               break;
            }
            case 4: {
               tab.setTabListener(new FragmentTabListener2<KeyExchangeVerifyFragment>(
                     this, "CONTACTS", KeyExchangeVerifyFragment.class));
               actionBar.removeTabAt(2);
               actionBar.addTab(tab, 2, true);
               break;
            }
            case 16: {
               tab.setTabListener(new FragmentTabListener2<KeyExchangeInvitationFragment>(
                     this, "CONTACTS", KeyExchangeInvitationFragment.class));
               actionBar.removeTabAt(2);
               actionBar.addTab(tab, 2, true);
               break;
            }
            case 19: {
               tab.setTabListener(new FragmentTabListener2<KeyExchangeVerifyFragment>(
                     this, "CONTACTS", KeyExchangeVerifyFragment.class));
               actionBar.removeTabAt(2);
               actionBar.addTab(tab, 2, true);
               break;
            }
            case 32: {
               tab.setTabListener(new FragmentTabListener2<KeyExchangeTabFragment>(
                     this, "CONTACTS", KeyExchangeTabFragment.class));
               actionBar.removeTabAt(2);
               actionBar.addTab(tab, 2, true);
               break;
            }
            default: {
               tab.setTabListener(new FragmentTabListener2<KeyExchangeTabFragment>(
                     this, "CONTACTS", KeyExchangeTabFragment.class));
               actionBar.removeTabAt(2);
               actionBar.addTab(tab, 2, true);
               break;
            }

         }

      } catch (NotLoggedInException e) {
         Log.e(TAG, "Exception", e);
      } catch (NoSuchContactException e) {
         Log.e(TAG, "Exception", e);
      }
   }

   /**
    * The selected index is read before slot 2 is swapped, because removing the selected tab moves
    * the selection. Reselecting it afterwards means a detail tab selected at 2 is followed by the
    * contacts list selected at 2.
    */
   @Override
   public final void closeContactDetails() {
      if (AppEnv.DEBUG)
         Log.i(TAG, "onContactEditDone");

      int selectedNavIndex = actionBar.getSelectedNavigationIndex();

      actionBar.removeTabAt(2);
      actionBar.addTab(contactsTab, 2, false);
      actionBar.setSelectedNavigationItem(selectedNavIndex);

      // hide the soft keyboard
      if (this.getCurrentFocus() != null) {
         InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
      }
   }

   /**
    * Uses the same insert-then-remove swap as dialNumber: the dialpad goes into slot 0 and the tab
    * shifted to index 1 is dropped.
    */
   @Override
   public final void showDialpad() {

      if (AppEnv.DEBUG) {
         Log.i(TAG, "onshowdialpad");
      }

      actionBar.addTab(dialpadTab, 0, true);
      actionBar.removeTabAt(1);
   }

   /**
    * Unlike showDialpad, slot 0 is removed before the call tab is inserted and selected, so the
    * other tabs shift down and back up in between.
    */
   @Override
   public final void showSecureCall() {
      if (AppEnv.DEBUG)
         Log.i(TAG, "onsecurecallclicked");
      actionBar.removeTabAt(0);
      actionBar.addTab(secureCallTab, 0, true);
   }

   /**
    * Puts a fresh ContactDetailsFragment tab into slot 2 with CONTACT_POINTER -1 in the intent;
    * the back key or closeContactDetails brings the list back.
    */
   @Override
   public final void addContact() {
      if (AppEnv.DEBUG)
         Log.i(TAG, "onContactAddCliced");

      getIntent().putExtra("CONTACT_POINTER", -1);

      contactEditTab = actionBar.newTab();
      contactEditTab.setIcon(R.drawable.tabiconcontacts);
      contactEditTab.setTabListener(new FragmentTabListener2<ContactDetailsFragment>(
            this, "CONTACTS", ContactDetailsFragment.class));
      actionBar.removeTabAt(2);
      actionBar.addTab(contactEditTab, 2, true);
   }

   /**
    * Sets currentChoice so that later selectTabForChoice calls keep slot 2, and selects
    * contactsTab by object.
    */
   @Override
   public final void showContacts() {
      if (AppEnv.DEBUG)
         Log.i(TAG, "onCallNumberClicked");

      currentChoice = "CONTACTS";
      actionBar.selectTab(contactsTab);
   }

   /**
    * LoginSplash is launched with request code 1 only when storage is locked and no login is
    * pending; onActivityResult then clears loginPending.
    */
   @Override
   public final void requestLogin() {

      if (!JSStorage.getInstance().isUnlocked() && !loginPending) {
         loginPending = true;

         Intent loginIntent = new Intent(this, LoginSplash.class);
         loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         startActivityForResult(loginIntent, 1);
      }

    }

   /**
    * Only re-checks the login; no tab content is reloaded here.
    */
   @Override
   public final void refreshTab() {
      requestLogin();
   }

   /**
    * Same slot 2 replacement as addContact, but with the given contact index in CONTACT_POINTER.
    */
   @Override
   public final void editContact(long contactPointer) {
      if (AppEnv.DEBUG)
         Log.i(TAG, "onContactEditClicked " + contactPointer);

      getIntent().putExtra("CONTACT_POINTER", contactPointer);

      contactEditTab = actionBar.newTab();
      contactEditTab.setIcon(R.drawable.tabiconcontacts);
      contactEditTab.setTabListener(new FragmentTabListener2<ContactDetailsFragment>(
            this, "CONTACTS", ContactDetailsFragment.class));
      actionBar.removeTabAt(2);
      actionBar.addTab(contactEditTab, 2, true);
   }

   /**
    * No in-call check is made here, unlike callContact. The call tab replaces slot 0 and the
    * number goes into CALL_NUMBER.
    */
   @Override
   public final void callNumber(String number) {
      currentChoice = "SECURE_CALL";

      showSecureCall();

      getIntent().putExtra("CALL_NUMBER", number);
   }

   @Override
   public final void onMessageSent() {
   }

   /**
    * Resolves the phone number to a contact and opens it through editContact. If no contact
    * matches or storage is locked, the exception is logged and the tabs stay unchanged.
    */
   @Override
   public final void editContactByNumber(String number) {

      try {
         if (AppEnv.DEBUG) {
            Log.i(TAG, "onContactEditClicked " + number);
         }

         JSContact contact = JSStorage.getInstance().findContactByPhone(number, false);

         this.editContact(contact.get_scontactidx());

      } catch (NotLoggedInException e) {
         Log.e(TAG, "Exception", e);
      } catch (NoSuchContactException e) {
         Log.e(TAG, "Exception", e);
      }

   }

   /**
    * Opens the conversation as a separate activity with the index in CONTACT_IDX; the tabs are not
    * changed.
    */
   @Override
   public final void messageContact(long contactPointer) {

      Intent intent = new Intent(this, SmsConversation.class);
      intent.putExtra("CONTACT_IDX", contactPointer);
      startActivity(intent);

   }

   /**
    * INCOMING puts the call tab in slot 0 and flags INCOMING in the intent. DISCONNECTED,
    * DISCONNECTREASON and CLOSE show the bar and return to previousTabIndex. Any other in-progress
    * event hides the bar on slot 0, and events that are not in progress are ignored.
    */
   @Override
   public final void onCallEvent(CallEventType type, CallInfo callData) {

      switch (type) {

         case INCOMING:

            currentChoice = "SECURE_CALL";

            // If the dialpad sits in slot 0, it is replaced by the call tab, using the same
            // insert-then-remove order as dialNumber.
            if (!actionBar.getTabAt(0).equals(secureCallTab)) {
               actionBar.addTab(secureCallTab, 0, true);
               actionBar.removeTabAt(1);
            } else {
               actionBar.selectTab(secureCallTab);
            }

            getIntent().putExtra("INCOMING", true);

            break;

         case DISCONNECTED:
         case DISCONNECTREASON:
         case CLOSE:
            actionBar.show();
            // If no in-progress event came during the call, for example a rejected incoming call,
            // previousTabIndex still holds the value from an earlier call, or 0 initially.
            if (previousTabIndex != -1)
               actionBar.setSelectedNavigationItem(previousTabIndex);
            break;

         default:
            if (type.isInProgress()) {
               currentChoice = "SECURE_CALL";
               // The current tab is saved before forcing slot 0, otherwise the saved index would
               // always be 0.
               // Later events of the same call find the bar hidden and slot 0 forced: they keep it.
               if (actionBar.isShowing())
                  previousTabIndex = actionBar.getSelectedNavigationIndex();
               actionBar.setSelectedNavigationItem(0);
               actionBar.hide();
               // With currentChoice set to SECURE_CALL, this reselects slot 0 and sets the lock
               // screen flags while the call tab is selected.
               selectTabForChoice();
            }
            break;
      }

   }

   /**
    * These four methods pass straight to serviceConnection, so fragments reach the call service
    * through this activity.
    */
   @Override
   public final void addCallListener(CallEventListener listener) {
      serviceConnection.addCallListener(listener);
   }

   @Override
   public final void removeCallListener(CallEventListener listener) {
      serviceConnection.removeCallListener(listener);
   }

   @Override
   public final void notifyCallListener(CallEventListener listener) {
      serviceConnection.notifyCallListener(listener);
   }

   @Override
   public final void sendMessage(Message msg) {
      serviceConnection.sendMessage(msg);
   }

   /**
    * The outbox is flushed only on a change to CONNECTED while the dispatcher uses IP transport;
    * other states and transports do nothing here.
    */
   @Override
   public final void onConnectionStateChanged(ConnectionState state) {

      // only send outbox when using IP transport
      if (SmsDispatcher.isIpTransport()) {
         switch (state) {

            case CONNECTED:
               // send all pending messages
               SmsDispatcher.sendOutbox(getApplicationContext());
               break;

            default:
               break;
         }
      }
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {

      // Volume keys adjust the voice call stream and consume the event only during a call that is
      // not ringing; otherwise they get the default handling.
      if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
         if ((!secureCallFragment.isRinging()) && (PhoneControl.isInCall())) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
         }
      } else if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
         if ((!secureCallFragment.isRinging()) && (PhoneControl.isInCall())) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
         }
      } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
         // Releasing back ends a ringing call. When nothing is ringing, the release goes to the
         // default handler below.
         if (secureCallFragment.isRinging()) {
            secureCallFragment.endCall();
            return true;
         }
      } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) &&
                 (!actionBar.getSelectedTab().equals(contactsTab)) &&
                 (!actionBar.getSelectedTab().equals(secureCallTab)) &&
                 (!actionBar.getSelectedTab().equals(dialpadTab)) &&
                 (!actionBar.getSelectedTab().equals(callHistoryTab))) {
         // Reached only for back events other than key up, since key up always takes the branch
         // above. When a detail or key exchange tab is selected, the contacts list is put back
         // into slot 2, selected.
         actionBar.removeTabAt(2);
         actionBar.addTab(contactsTab, 2, true);
         return true;
      }

      return super.dispatchKeyEvent(event);
   }

   /**
    * Registered listeners are called in onBackPressed and dropped with removeHideListener.
    */
   @Override
   public final void registerHideListener(TabHideListener listener) {
      hideListeners.add(listener);
   }

   public final void removeHideListener(TabHideListener listener) {
      hideListeners.remove(listener);
   }


   @Override
   public final void onDeliveryChanged() {
   }

   @Override
   public final void onInboxProcessed() {
      // Slot 2 holding neither the list nor the last detail tab means a key exchange tab is
      // showing. It is rebuilt through openKeyExchange from the contact's current state. A missing
      // CONTACT_POINTER reads as 0.
      if (!actionBar.getTabAt(2).equals(contactsTab) &&
            !actionBar.getTabAt(2).equals(contactEditTab)) {
         Bundle extras = getIntent().getExtras();
         if (extras != null) {
            this.openKeyExchange(new JSContact(extras.getLong("CONTACT_POINTER")));
         }
      }
   }

   @Override
   public final void onSyncFinished() {

      // The counts are passed as skipped, errors, updated, created, the order the format string
      // receives them. The text is kept in ContactSync so refreshImportState can show it later if
      // the activity is paused now.
      String notify = String.format(getString(R.string.contact_import_finished_format),
            skippedCount, errorCount, updatedCount, createdCount);

      ContactSync.getInstance().setLastSyncNotice(notify);

      refreshImportState();

   }

   /**
    * Request code 1 is the login screen, and loginPending is cleared for any result code. When the
    * result is OK, LOGIN_RESULT -1 finishes the activity; any other value (0 when missing)
    * reselects the tab and shows a waiting sync notice. A non-OK result changes nothing else.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      super.onActivityResult(requestCode, resultCode, data);

      switch (requestCode) {

         case 1: {

            loginPending = false;

            if (resultCode == Activity.RESULT_OK) {

               int result = data.getIntExtra("LOGIN_RESULT", 0);
               if (result == -1) {
                  finish();
               } else {

                  // update tab selection
                  selectTabForChoice();

                  // show import state
                  refreshImportState();
               }
            }

            break;
         }
      }
   }

   @Override
   public void onBackPressed() {

      Iterator iterator = this.hideListeners.iterator();


      while (iterator.hasNext()) {

         ((TabHideListener) iterator.next()).disableProximity();

      }

      super.onBackPressed();

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Window features are requested before setContentView, which would otherwise reject them.
      getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
      getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

      if (!ContactHelper.isDebuggable(this)) {
         // In non-debuggable builds, FLAG_SECURE blocks screenshots and keeps the window off
         // non-secure displays.
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }

      setContentView(R.layout.activity_tab_controller);

      audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

      actionBar = getActionBar();
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

      actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.actionbar_background));
      actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_gradient));

      // secure call tab
      secureCallTab = actionBar.newTab();
      secureCallTab.setIcon(R.drawable.tabiconappwidget);
      FragmentTabListener2 secureCallListener = new FragmentTabListener2<SecureCallFragment>(
            this, "SECURE_CALL", SecureCallFragment.class);
      secureCallTab.setTabListener(secureCallListener);


      actionBar.addTab(secureCallTab, 0, true);

      // Read from the listener's fragment field after the call tab has been added and selected;
      // dispatchKeyEvent relies on this reference.
      secureCallFragment = (SecureCallFragment) secureCallListener.fragment;

      // dialpad tab
      dialpadTab = actionBar.newTab();
      dialpadTab.setIcon(R.drawable.tabiconappwidget);
      // The dialpad tab is built here but only inserted later, by showDialpad.
      FragmentTabListener2 dialpadListener = new FragmentTabListener2<DialpadTabFragment>(
            this, "SECURE_CALL", DialpadTabFragment.class);
      dialpadTab.setTabListener(dialpadListener);


      // calls tab
      callHistoryTab = actionBar.newTab();
      callHistoryTab.setIcon(R.drawable.tabicontimeline);
      FragmentTabListener2 callListener = new FragmentTabListener2<CallHistoryTab>(
            this, "CALL_HISTORY", CallHistoryTab.class);
      callHistoryTab.setTabListener(callListener);
      actionBar.addTab(callHistoryTab, 1, false);

      // contacts tab
      contactsTab = actionBar.newTab();
      contactsTab.setIcon(R.drawable.tabiconcontacts);
      FragmentTabListener2 contactsListener = new FragmentTabListener2<ContactsTabFragment>(
            this, "CONTACTS", ContactsTabFragment.class);
      contactsTab.setTabListener(contactsListener);
      actionBar.addTab(contactsTab, 2, false);

      // start service
      startService(new Intent(this, CryptoPhoneManager.serviceClass));

      Bundle extras = getIntent().getExtras();

      if (extras != null) {

         if (AppEnv.DEBUG)
            Log.i(TAG,
                  "choice from intent " + getIntent().getStringExtra("TABCHOICE"));

         currentChoice = extras.getString("TABCHOICE", "SECURE_CALL");

         if (AppEnv.DEBUG)
            Log.i(TAG, "choice " + currentChoice);

         // TABCHOICE is removed after it is read, so the intent no longer carries it; the debug
         // line after it logs the emptied value.
         getIntent().removeExtra("TABCHOICE");

         if (AppEnv.DEBUG)
            Log.i(TAG, "choice from intent " + getIntent().getStringExtra("TABCHOICE"));

         if (currentChoice.equals("SECURE_CALL")) {
            // With no incoming call, no number and no INCALL flag, the dialpad replaces the call
            // tab in slot 0. A CALL_NUMBER is handed to the call fragment as its arguments.
            if ((!extras.getBoolean("INCOMING")) &&
                    (extras.getString("CALL_NUMBER") == null) &&
                    (!extras.getBoolean("INCALL", false))) {
               showDialpad();
            }
            if (extras.getString("CALL_NUMBER") != null) {
               secureCallListener.fragment.setArguments(extras);
            }

            actionBar.setSelectedNavigationItem(0);
         } else if (currentChoice.equals("CALL_HISTORY")) {
            actionBar.setSelectedNavigationItem(1);
         } else if (currentChoice.equals("CONTACTS")) {

            actionBar.setSelectedNavigationItem(2);

            // pass external contact info on to the contacts fragment
            if ((extras.getBoolean("KEXATTENTION", false)) ||
                    (extras.getLong("CONTACT", -1) != -1)) {
               contactsListener.fragment.setArguments(extras);
            }
         }
      }

      // The service is bound here and again in each onResume, while the listeners are registered
      // once for the activity's life.
      serviceConnection.bind();
      serviceConnection.addCallListener(this);
      serviceConnection.addConnectionListener(this);
      FontHelper.applyFonts(this, findViewById(R.id.layoutTabController));

      // init contact sync and listen on status updates
      ContactSync.getInstance(getContentResolver());
      ContactSync.getInstance().addListener(this);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      ContactSync.getInstance().removeListener(this);

      // Failures while unbinding are only logged, so onDestroy always completes.
      try {
         serviceConnection.unbind();
      } catch (Throwable t) {
         Log.e(TAG, "Unbinding service failed", t);
      }
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);

      // getIntent still returns the earlier intent because setIntent is not called. The new
      // intent's extras therefore only feed currentChoice, with SECURE_CALL when TABCHOICE is
      // absent.
      Bundle extras = intent.getExtras();

      if (extras != null) {


         if (AppEnv.DEBUG)
            Log.i(TAG,
                  "onNewIntent choice from intent " + getIntent().getStringExtra("TABCHOICE"));

         currentChoice = extras.getString("TABCHOICE", "SECURE_CALL");

         if (AppEnv.DEBUG)
            Log.i(TAG, "onNewIntent choice " + currentChoice);


      }
      selectTabForChoice();
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Stops SMS callbacks and clears resumed, so no toasts or notices are shown while the
      // activity is not visible.
      SmsDispatcher.removeListener(this);
      resumed = false;

      try {

         // unbind service
         serviceConnection.unbind();

      } catch (Throwable t) {
         Log.e(TAG, "Unbinding service failed", t);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

      resumed = true;

      // bind service
      serviceConnection.bind();

      // Login is requested only when storage is locked, the choice is not SECURE_CALL, no call is
      // running and no login is pending, so the call tab stays usable while the store is locked.
      // The tab is then reselected and any stored sync notice is shown.
      if (!JSStorage.getInstance().isUnlocked()
            && !currentChoice.equals("SECURE_CALL")
            && !PhoneControl.isInCall()
            && !loginPending) {

         loginPending = true;

         Intent loginIntent = new Intent(this, LoginSplash.class);
         loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         startActivityForResult(loginIntent, 1);
      }

      // adjust active tab
      selectTabForChoice();

      // show import state if active
      refreshImportState();

      SmsDispatcher.addListener(this);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }


}

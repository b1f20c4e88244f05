/*
 * Runs one contact sync on its own thread as a small state machine. start() sets state 1 and
 * spawns the thread. Each pass of run() does that state's work, sleeps 100 ms and advances, until
 * state 4 ends the loop. State 2 collects phonebook contacts from a filter search on the own
 * number's four-character prefix. State 3 reads each contact's numbers, accepts only contacts with
 * exactly one own-prefix number, and creates or updates the matching JSStorage contact. Listeners
 * of the owning ContactSync get a status per handled contact and onSyncFinished at the end.
 */
package com.selravex.cryptophone.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.selravex.cryptophone.PhoneControl;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NameExistsException;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.sms.SmsDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//this basically runs an internal loop, where it checks if the class
//is set to running state and if so, runs the syncing operation until
//it's finished. Listeners are notified of the progress.
class ContactSyncWorker implements Runnable
{
  private final String tag;
  /**
   * The caller's thread and the worker thread share this value. 0 is idle, 1 to 3 are running, and
   * 4 means the loop has just ended.
   */
  private volatile int state;
  /**
   * Non-null from start() until the end of run(), where it is cleared after state is reset.
   */
  private volatile Thread thread;
  private ContactSync owner;
  /**
   * Maps contact _ID to display name. It is filled in state 2, read in state 3, and emptied by
   * each start().
   */
  private HashMap contactNames;

  public
  ContactSyncWorker( ContactSync owner )
  {
    this.owner = owner;
    this.tag = ContactSyncWorker.class.getName();
    this.state = 0;
    this.thread = null;
    this.contactNames = new HashMap( 3 );
    this.state = 0;
  }

  public final void
  start()
  {
    if( !this.isWorking() )
    {
      // run() resets state to 0 before it clears thread. A start() in that short window ends here,
      // so no second thread is spawned.
      if( this.thread != null )
      {
        Log.e( this.tag, "!isWorking && mThread!=null -> should not happen" );
        return;
      }
      if( this.state == 0 ) this.state = 1;
      // Drops entries from a previous run so that state 2 begins with an empty map.
      this.contactNames.clear();
      this.thread = new Thread( this );
      this.thread.start();
    }
  }

  public final boolean
  isWorking()
  {
    // True only for states 1, 2 and 3. Both 0 (never started or reset) and 4 (loop just ended)
    // count as idle.
    return ( this.state > 0 && this.state < 4 );
  }

  @Override
  public void run()
  {
    String number = null;
    String name = null;
    HashSet numbers =  null;
    Cursor phoneRows = null;
    JSContact c = null;

    if( AppEnv.DEBUG )
      Log.i( this.tag, "run loop started" );
    
    // Each pass does the current state's work and then increments, so the loop exits after state
    // 3's pass once state reaches 4.
    while( this.state < 4 )
    {
      switch( this.state )
      {
        // State 1 does no work; its pass only adds the 100 ms delay before collecting.
        case 1:
        {
          break;
        }
        case 2:
        {
          //get all contacts matching the prefix of own number
          String search = 
            PhoneControl.getOwnNumber().substring( 0, 4 );
          // Candidate contacts come from the provider's filter search on the encoded prefix. Each
          // candidate is checked again in state 3 through its individual numbers.
          Uri contactUri = Uri.withAppendedPath(
              ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode( search ) );
          Cursor matchingContacts = this.owner.resolver.query( contactUri, null, null, null, null );
          try
          {
            if( matchingContacts.getCount() > 0 ) 
              while( matchingContacts.moveToNext() )
              {
                name = matchingContacts.getString( matchingContacts.getColumnIndex(
                    ContactsContract.Contacts.DISPLAY_NAME ) );
                // The key stored here is the contact's _ID column, which state 3 passes as the
                // CONTACT_ID selection argument. A repeated _ID overwrites the earlier name.
                number = matchingContacts.getString( matchingContacts.getColumnIndex( ContactsContract.Contacts._ID ) );
                this.contactNames.put( number, name );
              }
          }
          finally
          {
            // The cursor is closed even when reading a row throws.
            if( matchingContacts != null ) matchingContacts.close();
          }

          break;
        }
        case 3:
        {
          Iterator iterator = this.contactNames.entrySet().iterator();
          while( iterator.hasNext() )
          {
            Map.Entry pair = (Map.Entry)iterator.next();
            number = (String)pair.getKey();
            name = (String)pair.getValue();

            if( AppEnv.DEBUG )
              Log.i( this.tag, "Process Contact:" + number + ":" + name );

            //get all numbers associated to the single contact
            phoneRows = this.owner.resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
                new String[] { number }, null );
            // ContactNumber does not override equals, so the same number listed twice on a contact
            // yields two entries here.
            numbers =  new HashSet( 2 );

            try
            {
              if( phoneRows.getCount() > 0 )
                while( phoneRows.moveToNext() )
                {
                  // The variable that held the _ID key is reused for each phone row, since the key
                  // is no longer needed after the query.
                  number = phoneRows.getString(  
                    phoneRows.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
                  String type = phoneRows.getString(
                    phoneRows.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE ) );
      
                  if( AppEnv.DEBUG )
                    Log.i( this.tag, "with number:" + number + ":" + type );
  
                  numbers.add( new ContactNumber( this.owner, number, type ) );
                }
            }
            finally
            {
              if( phoneRows != null ) phoneRows.close();
            }
            c = null;
            // SMS candidates are mobile-typed numbers or well-formed SMS addresses that are not
            // own-prefix, trimmed.
            List smses = new ArrayList();
            for( Iterator i = numbers.iterator(); i.hasNext(); )
            {
               ContactNumber cn = (ContactNumber)i.next();
               if( cn.isSmsCandidate() )
                 smses.add( cn.getNumber().trim() );
            }
  
            boolean hasSmsNumbers = ( smses.size() > 0 );
            
            // Own-prefix numbers become the crypto candidates. Exactly one is required below; none
            // or several skip the contact without a report.
            List crypto = new ArrayList();
            for( Iterator i = numbers.iterator(); i.hasNext(); )
            {
              ContactNumber cn = (ContactNumber)i.next();
              if( cn.isOwnNumber() )
                crypto.add( cn.getNumber().trim() );
            }
  
            boolean hasCryptoNumber = ( crypto.size() > 0 );

            //disallow multiple!
            process:
            if( crypto.size() > 1 )
            {
              if( AppEnv.DEBUG )
                Log.i( this.tag, "found multiple crypto no. in contact -> out" );
            }
            else if( !hasCryptoNumber )
            {
              if( AppEnv.DEBUG )
                Log.i( this.tag, "has NO crypto no. -> out" );
            }
            else
            {
              // This stays STATUS_SKIPPED unless a branch below changes it. Any break process
              // jumps past reportContactStatus, so listeners hear nothing for that contact.
              int contactStatus = ContactHelper.STATUS_SKIPPED;
              if( AppEnv.DEBUG )
                Log.i( this.tag, "has ONE crypto no. -> processing " );

              try
              {
                // The number is formatted before lookup. A NoSuchContactException leaves c null,
                // which sends the contact down the create path instead of ending it.
                c = JSStorage.getInstance().findContactByPhone(
                  PhoneNumberUtils.formatNumber( (String)crypto.get( 0 ) ), true );
              }
              catch( NotLoggedInException e )
              {
                Log.e( this.tag, "NotLoggedInException: ->out", e );
                break process;
              }
              catch( NoSuchContactException e )
              {
                Log.e( this.tag, "NoSuchContactException:", e );
              }
  
              if( c != null )
              {
                if( AppEnv.DEBUG )
                  Log.i( this.tag, "found existing Contact -> processing" );
                if( hasSmsNumbers )
                {
                  if( AppEnv.DEBUG )
                    Log.i( this.tag, "check gsm no's -> processing" );
  
                  // Set when some SMS number already equals the stored primary, or the secondary
                  // when IP transport is active.
                  boolean found = false;
                  String gsm_p = "";
                  String gsm_s = "";
                  try
                  {
                    gsm_p = c.getGSMNumberPrimary();
                    gsm_s = c.getGSMNumberSecondary();
                  }
                  catch( NotLoggedInException e )
                  {
                    Log.e( this.tag, "NotLoggedInException:"
                      + "->out", e );
                    break process;
                  }
                  catch( NoSuchContactException e )
                  {
                    Log.e( this.tag, "NoSuchContactException: ->out", e );
                    break process;
                  }
  
                  // Example: with SMS numbers A and B and an empty primary, A matches nothing and
                  // fills the primary (status UPDATED). B is then compared against A, finds the
                  // primary no longer empty, and is left out.
                  for( Iterator i = smses.iterator(); i.hasNext(); )
                  {
                    String smsNumber = (String)i.next();
                    if( PhoneNumberUtils.compare( smsNumber, gsm_p ) )
                    {
                      if( AppEnv.DEBUG )
                        Log.i( this.tag, "primary gsm no. equals. -> continue" );
                      found = true;
                      continue;
                    }
                    // The secondary number counts as a match only while SmsDispatcher reports IP
                    // transport.
                    if( SmsDispatcher.isIpTransport()
                        && PhoneNumberUtils.compare( smsNumber, gsm_s ) )
                    {
                      if( AppEnv.DEBUG )
                        Log.i( this.tag, "secondary gsm no. equals. -> continue" );
                      found = true;
                      continue;
                    }
                    if( AppEnv.DEBUG )
                      Log.i( this.tag, "no gsm no. equals. -> try to add to contact" );
  
                    if( gsm_p.isEmpty() )
                    {
                      if( AppEnv.DEBUG )
                        Log.i( this.tag, "primary gsm no is empty "
                          + " -> use that" );
                      try
                      {
                        c.setGSMNumberPrimary( smsNumber );
                        // Updating the local copy makes later SMS numbers compare against the
                        // newly stored primary.
                        gsm_p = smsNumber;
                        contactStatus = ContactHelper.STATUS_UPDATED;
                      }
                      catch( NotLoggedInException e )
                      {
                        Log.e( this.tag, "NotLoggedInException: ->out", e );
                        break process;
                      }
                      catch( NoSuchContactException e )
                      {
                        Log.e( this.tag, "NoSuchContactException: ->out", e );
                        break process;
                      }
                    }
                  }
                  // Conflict only when no number matched and no primary was filled.
                  if( contactStatus == ContactHelper.STATUS_SKIPPED && !found )
                  {
                    if( AppEnv.DEBUG )
                      Log.i( this.tag, "could not find an empty "
                        + "gsm number -> conflict!" );
                    contactStatus = ContactHelper.STATUS_ERROR;
                  }
                }
                try
                {
                  // A differing phonebook name is written back and sets STATUS_UPDATED, replacing
                  // any status chosen above, including STATUS_ERROR.
                  if( name.compareTo( c.getName() ) != 0 )
                  {
                    if( AppEnv.DEBUG )
                      Log.i( this.tag, "name changed "
                        + " -> use that" );
                    c.setName( name );
                    contactStatus = ContactHelper.STATUS_UPDATED;
                  }
                }
                catch( NotLoggedInException e )
                {
                  Log.e( this.tag, "NotLoggedInException:" + "->out", e );
                  break process;
                }
                catch( NoSuchContactException e )
                {
                  Log.e( this.tag, "NoSuchContactException:" + "->out" , e);
                  break process;
                }
              }
              else
              {
                if( AppEnv.DEBUG )
                  Log.i( this.tag, "new Contact -> processing" );
                try
                {
                  // Create path: a NameExistsException ends processing of this contact without a
                  // report.
                  c = JSStorage.getInstance().initializeContact( name );
                }
                catch( NotLoggedInException e)
                {
                  Log.e( this.tag, "NotLoggedInException:" + "->out", e );
                  break process;
                }
                catch( NameExistsException e )
                {
                  Log.e( this.tag, "NoSuchContactException:" + "->out", e );
                  break process;
                }
                try
                {
                  // Stores the trimmed own-prefix number unformatted, unlike the lookup above,
                  // which formats it first.
                  c.setIPNumber( (String)crypto.get( 0 ) );
                }
                catch( NotLoggedInException e )
                {
                  Log.e( this.tag, "NotLoggedInException:"
                    + "->out", e );
                  break process;
                }
                catch( NoSuchContactException e )
                {
                  Log.e( this.tag, "NoSuchContactException:"
                    + "->out" , e);
                  break process;
                }
                if( AppEnv.DEBUG )
                  Log.i( this.tag, "saved crypto number" );
                
                if( hasSmsNumbers ) //got some sms numbers
                {
                  // Only the first SMS candidate is stored for a new contact. A new contact is
                  // reported as STATUS_CREATED with or without SMS numbers.
                  try
                  {
                    //use first to start with
                    c.setGSMNumberPrimary( (String)smses.get( 0 ) );
                    if( AppEnv.DEBUG )
                      Log.i( this.tag, "saved primary gsm no." );
                    contactStatus = ContactHelper.STATUS_CREATED;
                  }
                  catch( NotLoggedInException e )
                  {
                    Log.e( this.tag, "NotLoggedInException:" + "->out", e );
                    break process;
                  }
                  catch( NoSuchContactException e )
                  {
                    Log.e( this.tag, "NoSuchContactException:" + "->out", e );
                    break process;
                  }
                }
                else
                  contactStatus = ContactHelper.STATUS_CREATED;
              }
              // c is non-null here: it was either found or created, because every failure above
              // leaves through break process.
              reportContactStatus( contactStatus, c.get_scontactidx() );
            }
            try
            {
              // Pauses 100 ms between contacts, skipped ones included. An interrupt is only
              // logged, and the loop goes on.
              Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {
              Log.e( this.tag, "InterruptedException", e );
            }
          }
          // Runs once after all contacts have been handled, however many were imported.
          JSStorage.getInstance().ipNumber2gsmNumber();

          break;
        }
        default:
        {
          break;
        }
      }

      try
      {
        Thread.sleep( 100 );
      }
      catch( InterruptedException e )
      {
        Log.e( this.tag, "InterruptedException", e );
      }
      // Advancing only after the sleep keeps isWorking true through the whole run, including each
      // delay.
      this.state++;
    }
 

    if( AppEnv.DEBUG )
      Log.i( this.tag, "run loop finished" );

    // Listeners get onSyncFinished only when the loop ended at state 4.
    if( this.state == 4 )
    {
      for( Iterator i = this.owner.listeners.iterator(); i.hasNext(); )
      {
        ((SyncListener)i.next()).onSyncFinished();
      }
    }
    // state must be reset before thread is cleared; start() relies on this order to detect a
    // thread that has not finished yet.
    this.state = 0;
    this.thread = null;
  }

  private void
  reportContactStatus( int status, long scontact )
  {
    // Iterates ContactSync's copy-on-write listener set, so screens may add or remove themselves
    // during a callback. Every callback runs on the worker thread.
    for( Iterator i = this.owner.listeners.iterator(); i.hasNext(); )
    {
      ((SyncListener)i.next()).onContactStatus( status );
    }
  }
}

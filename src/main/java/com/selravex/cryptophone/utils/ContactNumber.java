/*
 * Classifies one phonebook number for the contact sync. The stored number has its whitespace
 * removed. A number starting with the first four characters of the device's own number counts as
 * own-prefix; otherwise the type column picks home, mobile or work.
 */
package com.selravex.cryptophone.utils;

import android.telephony.PhoneNumberUtils;

import com.selravex.cryptophone.PhoneControl;

final class ContactNumber
{
  private String number;
  //1 home, 2 mobile, 3 work, 4 own prefix, 5 unsupported
  private int type;

  ContactNumber( ContactSync owner, String number, String type )
  {
    this.type = 5;
    this.number = number.replaceAll( "\\s+", "" );

    // This needs an own number of at least four characters, otherwise substring throws.
    String own = PhoneControl.getOwnNumber().substring( 0, 4 );
    if( number.startsWith( own ) )
    {
      this.type = 4;
    }
    else if( type.trim().equals( "1" ) )
    {
      this.type = 1;
    }
    else if( type.trim().equals( "2" ) )
    {
      this.type = 2;
    }
    else if( type.trim().equals( "3" ) )
    {
      this.type = 3;
    }  
  }

  public final String getNumber()
  {
    return this.number;
  }

  public final boolean isOwnNumber()
  {
    return this.type == 4;
  }

  public final boolean isSmsCandidate()
  {
    // A mobile-typed number always qualifies, even if it is also own-prefix.
    return this.type == 2
      || ( PhoneNumberUtils.isWellFormedSmsAddress( this.number ) 
      && !this.isOwnNumber() );
  }
}

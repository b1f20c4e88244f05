/*
 * Orders the restore dialog's file names by String.compareTo, so upper-case letters sort before
 * lower-case; the dialog argument is not kept.
 */
package com.selravex.cryptophone.utils;

import java.util.Comparator;

final class NameComparator implements Comparator
{    
    NameComparator(SecstoreRestoreDialog restoredialog)
    {
        super();
    }
    
     public final int compare(Object first, Object second)
    {
        String firstName = (String)first;
        String secondName = (String)second;
        return firstName.compareTo(secondName);
    }

}

package com.selravex.cryptophone.utils;

import java.util.Comparator;

/**
 * Orders file names. Elements must be Strings, or the casts throw ClassCastException.
 */
final class NameComparator implements Comparator
{    
    NameComparator(SecstoreRestoreDialog restoredialog)
    {
        super();
    }
    
     public final int compare(Object obj, Object obj1)
    {
        String s = (String)obj;
        String s1 = (String)obj1;
        // Case-sensitive: "Z.secstore" sorts before "a.secstore".
        return s.compareTo(s1);
    }

}

package com.selravex.cryptophone.utils;

import android.content.Context;

import com.selravex.cryptophone.mecrypt.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordPolicy {

    private static final String TAG = PasswordPolicy.class.getSimpleName();

    /**
     * Policies 1 and 2 map to requirement texts, and any other value, 0 included, gives "". A null
     * policy throws NullPointerException when unboxed.
     */
    public static String getPasswordRequirement(Context context, Integer policy){
        String requirement = "";
        switch(policy){
            case 1:
                requirement = context.getString(R.string.ss_min_password_dig_char);
                break;
            case 2:
                requirement = context.getString(R.string.ss_min_password_dig_char_spec);
                break;
            default:
                break;
        }

        return requirement;
    }

    /**
     * The length is checked first, so shorter passwords fail under every policy, and unknown
     * policy values return false. With len 6, "abc123" passes policy 1 and fails policy 2, which
     * needs a special character.
     */
    public static boolean matchesPolicy(String password, int len, int policy)
    {
        boolean retval = false;
        String regex;

        if (password.length() >= len) {
            switch (policy)
            {
                case 0:
                    retval = true;
                    break;
                case 1:
                    //  (?=.*[0-9]) a digit must occur at least once
                    //  (?=.*[a-zA-Z]) a lower case or upper case letter must occur at least once
                    regex = "^(?=.*[0-9])(?=.*[a-zA-Z])";
                    Pattern patternCD = Pattern.compile(regex);
                    Matcher matcherCD = patternCD.matcher(password);

                    retval = matcherCD.find();
                    break;
                case 2:
                    //  (?=.*[0-9]) a digit must occur at least once
                    //  (?=.*[a-zA-Z]) a lower case or upper case letter must occur at least once
                    //  (?=.*[@#!$%^&+=]) a special character must occur at least once
                    //  (?=\\S+$) no whitespace allowed in the entire string
                    regex = "^(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[@#!$%^&+=])(?=\\S+$)";
                    Pattern patternCDS = Pattern.compile(regex);
                    Matcher matcherCDS = patternCDS.matcher(password);

                    retval = matcherCDS.find();
                    break;
            }
        }

        return retval;
    }
}

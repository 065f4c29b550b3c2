/*
 * Turns a numeric error code into user text by looking up a string resource by name at run time,
 * so a code gains its own message just by adding a resource.
 */
package com.sylavik.games.sdk.pay;

import android.content.Context;

import com.sylavik.games.sdk.R;

public class ErrorMessages {
    /** The string ujoy_string_err_<code> where one exists, else a general message naming the code. */
    public static String getMessage(int code) {
        Context context = AppContext.getContext();
        int id = context.getResources().getIdentifier("ujoy_string_err_" + code, "string", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists. For example, code 42 with no
        // ujoy_string_err_42 falls back to the general string formatted with 42.
        return id != 0 ? context.getString(id) : context.getString(R.string.ujoy_string_err_general, code);
    }
}

/*
 * Looks up the library's lib_greeting string through the caller's context.
 */
package com.example.lib;

import android.content.Context;

public class Greeter {
    public static String greet(Context context) {
        return context.getString(R.string.lib_greeting);
    }
}

/*
 * Turns a Throwable's printed stack trace into a String, which the HTTP handlers put into their
 * 500 response bodies.
 */
package com.zt.jrebel.android.http;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /**
     * The stack trace as printStackTrace writes it, causes included.
     */
    public static String getStacktrace(Throwable t) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        t.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }
}

/*
 * Holds one greeting string as a value object built through create.
 */
package com.example.app;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Greeting {
    public abstract String text();

    public static Greeting create(String text) {
        return new AutoValue_Greeting(text);
    }
}

/*
 * Fills two text views with the library's greeting. One goes through Greeter as a string wrapped
 * in Greeting; the other is set straight from the library's resource id.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.example.lib.Greeter;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        TextView greeting = (TextView) findViewById(R.id.greeting);
        greeting.setText(Greeting.create(Greeter.greet(this)).text());
        ((TextView) findViewById(R.id.library_text)).setText(com.example.lib.R.string.lib_greeting);
    }
}

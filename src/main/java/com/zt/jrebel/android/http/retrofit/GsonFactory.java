/*
 * Each call gives a new Gson with default settings; none is shared.
 */
package com.zt.jrebel.android.http.retrofit;

import com.google.gson.Gson;

/**
 * Makes the Gson of the default converter: Retrofit's own Gson, not the relocated one.
 */
public class GsonFactory {

	public static Gson newGson() {
		return new Gson();
	}
}

/*
 * Gives code serving a request access to its session through a thread-local that code in this
 * package sets.
 */
package com.zt.jrebel.android.http.retrofit;

import com.zt.jrebel.android.http.NanoHTTPD;

/**
 * The request being served on this thread, for methods marked {@link UsesCurrentRequest}.
 */
public class CurrentRequest {

	/**
	 * Each request thread sees only its own value.
	 */
	static final ThreadLocal<NanoHTTPD.IHTTPSession> requests = new ThreadLocal<NanoHTTPD.IHTTPSession>();

	/**
	 * @return the request, or null outside a method marked {@link UsesCurrentRequest}
	 */
	public static NanoHTTPD.IHTTPSession get() {
		return requests.get();
	}
}

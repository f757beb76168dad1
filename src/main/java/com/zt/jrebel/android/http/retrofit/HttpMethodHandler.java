/*
 * Wraps a handler so that it serves only one HTTP method, returning null for the rest so that
 * RootHandler answers 404.
 */
package com.zt.jrebel.android.http.retrofit;

import com.zt.jrebel.android.http.NanoHTTPD;
import com.zt.jrebel.android.http.NanoHandler;

/**
 * Passes on only the requests of one HTTP verb; others are left to other handlers (null).
 */
public class HttpMethodHandler implements NanoHandler {

	private final NanoHandler handler;
	private final NanoHTTPD.Method method;

	public HttpMethodHandler(NanoHandler handler, NanoHTTPD.Method method) {
		this.handler = handler;
		this.method = method;
	}

	@Override
	public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) throws Exception {
		// Methods are enum constants compared by identity, so a HEAD request does not reach a GET
		// handler.
		if (method != session.getMethod()) {
			return null;
		}
		return handler.serve(session);
	}
}

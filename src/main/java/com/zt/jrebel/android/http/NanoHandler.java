package com.zt.jrebel.android.http;

/**
 * Serves one kind of request. Handlers are chained: a handler that does not take the request
 * returns null so that another one can.
 */
public interface NanoHandler {

    /**
     * @return the response, or null when this handler does not serve the request
     */
    NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) throws Exception;
}

/*
 * Wraps a RouterHandler so that every request ends with a response: a handler exception becomes
 * 500 and a null result 404, both marked to close the connection.
 */
package com.zt.jrebel.android.http;

import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

/**
 * The outermost handler: every request gets an answer. A request no route serves gets 404, a
 * failing handler 500 with the stack trace. NanoHTTPD itself would answer 500 to a null response
 * and drop the connection on an unchecked exception.
 */
public class RootHandler implements NanoHandler {
    private static final Logger log = LoggerFactory.getLogger(RootHandler.class);

    private final RouterHandler routerHandler;

    public RootHandler(RouterHandler routerHandler) {
        this.routerHandler = routerHandler;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) throws Exception {
        NanoHTTPD.Response response;
        try {
            // Null here means no route for the path or a route whose handler declined, such as an
            // HttpMethodHandler for another verb, so a wrong verb also gets 404.
            response = routerHandler.serve(session);
        }
        catch (Exception e) {
            log.error("Failed to serve " + session.getMethod() + " " + session.getUri(), e);
            // Returned rather than thrown, so the caller never sees the exception.
            return closing(new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + ExceptionUtils.getStacktrace(e)));
        }
        if (response == null) {
            log.debug("Not found: {} {}", session.getMethod(), session.getUri());
            return closing(new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "NOT FOUND: " + session.getMethod() + " " + session.getUri()));
        }
        // A served response is passed on untouched, so its connection can be kept alive.
        return response;
    }

    /**
     * The request body may not have been read. NanoHTTPD would read it as the next request of a
     * kept-alive connection, so the client is told to open a new one.
     */
    private static NanoHTTPD.Response closing(NanoHTTPD.Response response) {
        response.addHeader("Connection", "close");
        return response;
    }
}

/*
 * Looks up the handler for a request's exact URI in the map Router built for it and returns that
 * handler's answer, or null when no path matches.
 */
package com.zt.jrebel.android.http;

import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.util.Map;

/**
 * Passes each request to the handler of its path. The path must match exactly; the query string
 * is not part of it.
 */
public class RouterHandler implements NanoHandler {
    private static final Logger log = LoggerFactory.getLogger(RouterHandler.class);

    private final Map<String, NanoHandler> routes;

    RouterHandler(Map<String, NanoHandler> routes) {
        this.routes = routes;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) throws Exception {
        // Exact lookup: "/a" and "/a/" are different routes.
        NanoHandler handler = routes.get(session.getUri());
        if (handler == null) {
            log.trace("No route for {}", session.getUri());
            // RootHandler turns this null into 404.
            return null;
        }
        return handler.serve(session);
    }
}

/*
 * Collects path-to-handler routes through addMap and snapshots them into a RouterHandler; the
 * routes must be added before createHandler is called.
 */
package com.zt.jrebel.android.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the routes, each a request path and the handler serving it, and makes the handler that
 * dispatches to them.
 */
public class Router {

    /**
     * Keys are matched against the whole request URI, query excluded, by RouterHandler.
     */
    private final Map<String, NanoHandler> routes = new HashMap<String, NanoHandler>();

    /**
     * Adds the routes of the map; a path already present gets the new handler.
     */
    public void addMap(Map<String, NanoHandler> map) {
        routes.putAll(map);
    }

    /**
     * The handler knows the routes added so far; later additions do not change it.
     */
    public RouterHandler createHandler() {
        return new RouterHandler(new HashMap<String, NanoHandler>(routes));
    }
}

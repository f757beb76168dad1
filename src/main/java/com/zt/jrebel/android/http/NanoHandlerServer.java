/*
 * Runs NanoHTTPD with every answer coming from the one NanoHandler it was built with, on threads
 * of the ExecutorAsyncRunner set in the constructor. serve turns a handler exception into a 500
 * carrying the stack trace, and close stops the server before shutting the runner down.
 */
package com.zt.jrebel.android.http;

import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.Closeable;

/**
 * HTTP server that answers every request through one {@link NanoHandler}, usually the root handler
 * from {@code HandlerFactory.newRetrofitHandler}. Each connection runs on a daemon thread of its own
 * ({@link ExecutorAsyncRunner}). Port 0 picks a free port; {@link #getListeningPort()} tells which
 * once started.
 */
public class NanoHandlerServer extends NanoHTTPD implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(NanoHandlerServer.class);

    private final NanoHandler handler;
    /**
     * Kept so that close can end the threads it started.
     */
    private final ExecutorAsyncRunner runner;

    /**
     * @param hostname the address to listen on, for example "127.0.0.1"; null for all addresses
     */
    public NanoHandlerServer(String hostname, int port, NanoHandler handler) {
        super(hostname, port);
        this.handler = handler;
        this.runner = ExecutorAsyncRunner.newInstance();
        setAsyncRunner(runner);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            // A null from the handler is returned as is and left to NanoHTTPD.
            return handler.serve(session);
        }
        catch (Exception e) {
            log.error("Failed to serve " + session.getMethod() + " " + session.getUri(), e);
            return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + ExceptionUtils.getStacktrace(e));
        }
    }

    /**
     * Stops listening, closes the open connections and lets the request threads end.
     */
    @Override
    public void close() {
        // Stopping first means no new connection is handed to the runner after it is closed.
        stop();
        runner.close();
    }
}

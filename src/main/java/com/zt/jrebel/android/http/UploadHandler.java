/*
 * Accepts a single uploaded file over PUT or POST and passes it to a subclass. session.parseBody
 * stores the upload in temporary files and fills a map with their paths. Exactly one file must
 * result, which goes to the abstract serve along with the request start time. All temporary files
 * are deleted in a finally block once that call returns or throws, so subclasses must finish with
 * the file before returning.
 */
package com.zt.jrebel.android.http;

import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class UploadHandler implements NanoHandler {
    private static final Logger log = LoggerFactory.getLogger(UploadHandler.class);

    public UploadHandler() {
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) throws Exception {
        final long started = System.currentTimeMillis();
        final NanoHTTPD.Method method = session.getMethod();

        // Other methods get null before the body is read, so no temporary files are created.
        if (!NanoHTTPD.Method.PUT.equals(method) && !NanoHTTPD.Method.POST.equals(method)) return null;

        final Map<String, String> files = new HashMap<String, String>();
        try {
            try {
                session.parseBody(files);
            }
            catch (IOException ioe) {
                log.error("ParseBody failed", ioe);
                return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + ExceptionUtils.getStacktrace(ioe));
            }
            catch (NanoHTTPD.ResponseException re) {
                // Parse failures with a status become a plain-text response carrying that status
                // and message.
                return new NanoHTTPD.Response(re.getStatus(), NanoHTTPD.MIME_PLAINTEXT, re.getMessage());
            }

            log.trace("Files found: {}", files);
            if (files.isEmpty()) {
                // Throwing here still runs the finally block, so any parsed files are deleted.
                throw new IllegalArgumentException("File was not uploaded.");
            }
            if (files.size() > 1) {
                throw new IllegalArgumentException("Multiple files were uploaded.");
            }
            final String path = files.values().iterator().next();
            return serve(session, new File(path), started);
        }
        finally {
            delete(files.values());
        }
    }

    protected abstract NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session, final File file, final long started) throws Exception;

    /**
     * Missing files are only traced and failed deletes are logged; neither stops the loop or
     * throws.
     */
    private static void delete(final Collection<String> files) {
        for (final String path : files) {
            final File file = new File(path);
            if (!file.exists()) {
                log.trace("File was not found: {}", path);
                continue;
            }
            if (file.delete()) {
                log.trace("Deleted {}", path);
            }
            else {
                log.error("Could not delete {}", path);
            }
        }
    }
}

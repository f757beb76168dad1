/*
 * Reads a request body in full from the session stream, sized by its content-length header.
 */
package com.zt.jrebel.android.http.retrofit;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;

public class RequestUtil {

	/**
	 * Reads the request body: exactly content-length bytes. The stream has no end marker on a
	 * kept-alive connection, so reading to its end would wait for the next request. Without
	 * content-length the body is empty.
	 */
	public static byte[] readBody(NanoHTTPD.IHTTPSession session) throws IOException {
		String contentLength = session.getHeaders().get("content-length");
		// A value that is not a number throws NumberFormatException, a negative one
		// NegativeArraySizeException.
		byte[] body = new byte[contentLength == null ? 0 : Integer.parseInt(contentLength.trim())];
		// readFully blocks until all bytes have come and throws EOFException if the stream ends
		// first.
		new DataInputStream(session.getInputStream()).readFully(body);
		return body;
	}
}

package com.zt.jrebel.android.http.retrofit;

import com.zt.jrebel.android.http.NanoHTTPD;
import com.zt.jrebel.android.http.NanoHandler;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Bridges requests from NanoHttpd to Retrofit.
 * 
 * {@link #serve} calls a Retrofit service. 
 * The service object (the target) and the method (the service which will be called) must be given through the constructor.
 */
public class NanoRetrofitAdapter implements NanoHandler {

	private static final Logger log = LoggerFactory.getLogger(NanoRetrofitAdapter.class);

	private final Converter converter;
	private final Object target;
	private final Method method;
	private final boolean usesCurrentRequest;

	public NanoRetrofitAdapter(Converter converter, Object target, Method method, boolean usesCurrentRequest) {
		this.converter = converter;
		this.target = target;
		this.method = method;
		this.usesCurrentRequest = usesCurrentRequest;
	}

	/**
	 * Validates the parameter types and annotations of the service method.
	 * 
	 * @throws AssertionError in case of validation failures
	 */
	public void validate() {
		Class<?>[] types = method.getParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();

		// validates each parameter
		for (int i = 0; i < types.length; ++i) {
			validateParameter(types[i], annotations[i]);
		}
	}

	private void validateParameter(Class<?> type, Annotation[] annotations) {

		// Query parameter
		if (isAnnotationPresent(annotations, Query.class)) {

			// support most common primitive types
			if (!ParserUtil.isSupported(type)) {
				throw new AssertionError(method + " has unsupported parameter type " + type.getName());
			}
		}
	}

	@Override
	public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) throws Exception {

		// prepare the arguments of the service method
		Class<?>[] types = method.getParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		Object[] args = new Object[types.length];

		// handle each parameter
		for (int i = 0; i < types.length; ++i) {
			// The index is 1-based and used only in log and error messages.
			args[i] = handleParameter(session, i + 1, types[i], annotations[i]);
		}

		// invoke the method
		Object result;
		if (usesCurrentRequest) {
			// The session is published only for methods marked @UsesCurrentRequest. The finally
			// block removes it even when the call throws, so a later call cannot see a stale
			// session.
			CurrentRequest.requests.set(session);
		}

		try {
			result = method.invoke(target, args);

		} catch (InvocationTargetException e) {
			// make the cause exception observable
			Throwable cause = e.getCause();
			// Unwraps reflection's wrapper so callers see the service's own exception. Errors and
			// other non-Exception throwables stay wrapped.
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw e;

		} finally {
			if (usesCurrentRequest) {
				CurrentRequest.requests.remove();
			}
		}

		return handleResponse(result);
	}

	private Object handleParameter(NanoHTTPD.IHTTPSession session, int index, Class<?> type, Annotation[] annotations) throws IOException, ConversionException {
		log.trace("Handling {}. parameter {}", index, type);
		// Request (body parameter)
		if (isAnnotationPresent(annotations, Body.class)) {

			// read the raw body
			byte[] bytes = RequestUtil.readBody(session);

			// content-type determines the converter 
			// so it must be passed as well
			String mimetype = session.getHeaders().get("content-type");
			// A @Body parameter always needs a content type, even when it is a TypedString. The
			// lookup uses the lowercase key "content-type".
			if (mimetype == null) {
				throw new IllegalArgumentException("Request is missing content type");
			}

			// Decoded with the platform default charset, for the log line only.
			log.trace("Raw request: {} {}", mimetype, new String(bytes));

			// TypedString bypasses the converter and is always decoded as UTF-8, whatever charset
			// the content type names.
			if (type.equals(TypedString.class)) {
				// just what we have
				return new TypedString(new String(bytes, "UTF-8"));

			} else {
				// deserialize
				TypedInput body = new TypedByteArray(mimetype, bytes);

				Object result = converter.fromBody(body, type);

				log.trace("Request: {}", result);

				// the created object 
				// ex. a bean "deserialized" from raw body
				return result;
			}
		}

		// Query parameter
		Query query = getAnnotation(annotations, Query.class);
		if (query != null) {

			// read query parameter from url
			String value = session.getParms().get(query.value());
			log.trace("Query param: {} {}", query, value);

			// A missing query parameter reaches ParserUtil.valueOf as null.
			return ParserUtil.valueOf(value, type);
		}

		// Header
		Header header = getAnnotation(annotations, Header.class);
		if (header != null) {
			// read header; NanoHTTPD keeps header names in lower case
			String value = session.getHeaders().get(header.value().toLowerCase(Locale.US));
			log.trace("Header param: {} {}", header, value);

			return ParserUtil.valueOf(value, type);
		}

		// Reached only when the parameter has no @Body, @Query or @Header.
		if (annotations.length == 0) {
			throw new IllegalArgumentException(index + ". parameter of " + method + " is not annotated.");

		} else {
			throw new IllegalArgumentException("Unsupported annotations: " + Arrays.toString(annotations));
		}
	}

	private static boolean isAnnotationPresent(Annotation[] annotations, Class<? extends Annotation> type) {
		return getAnnotation(annotations, type) != null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Annotation> T getAnnotation(Annotation[] annotations, Class<T> type) {

		// check all
		for (Annotation annotation : annotations) {
			if (annotation == null) {
				continue;
			}

			// found the specific one
			if (type.equals(annotation.annotationType())) {
				return (T) annotation;
			}
		}

		return null;
	}

	private NanoHTTPD.Response handleResponse(Object result) throws IOException {

		log.trace("Response: {}", result);

		// serialized result of the method call
		TypedOutput output = converter.toBody(result);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		output.writeTo(out);
		byte[] bytes = out.toByteArray();

		log.trace("Raw response: {} {}", output.mimeType(), new String(bytes));

		// The status is always OK. Failures surface only as exceptions thrown out of serve.
		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, output.mimeType(), new ByteArrayInputStream(bytes));
	}
}

package com.zt.jrebel.android.http.retrofit;

import com.zt.jrebel.android.http.NanoHTTPD;
import com.zt.jrebel.android.http.NanoHandler;
import com.zt.jrebel.android.http.RootHandler;
import com.zt.jrebel.android.http.Router;
import com.zt.jrebel.android.http.RouterHandler;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;

/**
 * Helper class which creates NanoHttpd handlers from a collection of local endpoints.
 */
public class HandlerFactory {

	private static final Logger log = LoggerFactory.getLogger(HandlerFactory.class);

	/**
	 * The default converter based on Gson.
	 */
	private static final Converter DEFAULT_CONVERTER = newConverter();

	/**
	 * Runs during class initialisation through DEFAULT_CONVERTER, so a failure here is rethrown
	 * and makes HandlerFactory itself unusable, not just one call.
	 */
	private static Converter newConverter() {
		try {
			return new GsonConverter(GsonFactory.newGson());
		} catch (Exception e) {
			log.warn("Could not create converter", e);
			throw new IllegalArgumentException("Could not find converter", e);
		}
	}

	/**
	 * Creates a mapping between RESTful paths and {@link NanoHandler handlers}.
	 * 
	 * @param converter      the converter to use to the created handlers
	 * @param localEndpoints the collection of local endpoints to create the handlers from
	 * @return the mapping between RESTful paths and {@link NanoHandler handlers}
	 */
	public static Map<String, NanoHandler> createRetrofitRoutes(Converter converter, Object... localEndpoints) {

		// path -> handler
		Map<String, NanoHandler> routes = new HashMap<>();

		// for each local endpoint
		for (Object localEndpoint : localEndpoints) {
			// Routes are read from the single interface's methods, so the HTTP annotations must
			// sit on the interface. An endpoint with zero or several interfaces is rejected.
			Class<?> iface = getInterface(localEndpoint);

			// for each method of the local endpoint
			for (Method method : iface.getMethods()) {

				// Methods without GET, PUT, POST, DELETE or HEAD get no route and are skipped
				// silently. PATCH instead aborts the whole route creation.
				Route route = getRoute(method);
				if (route != null) {

					// method(GET, POST etc.) and path(/, /api/widgets/{id} etc.)
					log.trace("Found {} {} -> {}", route.method, route.path, method);

					boolean usesCurrentRequest = method.isAnnotationPresent(UsesCurrentRequest.class);

					// create the adapter between NanoHttpd requests and Retrofit services
					NanoRetrofitAdapter nano = new NanoRetrofitAdapter(converter, localEndpoint, method, usesCurrentRequest);
					// Parameter checks happen here, at registration, so an unsupported @Query type
					// fails when routes are built rather than on the first request.
					nano.validate();

					// create the handler to handle http verbs 
					HttpMethodHandler httpHandler = new HttpMethodHandler(nano, route.method);
					// Methods on the same path share its route: each verb's handler is asked in turn,
					// and one that does not take the request returns null.
					routes.merge(route.path, httpHandler, (first, second) -> session -> {
						NanoHTTPD.Response response = first.serve(session);
						return response != null ? response : second.serve(session);
					});
				}
			}
		}

		return routes;
	}

	/**
	 * Creates a NanoHttpd handler from a collection of local endpoints.
	 * 
	 * @param localEndpoints the collection of local endpoints to create the handler from
	 * @return the created NanoHttpd handler
	 */
	public static NanoHandler newRetrofitHandler(Object... localEndpoints) {
		return newRetrofitHandler(DEFAULT_CONVERTER, localEndpoints);
	}

	/**
	 * Creates a NanoHttpd handler from a collection of local endpoints.
	 * 
	 * @param converter      the converter to use to the created handler
	 * @param localEndpoints the collection of local endpoints to create the handler from
	 * @return the created NanoHttpd handler
	 */
	public static NanoHandler newRetrofitHandler(Converter converter, Object... localEndpoints) {
		return new RootHandler(newRetrofitRouterHandler(converter, localEndpoints));
	}

	/**
	 * Returns the bare router handler; only newRetrofitHandler wraps it in a RootHandler.
	 */
	public static RouterHandler newRetrofitRouterHandler(Converter converter, Object... localEndpoints) {
		Router router = new Router();
		router.addMap(createRetrofitRoutes(converter, localEndpoints));
		return router.createHandler();
	}

	private static Class<?> getInterface(Object localEndpoint) {
		Class<?>[] interfaces = localEndpoint.getClass().getInterfaces();
		if (interfaces.length != 1) {
			throw new IllegalArgumentException("Single interface expected for " + localEndpoint + " instead of " + Arrays.toString(interfaces));
		}
		return interfaces[0];
	}

	private static Route getRoute(Method method) {
		Annotation[] annotations = method.getAnnotations();
		// The first recognised verb annotation decides the route; any later ones on the same
		// method are ignored.
		for (Annotation annotation : annotations) {
			Route result = getRoute(annotation);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private static Route getRoute(Annotation annotation) {
		Class<? extends Annotation> annotationClass = annotation.annotationType();
		if (annotationClass.equals(GET.class)) {
			return new Route(NanoHTTPD.Method.GET, ((GET) annotation).value());

		} else if (annotationClass.equals(PUT.class)) {
			return new Route(NanoHTTPD.Method.PUT, ((PUT) annotation).value());

		} else if (annotationClass.equals(POST.class)) {
			return new Route(NanoHTTPD.Method.POST, ((POST) annotation).value());

		} else if (annotationClass.equals(DELETE.class)) {
			return new Route(NanoHTTPD.Method.DELETE, ((DELETE) annotation).value());

		} else if (annotationClass.equals(HEAD.class)) {
			return new Route(NanoHTTPD.Method.HEAD, ((HEAD) annotation).value());

		} else if (annotationClass.equals(PATCH.class)) {
			// Thrown rather than returning null, so one PATCH method makes every endpoint passed
			// in the same call fail to register.
			throw new IllegalArgumentException(annotationClass + " is not supported by NanoHttpd.");
		}

		return null;
	}

	private static class Route {
		public final NanoHTTPD.Method method;
		public final String path;

		private Route(NanoHTTPD.Method method, String path) {
			this.method = method;
			this.path = path;
		}
	}
}

/*
 * Builds a Retrofit client for an endpoint interface and wraps it in a proxy that passes each call
 * through. A caller gets Optional.empty when no port is set. Otherwise it gets a client whose
 * Retrofit failures become null results.
 */
package com.zt.jra.gradle;

import com.talnolio.jrebel.android.gradle.GradleArgs;
import com.zt.jra.gradle.layout.Util;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Optional;

import org.gradle.api.Project;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Makes HTTP clients to the service that started the build. The service tells its port through the
 * project property com.zt.jrebel.android.service.port and listens on this machine's loopback.
 */
public class ServiceHttpClientFactory {

  private static final Logger log = LoggerFactory.getLogger(ServiceHttpClientFactory.class);

  /**
   * Empty when no service port is given (a build not started by the service). A call the service
   * does not answer is logged and gives null instead of failing the build: what the service needs
   * is already written to disk.
   */
  public static <T> Optional<T> createServiceEndpoint(Project project, Class<T> endpoint) {
    String port = Util.getProp(project, GradleArgs.SERVICE_PORT);
    if (port == null) {
      log.debug("No service port given, not creating {}", endpoint.getSimpleName());
      return Optional.empty();
    }
    // trim drops spaces around the property value, so a value of " 4000" still gives port 4000 in
    // the URL.
    String url = "http://127.0.0.1:" + port.trim();
    T client = new RestAdapter.Builder().setEndpoint(url).build().create(endpoint);

    // The proxy implements only the endpoint interface and uses that interface's class loader, so
    // endpoint.cast below always succeeds.
    Object tolerant = Proxy.newProxyInstance(endpoint.getClassLoader(), new Class<?>[] { endpoint }, (proxy, method, args) -> {
      try {
        // Reflection wraps whatever the Retrofit client throws in an InvocationTargetException, so
        // the catch looks at its cause.
        return method.invoke(client, args);
      } catch (InvocationTargetException e) {
        if (e.getCause() instanceof RetrofitError) {
          log.warn("Service at {} did not answer {}: {}", url, method.getName(), e.getCause().getMessage());
          return null;
        }
        // Other failures are rethrown unwrapped, so callers see the client's own exception type.
        throw e.getCause();
      }
    });
    return Optional.of(endpoint.cast(tolerant));
  }
}

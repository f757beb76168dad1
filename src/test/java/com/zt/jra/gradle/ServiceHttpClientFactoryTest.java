/*
 * Tests how ServiceHttpClientFactory builds a client for the service endpoint from a project
 * property. The project is a dynamic proxy that answers only hasProperty and property from a map.
 * An empty map must give no endpoint. With the service port set, the client must reach a live
 * NanoHandlerServer backed by a Retrofit handler, and after that server is closed, a call must
 * return null instead of throwing.
 */
package com.zt.jra.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talnolio.jrebel.android.gradle.GradleArgs;
import com.talnolio.jrebel.android.service.api.GradleToServiceEndpoint;
import com.zt.jrebel.android.http.NanoHandlerServer;
import com.zt.jrebel.android.http.retrofit.HandlerFactory;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.gradle.api.Project;
import org.junit.Test;

import retrofit.client.Response;

public class ServiceHttpClientFactoryTest {

  /**
   * Gradle 4.1's ProjectBuilder does not run on JDK 17, so a stand-in answers the two property
   * calls the factory makes.
   */
  private static Project project(Map<String, Object> properties) {
    // Any Project method other than these two throws UnsupportedOperationException, so the test
    // fails if the factory starts reading anything else from the project.
    return (Project) Proxy.newProxyInstance(Project.class.getClassLoader(), new Class<?>[] { Project.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "hasProperty": return properties.containsKey(args[0]);
            case "property": return properties.get(args[0]);
            default: throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  @Test
  public void noServicePortGivesNoEndpoint() {
    // Without the SERVICE_PORT property the factory returns an empty Optional instead of a client.
    assertFalse(ServiceHttpClientFactory.createServiceEndpoint(project(Collections.emptyMap()), GradleToServiceEndpoint.class).isPresent());
  }

  @Test
  public void endpointNotifiesRunningServiceAndToleratesAbsentOne() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    GradleToServiceEndpoint service = new GradleToServiceEndpoint() {
      @Override
      public Response gradleTasksFinished() {
        calls.incrementAndGet();
        return null;
      }
    };
    // Port 0 lets the system choose a free port; getListeningPort then reports the one actually
    // bound.
    NanoHandlerServer server = new NanoHandlerServer("127.0.0.1", 0, HandlerFactory.newRetrofitHandler(service));
    server.start();
    int port = server.getListeningPort();
    GradleToServiceEndpoint client = ServiceHttpClientFactory.createServiceEndpoint(
        project(Collections.singletonMap(GradleArgs.SERVICE_PORT, port)), GradleToServiceEndpoint.class).get();
    try {
      // The service method returns null, yet the client still sees status 200, so a null result is
      // answered as success.
      assertEquals(200, client.gradleTasksFinished().getStatus());
      assertEquals(1, calls.get());
    } finally {
      server.close();
    }
    // the layout is written already: a service that is gone must not fail the build
    assertNull(client.gradleTasksFinished());
  }
}

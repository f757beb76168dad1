package com.talnolio.jrebel.android.service.api;

import retrofit.client.Response;
import retrofit.http.POST;

/**
 * What the Gradle plugin tells the service. The service serves this interface over HTTP on the
 * port given to Gradle as com.zt.jrebel.android.service.port.
 */
public interface GradleToServiceEndpoint {

  /**
   * The build's Gradle tasks have finished and the project layout is written. The answer carries
   * no value: the client takes the raw response (Retrofit 1.9 refuses void for a synchronous call),
   * so any body the service sends is accepted; a service implementation returns null.
   */
  @POST("/gradle/tasks-finished")
  Response gradleTasksFinished();
}

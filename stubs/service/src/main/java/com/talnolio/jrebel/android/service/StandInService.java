package com.talnolio.jrebel.android.service;

import com.talnolio.jrebel.android.service.api.GradleToServiceEndpoint;
import com.zt.jrebel.android.http.NanoHandlerServer;
import com.zt.jrebel.android.http.retrofit.HandlerFactory;

import java.util.Date;

import retrofit.client.Response;

/**
 * Stand-in for the outside service that starts Gradle builds with the plugin and is notified when
 * they are done. It serves {@link GradleToServiceEndpoint} on 127.0.0.1 at the port given on its
 * command line and prints each call it receives. Gradle finds it through the project property
 * com.zt.jrebel.android.service.port.
 *
 * <pre>java -cp plugin/target/plugin-1.0-SNAPSHOT.jar:stubs/service/target/service-stub-1.0-SNAPSHOT.jar \
 *     com.talnolio.jrebel.android.service.StandInService 17380</pre>
 */
public class StandInService implements GradleToServiceEndpoint {

  @Override
  public Response gradleTasksFinished() {
    System.out.println(new Date() + " gradleTasksFinished()");
    return null;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: StandInService <port>");
      System.exit(2);
    }
    NanoHandlerServer server = new NanoHandlerServer("127.0.0.1", Integer.parseInt(args[0]),
        HandlerFactory.newRetrofitHandler(new StandInService()));
    server.start();
    System.out.println("Serving GradleToServiceEndpoint on 127.0.0.1:" + server.getListeningPort());
    // the server's threads are daemons: keep the program running until it is killed
    Thread.currentThread().join();
  }
}

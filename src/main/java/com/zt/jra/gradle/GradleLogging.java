/*
 * Creates one proxy Logger per name and caches it in a concurrent map. At call time, each proxy
 * finds the Gradle logger's method with the same name and parameter types and invokes it. A call
 * that starts with a Marker loses that argument first, so info(marker, "x") runs Gradle's
 * info("x").
 */
package com.zt.jra.gradle;

import com.zt.shaded.org.slf4j.ILoggerFactory;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.Marker;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.gradle.api.logging.Logging;

/**
 * The logger factory of the relocated slf4j (bound through com.zt.shaded.org.slf4j.impl.StaticLoggerBinder):
 * each logger hands its calls on to Gradle's logger of the same name, so the project's log lines show in
 * Gradle's output at Gradle's log level. Markers are dropped.
 */
public class GradleLogging implements ILoggerFactory {

  /**
   * The single factory that the binder hands out; the cache below lives as long as the class.
   */
  private static final GradleLogging INSTANCE = new GradleLogging();

  private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();

  public static GradleLogging getInstance() {
    return INSTANCE;
  }

  @Override
  public Logger getLogger(String name) {
    // computeIfAbsent gives repeated or concurrent requests for one name the same proxy.
    return loggers.computeIfAbsent(name, GradleLogging::createLogger);
  }

  private static Logger createLogger(String name) {
    org.gradle.api.logging.Logger gradleLogger = Logging.getLogger(name);
    return (Logger) Proxy.newProxyInstance(GradleLogging.class.getClassLoader(), new Class<?>[] { Logger.class },
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            // equals compares proxies by identity, because its argument is another proxy and not
            // the Gradle logger; hashCode and toString go to the Gradle logger.
            return method.getName().equals("equals") ? proxy == args[0] : method.invoke(gradleLogger, args);
          }
          Class<?>[] types = method.getParameterTypes();
          // Gradle's logger has the same methods with its own slf4j types; the marker forms map to the plain ones.
          if (types.length > 0 && types[0] == Marker.class) {
            types = Arrays.copyOfRange(types, 1, types.length);
            args = Arrays.copyOfRange(args, 1, args.length);
          }
          // Looked up on every call by name and the remaining parameter types; the result is not
          // cached.
          Method target = org.gradle.api.logging.Logger.class.getMethod(method.getName(), types);
          return target.invoke(gradleLogger, args);
        });
  }
}

/*
 * Supplies the logger factory that the relocated slf4j looks up. The factory is chosen once, when
 * the class is initialized. If the Gradle logging API can be loaded, GradleLogging's factory is
 * used; if it can't, slf4j's no-op factory is used.
 */
package com.zt.shaded.org.slf4j.impl;

import com.zt.jra.gradle.GradleLogging;
import com.zt.shaded.org.slf4j.ILoggerFactory;
import com.zt.shaded.org.slf4j.helpers.NOPLoggerFactory;
import com.zt.shaded.org.slf4j.spi.LoggerFactoryBinder;

/**
 * The binding the relocated slf4j looks up by this name: its loggers are GradleLogging's. Outside Gradle
 * (the HTTP library on its own) nothing is logged, as slf4j does without a binding.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

  public static String REQUESTED_API_VERSION = "1.6.99";

  private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

  /**
   * This is evaluated once, while SINGLETON is being constructed, so every caller shares one
   * choice for the life of the class loader.
   */
  private final ILoggerFactory loggerFactory = gradleLoggingPresent() ? GradleLogging.getInstance() : new NOPLoggerFactory();

  public static StaticLoggerBinder getSingleton() {
    return SINGLETON;
  }

  @Override
  public ILoggerFactory getLoggerFactory() {
    return loggerFactory;
  }

  @Override
  public String getLoggerFactoryClassStr() {
    return loggerFactory.getClass().getName();
  }

  private static boolean gradleLoggingPresent() {
    try {
      // Passing false for initialize only probes for the class without running its static
      // initializers, and it is looked up through this class's own loader.
      Class.forName("org.gradle.api.logging.Logging", false, StaticLoggerBinder.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}

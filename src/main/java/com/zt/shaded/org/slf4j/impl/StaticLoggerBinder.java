package com.zt.shaded.org.slf4j.impl;

import com.zt.jra.gradle.GradleLogging;
import com.zt.shaded.org.slf4j.ILoggerFactory;
import com.zt.shaded.org.slf4j.spi.LoggerFactoryBinder;

/**
 * The binding the relocated slf4j looks up by this name: its loggers are GradleLogging's.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

  public static String REQUESTED_API_VERSION = "1.6.99";

  private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

  public static StaticLoggerBinder getSingleton() {
    return SINGLETON;
  }

  @Override
  public ILoggerFactory getLoggerFactory() {
    return GradleLogging.getInstance();
  }

  @Override
  public String getLoggerFactoryClassStr() {
    return GradleLogging.class.getName();
  }
}

/*
 * Defines the string keys under which settings such as the aapt2 binary, layout, module path,
 * service port, split name and logging options are passed to Gradle; the class only holds
 * constants and has no behaviour.
 */
package com.talnolio.jrebel.android.gradle;

/*
 * The keys for command line parameters passed to gradle. Also includes some of the properties (preheat)
 */
public class GradleArgs {
  public static final String AAPT2_BINARY            = "com.zt.jrebel.android.aapt2.binary";
  public static final String LAYOUT                  = "com.zt.jrebel.android.layout";
  /**
   * Unlike most keys here, this one, SYNC_SERIALIZATION and TRACE_LOGGING lack the com.zt prefix,
   * so lookups must use these exact strings.
   */
  public static final String LOGS_DIR                = "jrebel.android.logs.dir";
  public static final String MODULE_PATH             = "com.zt.jrebel.android.modulePath";
  public static final String OPT_INCREMENTAL         = "com.zt.jrebel.android.incrementaljavac";
  public static final String PREHEAT_TRIGGER_KEY     = "com.zt.jrebel.android.preheat.key";
  public static final String SERVICE_PORT            = "com.zt.jrebel.android.service.port";
  public static final String SPLIT_NAME              = "com.zt.jrebel.android.split.name";
  public static final String SYNC_SERIALIZATION      = "jrebel.android.javac.sync.serialization";
  public static final String TRACE_LOGGING           = "jrebel.android.logs.trace";
}

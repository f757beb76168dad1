/*
 * Chooses, once at class initialization, one implementation of each compatibility interface by
 * probing through reflection which classes, public fields and public methods the loaded Android
 * plugin offers. The static blocks run in textual order, and each branch assigns its public static
 * field once; callers then reach the chosen strategy through these fields, as in
 * Compat.RESOURCES.disableCrunchAndProcess(task). Within one block the first matching test wins. A
 * probe answers false only for a missing class, field or method or a type mismatch; other loading
 * errors escape and fail the class initialization.
 */
package com.zt.jra.gradle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Compat {

  public static TransformCompat TRANSFORM;

  public static VariantCompat VARIANTS;

  public static AarCompat AAR;

  public static BuildToolsCompat BUILDTOOLS;

  public static SigningCompat SIGNING;

  public static JackCompat JACK;

  public static ResourcesCompat RESOURCES;

  public static SymbolsCompat SYMBOLS;

  public static DataBindingCompat DATABINDING;

  static {
    // Return types are compared by exact name, so a getFlatCompileAndroidLibraries returning
    // ImmutableList does not match the List probe below, and the two cases stay apart.
    if (methodExists("com.android.builder.core.VariantConfiguration", "getFlatCompileAndroidLibraries", "com.google.common.collect.ImmutableList")) {
      AAR = new AarCompat23c3();

    } else if (methodExists("com.android.builder.core.VariantConfiguration", "getFlatCompileAndroidLibraries", "java.util.List")) {
      AAR = new AarCompat23c2();

    } else if (methodExists("com.android.builder.core.VariantConfiguration", "getCompileAndroidLibraries", "java.util.List")) {
      AAR = new AarCompat22();

    } else if (!fieldExists("com.android.build.gradle.internal.variant.BaseVariantData", "javaCompileTask", "org.gradle.api.tasks.compile.JavaCompile")) {
      AAR = new AarCompat15();

    } else {
      AAR = new AarCompat10();
    }
  }

  static {
    if (methodExists("com.android.build.gradle.AppExtension", "getApplicationVariants", "org.gradle.api.DomainObjectSet")) {
      VARIANTS = new VariantCompat15();
    } else {
      VARIANTS = new VariantCompat10();
    }
  }

  static {
    if (classExists("com.android.build.api.transform.Transform")) {
      TRANSFORM = new TransformCompat15();
    } else {
      TRANSFORM = new TransformCompat10();
    }
  }

  static {
    // Negated probe: without a public getAndroidBuilder returning AndroidBuilder,
    // BuildToolsCompat11 reads the field reflectively instead of calling the getter.
    if (!methodExists("com.android.build.gradle.AppPlugin", "getAndroidBuilder", "com.android.builder.core.AndroidBuilder")) {
      BUILDTOOLS = new BuildToolsCompat11();
    } else {
      BUILDTOOLS = new BuildToolsCompat10();
    }
  }

  static {
    // getField sees only public fields, so packageAndroidArtifactTask must be public, declared or
    // inherited, for SigningCompat22 to be chosen.
    if (fieldExists("com.android.build.gradle.internal.variant.ApkVariantOutputData", "packageAndroidArtifactTask",
      "com.android.build.gradle.tasks.PackageAndroidArtifact")) {
      SIGNING = new SigningCompat22();

    } else if (methodExists("com.android.build.gradle.tasks.PackageApplication", "setSigningConfig",
      "void", "com.android.build.gradle.internal.dsl.CoreSigningConfig")) {
      SIGNING = new SigningCompat13();
    } else {
      SIGNING = new SigningCompat10();
    }
  }

  static {
    if (!methodExists("com.android.build.gradle.internal.dsl.BuildType", "getJackOptions", "com.android.build.gradle.internal.dsl.JackOptions")) {
      JACK = new JackCompat10();
    } else {
      JACK = new JackCompat22();
    }
  }

  static {
    // boolean.class goes through the Class overload, because Class.forName cannot load a primitive
    // name such as boolean and the String overload would return false.
    if (methodExists("com.android.build.gradle.tasks.MergeResources", "setProcessResources", "void", boolean.class)) {
      RESOURCES = new ResourcesCompat23c2();
    } else if (methodExists("com.android.build.gradle.tasks.MergeResources", "setCrunchPng", "void", boolean.class)) {
      RESOURCES = new ResourcesCompat11();
    } else {
      RESOURCES = new ResourcesCompat10();
    }
  }

  static {
    if (methodExists("com.android.build.gradle.tasks.ProcessAndroidResources", "getInputFilesFromLibraries", "java.util.List")) {
      SYMBOLS = new SymbolsCompat22();
    } else {
      SYMBOLS = new SymbolsCompat10();
    }
  }

  static {
    if (classExists("com.android.builder.model.DataBindingOptions")) {
      DATABINDING = new DataBindingCompat15();
    } else {
      DATABINDING = new DataBindingCompat10();
    }
  }

  /**
   * Class.forName returns a class or throws, so this is true whenever the class loads; loading
   * also initializes it.
   */
  private static boolean classExists(String className) {
    try {
      Class<?> clazz = Class.forName(className);
      return clazz != null;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * getField finds public fields, inherited ones included; a matching name with a different type
   * yields false.
   */
  private static boolean fieldExists(String className, String fieldName, String fieldType) {
    try {
      Class<?> clazz = Class.forName(className);
      Field f = clazz.getField(fieldName);
      return f.getType().getName().equals(fieldType);
    } catch (NoSuchFieldException | ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Each parameter type is loaded by name first; a name that fails to load, such as a primitive,
   * makes the result false instead of throwing.
   */
  private static boolean methodExists(String className, String methodName, String returnTypeName, String... paramTypeNames)
  {
    try {
      Class<?> clazz = Class.forName(className);
      Class[] paramTypes = new Class[paramTypeNames.length];
      for (int i = 0; i < paramTypes.length; i++) {
        paramTypes[i] = Class.forName(paramTypeNames[i]);
      }
      Method m = clazz.getMethod(methodName, paramTypes);
      // Class.getName of void is "void", so the SIGNING probe can require a void setter.
      return m.getReturnType().getName().equals(returnTypeName);
    } catch (NoSuchMethodException | ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * The separate first Class parameter keeps calls with only String arguments on the overload
   * above; Class objects here allow primitive parameter types.
   */
  private static boolean methodExists(String className, String methodName, String returnTypeName, Class firstParam, Class... otherParams)
  {
    try {
      Class<?> clazz = Class.forName(className);
      Class<?>[] paramTypes = new Class<?>[otherParams.length + 1];
      paramTypes[0] = firstParam;
      System.arraycopy(otherParams, 0, paramTypes, 1, otherParams.length);
      Method m = clazz.getMethod(methodName, paramTypes);
      return m.getReturnType().getName().equals(returnTypeName);
    } catch (NoSuchMethodException | ClassNotFoundException e) {
      return false;
    }
  }
}

/*
 * Tells whether a type name is a Java primitive keyword or void, by exact, case-sensitive match:
 * "int" yes, "int[]" or "Integer" no.
 */
package com.zt.jrebel.android.java.incremental.info;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Infos {

  private static final Set<String> PRIMITIVES_AND_VOID = new HashSet<>(Arrays.asList(
      "boolean", "byte", "char", "short", "int", "long", "float", "double", "void"));

  public static boolean isPrimitiveOrVoid(String typeName) {
    return PRIMITIVES_AND_VOID.contains(typeName);
  }
}

/*
 * Immutable pair of a styleable's id and its attr symbols, where array order gives each attr's
 * index in the generated R.java.
 */
package com.zt.jra.gradle.syms;

import com.zt.jra.gradle.pinning.IdDescriptor;

import java.util.Arrays;

final class Styleable {
  final IdDescriptor name;
  final Symbol[] attrs;

  Styleable(IdDescriptor name, Symbol[] attrs) {
    this.name = name;
    this.attrs = attrs;
  }

  @Override
  public String toString() {
    return "Styleable{" +
            "name=" + name +
            ", attrs=" + Arrays.toString(attrs) +
            '}';
  }
}

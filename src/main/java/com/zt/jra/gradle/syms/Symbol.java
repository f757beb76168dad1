/*
 * Pairs a resource's (type, name) descriptor with its int id; both fields are final and toString
 * prints the id in hex.
 */
package com.zt.jra.gradle.syms;

import com.zt.jra.gradle.pinning.IdDescriptor;

/**
 * A resource with its id, one int constant of R.
 */
final class Symbol {
  final IdDescriptor id;
  final int value;

  Symbol(IdDescriptor id, int value) {
    this.id = id;
    this.value = value;
  }

  @Override
  public String toString() {
    return "Symbol{" +
            "id=" + id +
            ", value=0x" + Integer.toHexString(value) +
            '}';
  }
}

/*
 * Immutable pair passed from SymbolsCompat implementations to the code that reads library symbols.
 */
package com.zt.jra.gradle;

import java.io.File;

/**
 * A library's R.txt with the package of the library's R class.
 */
public class SymbolFile {
  public final String packageName;
  public final File symbols;

  public SymbolFile(String packageName, File symbols) {
    this.packageName = packageName;
    this.symbols = symbols;
  }
}

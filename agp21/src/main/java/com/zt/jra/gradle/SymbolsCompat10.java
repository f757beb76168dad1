/*
 * Lists the symbol file and manifest package of each library the resource-processing task knows
 * about. Libraries keep their order, and any library whose symbol file is not on disk is skipped.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.tasks.ProcessAndroidResources;
import com.android.builder.core.VariantConfiguration;
import com.android.builder.dependency.SymbolFileProvider;

import java.util.ArrayList;
import java.util.List;

public class SymbolsCompat10 implements SymbolsCompat {

  @Override
  public List<SymbolFile> getSymbolFiles(ProcessAndroidResources processResources) {
    List<SymbolFile> symbolFiles = new ArrayList<>();
    List<? extends SymbolFileProvider> libraries = processResources.getLibraries();
    // A task with no library list yields an empty list rather than null.
    if (libraries == null) {
      return symbolFiles;
    }
    for (SymbolFileProvider library : libraries) {
      // A library without resources has no R.txt.
      if (library.getSymbolFile().isFile()) {
        // The package is read from the library's own manifest through
        // VariantConfiguration.getManifestPackage.
        symbolFiles.add(new SymbolFile(VariantConfiguration.getManifestPackage(library.getManifest()), library.getSymbolFile()));
      }
    }
    return symbolFiles;
  }

}

/*
 * Pairs each library's R.txt with the package read from that library's manifest. It walks the
 * task's input list two files at a time and skips libraries whose R.txt is absent.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.tasks.ProcessAndroidResources;
import com.android.builder.core.DefaultManifestParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SymbolsCompat22 implements SymbolsCompat {

  @Override
  public List<SymbolFile> getSymbolFiles(ProcessAndroidResources processResources) {
    // Chosen when getInputFilesFromLibraries exists: it lists each library's manifest followed by
    // its R.txt.
    List<File> files = processResources.getInputFilesFromLibraries();
    List<SymbolFile> symbolFiles = new ArrayList<>();
    // i + 1 < size stops before an odd trailing file, so five files give only the pairs (0,1) and
    // (2,3).
    for (int i = 0; i + 1 < files.size(); i += 2) {
      File symbols = files.get(i + 1);
      // A library without resources has no R.txt.
      if (symbols.isFile()) {
        symbolFiles.add(new SymbolFile(new DefaultManifestParser(files.get(i)).getPackage(), symbols));
      }
    }
    return symbolFiles;
  }

}

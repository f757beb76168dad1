/*
 * Hides how each Android plugin version exposes the library symbol files of a resource task.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.tasks.ProcessAndroidResources;

import java.util.List;

/**
 * The symbol files (R.txt) of the libraries whose resources a processResources task links.
 */
public interface SymbolsCompat {
  public List<SymbolFile> getSymbolFiles(ProcessAndroidResources processResources);

}

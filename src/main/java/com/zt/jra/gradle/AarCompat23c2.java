/*
 * Gives AarCompat22 this plugin version's method names: the library list getter, the project path
 * getter and the extracted folder getter.
 */
package com.zt.jra.gradle;

/**
 * Chosen when getFlatCompileAndroidLibraries returns a plain List, whose libraries have a project
 * path and an extracted folder. Reached by reflection like AarCompat22.
 */
public class AarCompat23c2 extends AarCompat22 {

  public AarCompat23c2() {
    super("getFlatCompileAndroidLibraries", "getProjectPath", "getExtractedFolder");
  }
}

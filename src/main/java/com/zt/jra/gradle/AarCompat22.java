/*
 * Collects the exploded folders of the variant's in-tree Android libraries by calling three
 * no-argument methods by name. One on the variant configuration gives the library list; on each
 * library, one gives its project and one its folder. The names are held in fields, so a subclass
 * can run the same walk with other method names.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.internal.variant.BaseVariantData;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.gradle.api.Project;

/**
 * Chosen when the variant configuration has getCompileAndroidLibraries. The methods are reached by
 * reflection, as this class is compiled against a newer plugin; a library built by another
 * project of this build has a project.
 */
public class AarCompat22 implements AarCompat {

  private final String librariesMethod;
  private final String projectMethod;
  private final String folderMethod;

  public AarCompat22() {
    this("getCompileAndroidLibraries", "getProject", "getFolder");
  }

  /**
   * Each named method must be public and take no arguments, since invoke looks them up with
   * getMethod and no parameter types.
   */
  protected AarCompat22(String librariesMethod, String projectMethod, String folderMethod) {
    this.librariesMethod = librariesMethod;
    this.projectMethod = projectMethod;
    this.folderMethod = folderMethod;
  }

  @Override
  public Set<String> getReloadableAars(BaseVariantData<?> variantData, Project project) {
    Set<String> ret = new HashSet<>();
    // The list method's result is cast to List and the folder method's to File; a result of
    // another type fails with ClassCastException.
    for (Object library : (List<?>) invoke(variantData.getVariantConfiguration(), librariesMethod)) {
      // A library whose project method returns null is skipped, so only in-tree libraries reach
      // the set.
      if (invoke(library, projectMethod) != null) {
        ret.add(((File) invoke(library, folderMethod)).getAbsolutePath());
      }
    }
    return ret;
  }

  private static Object invoke(Object target, String method) {
    try {
      // getMethod finds only public methods, inherited ones included, on the runtime class of the
      // target.
      return target.getClass().getMethod(method).invoke(target);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      // A missing method, denied access or an exception thrown inside the call all surface as
      // IllegalStateException wrapping the cause.
      throw new IllegalStateException(e);
    }
  }
}

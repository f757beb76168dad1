package com.zt.jra.gradle;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.zt.shaded.org.apache.commons.io.FileUtils;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Transform that logs its inputs and passes the consumed classes on unchanged.
 */
public class JRebelTransform15 extends Transform {

  static final Logger log = LoggerFactory.getLogger(JRebelTransform15.class);

  /**
   * The consumed scope covers only the current module's own classes.
   */
  private final static Set<QualifiedContent.Scope> scopes = EnumSet.of(QualifiedContent.Scope.PROJECT);

  /**
   * Referenced scopes are readable by this transform but stay available to later transforms.
   */
  private final static Set<QualifiedContent.Scope> referencedScopes = EnumSet.of(
    QualifiedContent.Scope.PROJECT_LOCAL_DEPS, // local library dependencies of current module
    QualifiedContent.Scope.SUB_PROJECTS, // all modules
    QualifiedContent.Scope.SUB_PROJECTS_LOCAL_DEPS, // all library dependencies of other modules
    QualifiedContent.Scope.EXTERNAL_LIBRARIES  // all library dependencies of current module
  );

  @Override
  public Set<QualifiedContent.Scope> getScopes() {
    return scopes;
  }

  @Override
  public Set<QualifiedContent.Scope> getReferencedScopes() {
    return referencedScopes;
  }

  @Override
  public boolean isIncremental() {
    // JRebel transform doesn't process any classes,
    // but returning `true` to avoid this transform being run for all changes
    return true;
  }

  @Override
  public String getName() {
    // The Android plugin uses this name when naming the transform task.
    return "jrebel";
  }

  @Override
  public Set<QualifiedContent.ContentType> getInputTypes() {
    // bytecode will not be processed
    return Collections.singleton(QualifiedContent.DefaultContentType.CLASSES);
  }

  @Override
  public void transform(Context context, Collection<TransformInput> inputs, Collection<TransformInput> referencedInputs, TransformOutputProvider outputProvider, boolean isIncremental) throws IOException, TransformException, InterruptedException {
    // With empty input collections the method returns without effect. Consumed inputs are copied
    // to the output, as later transforms see only what this one writes there.
    if (!isIncremental) {
      outputProvider.deleteAll();
    }
    for (TransformInput input : inputs) {
      for (JarInput jarInput : input.getJarInputs()) {
        log.debug("Input jar: {} scopes={} contentTypes={}",
          jarInput.getFile(), jarInput.getScopes(), jarInput.getContentTypes());
        File output = outputProvider.getContentLocation(jarInput.getName(), jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
        if (jarInput.getStatus() == Status.REMOVED) {
          FileUtils.deleteQuietly(output);
        } else {
          FileUtils.copyFile(jarInput.getFile(), output);
        }
      }
      for (DirectoryInput dirInput : input.getDirectoryInputs()) {
        log.debug("Input dir: {} scopes={} contentTypes={}",
          dirInput.getFile(), dirInput.getScopes(), dirInput.getContentTypes());
        File output = outputProvider.getContentLocation(dirInput.getName(), dirInput.getContentTypes(), dirInput.getScopes(), Format.DIRECTORY);
        FileUtils.deleteDirectory(output);
        FileUtils.copyDirectory(dirInput.getFile(), output);
      }
    }

    // Referenced inputs are logged under their own label so they can be told apart from consumed
    // ones.
    for (TransformInput input : referencedInputs) {
      for (JarInput jarInput : input.getJarInputs()) {
        log.debug("Referenced input jar: {} scopes={} contentTypes={}",
          jarInput.getFile(), jarInput.getScopes(), jarInput.getContentTypes());
      }
      for (DirectoryInput dirInput : input.getDirectoryInputs()) {
        log.debug("Referenced input dir: {} scopes={} contentTypes={}",
          dirInput.getFile(), dirInput.getScopes(), dirInput.getContentTypes());
      }
    }
  }

}

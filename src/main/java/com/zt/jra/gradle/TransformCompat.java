/*
 * Declares the hooks a build integration must supply for one Android plugin generation: classpath
 * and resource paths per variant, transform registration, a callback for the registered transform
 * tasks, dex disabling, and whether transforms are in use.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.talnolio.jrebel.android.util.layout.ClasspathEntry;

import java.nio.file.Path;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.Task;

/**
 * Abstraction over the ways JRebel hooks into the Android build for different plugin versions.
 */
public interface TransformCompat {
	public List<ClasspathEntry> getClasspath(Project project, ApplicationVariant variant);

	public List<Path> getReloadableResourcePath(Project project, ApplicationVariant variant);

	public void registerTransform(Project project, AppExtension ext);

	/**
	 * Implementations call the callback with each found task and its variant, or never call it if
	 * they register no transform.
	 */
	public void addTransformRegisteredCallback(Project project, AppExtension ext, TransformTaskRegisteredCallback callback);

	public void disableDex(Project project, ApplicationVariant variant);

	public boolean transformsEnabled();

	/**
	 * Receives a transform task together with the application variant it belongs to.
	 */
	public interface TransformTaskRegisteredCallback {
		public void onTaskRegistered(Task task, ApplicationVariant variant);
	}
}

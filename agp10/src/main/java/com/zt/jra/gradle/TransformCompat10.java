/*
 * Provides the build hooks for builds that do not use the transform pipeline, so
 * `transformsEnabled()` returns false and both transform-registration methods do nothing.
 * `disableDex` turns off the variant's dex task and the multidex helper tasks. It also adds a task
 * that creates the dex output folder and the main dex list file, so those outputs exist even
 * though dex never runs. The reloadable classpath is the javac output directory, followed by the
 * variant's apk libraries marked non-reloadable.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.tasks.multidex.CreateMainDexList;
import com.android.build.gradle.internal.tasks.multidex.CreateManifestKeepList;
import com.android.build.gradle.internal.tasks.multidex.JarMergingTask;
import com.android.build.gradle.internal.variant.ApplicationVariantData;
import com.android.build.gradle.internal.variant.BaseVariantData;
import com.android.builder.model.SourceProvider;
import com.talnolio.jrebel.android.util.layout.ClasspathEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class TransformCompat10 implements TransformCompat {
	/**
	 * Does nothing, because this implementation reports `transformsEnabled()` as false.
	 */
	@Override
	public void registerTransform(Project project, AppExtension ext) {
	}

	/**
	 * Never invokes the callback, because no transform task is registered here.
	 */
	@Override
	public void addTransformRegisteredCallback(Project project, AppExtension extension, TransformTaskRegisteredCallback callback) {
	}

	@Override
	public void disableDex(Project project, ApplicationVariant variant) {
		BaseVariantData<?> variantData = Variants.data(variant);

		// Create a touch dex dir task
		Task taskTouch = project.getTasks().create(
			"jrebelTouchDexDir" + capitalize(variant.getName()));
		// Runs when the touch task executes, not at configuration time, and creates the outputs
		// the disabled dex task would otherwise have produced on disk.
		taskTouch.doFirst(new Action<Task>() {
			@Override
			public void execute(Task task) {
				variant.getDex().getOutputFolder().mkdirs();
				if (variant.getDex().getMainDexListFile() != null) {
					variant.getDex().getMainDexListFile().getParentFile().mkdirs();
					try {
						variant.getDex().getMainDexListFile().createNewFile();
					} catch (IOException e) {
						// `Action.execute` cannot throw checked exceptions, so a failure to create
						// the file is rethrown unchecked and fails the build.
						throw new RuntimeException(e);
					}
				}
			}
		});
		// Gradle still runs the dependencies of a disabled task, so this edge keeps the touch task
		// in the graph after the next line disables dex.
		variant.getDex().dependsOn(taskTouch);
		variant.getDex().setEnabled(false);
		// `preDexTask` is read only from application variant data and may be null, so it is
		// disabled only when present.
		if (variantData instanceof ApplicationVariantData) {
			Task preDex = ((ApplicationVariantData) variantData).preDexTask;
			if (preDex != null) {
				preDex.setEnabled(false);
			}
			// Disable task to shrink multidex components
			String shrinkTaskName = "shrink" + capitalize(variant.getName()) + "MultiDexComponents";
			// The instanceof checks match such tasks in every variant of the project, while the
			// shrink task is matched only by this variant's name.
			for (Task task : project.getTasks()) {
				if (task instanceof CreateMainDexList
					|| task instanceof CreateManifestKeepList
					|| task instanceof JarMergingTask
					|| shrinkTaskName.equals(task.getName())) {
					task.setEnabled(false);
				}
			}
		}
	}

    @Override
	public boolean transformsEnabled() {
		return false;
	}

	@Override
	public List<ClasspathEntry> getClasspath(Project project, ApplicationVariant variant) {
		// The javac output goes first as reloadable, and the apk libraries follow in their
		// returned order as non-reloadable.
		List<ClasspathEntry> entries = new ArrayList<>();
		entries.add(ClasspathEntry.create(
			variant.getJavaCompile().getDestinationDir().toPath(),
			ClasspathEntry.Type.RELOADABLE));
		variant.getApkLibraries().stream()
			.map(File::toPath)
			.map(p -> ClasspathEntry.create(p, ClasspathEntry.Type.NONRELOADABLE))
			.forEach(entries::add);
		return entries;
	}

	@Override
	public List<Path> getReloadableResourcePath(Project project, ApplicationVariant variant) {
		List<Path> ret = new ArrayList<>();
		for (SourceProvider sourceProvider : variant.getSourceSets()) {
			for (File file : sourceProvider.getResourcesDirectories()) {
				ret.add(file.toPath());
			}
		}
		// Reverses the collected list, so the last source set's directories come first.
		Collections.reverse(ret);
		return ret;
	}

	/**
	 * Upper-cases only the first character, for example "debug" becomes "Debug", and an empty name
	 * returns "" instead of failing on `charAt(0)`.
	 */
	private static String capitalize(String s) {
		if (s.isEmpty())
			return "";
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}

/*
 * Hooks into the Android transform pipeline by registering `JRebelTransform15` and reading private
 * state of the plugin through reflection. Reflective handles to the transform list, the task input
 * streams and the task-name helper are resolved once in the static initializer. Classpath and
 * resource paths come from finding the transform task for a content type and reading that task's
 * input streams as non-incremental inputs. Each input is then marked reloadable or not by its
 * scopes. `disableDex` uses the same task lookup to disable every plugin transform whose class
 * name contains "Dex".
 */
package com.zt.jra.gradle;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.pipeline.StreamBasedTask;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.android.build.gradle.internal.pipeline.TransformStream;
import com.android.build.gradle.internal.pipeline.TransformTask;
import com.android.build.gradle.internal.transforms.MergeJavaResourcesTransform;
import com.android.build.gradle.internal.variant.BaseVariantData;
import com.talnolio.jrebel.android.util.layout.ClasspathEntry;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.jetbrains.annotations.NotNull;

public class TransformCompat15 implements TransformCompat {
	static final Logger log = LoggerFactory.getLogger(TransformCompat15.class);

	private static final Field TRANSFORMS;
	private static final Field CONSUMED_INPUTSTREAMS;
	private static final Field REFERENCED_INPUTSTREAMS;
	private static final Method GET_TASKNAME_PREFIX;
	private static final Method AS_NONINCREMENTAL_INPUT;

	static {
		// If any field or method is missing, the initializer throws and the class fails to load,
		// so no method here can run against a plugin lacking them.
		try {
			TRANSFORMS = TransformManager.class.getDeclaredField("transforms");
			TRANSFORMS.setAccessible(true);
			CONSUMED_INPUTSTREAMS = StreamBasedTask.class.getDeclaredField("consumedInputStreams");
			CONSUMED_INPUTSTREAMS.setAccessible(true);
			REFERENCED_INPUTSTREAMS = StreamBasedTask.class.getDeclaredField("referencedInputStreams");
			REFERENCED_INPUTSTREAMS.setAccessible(true);
			GET_TASKNAME_PREFIX = TransformManager.class.getDeclaredMethod("getTaskNamePrefix", Transform.class);
			GET_TASKNAME_PREFIX.setAccessible(true);
			AS_NONINCREMENTAL_INPUT = TransformStream.class.getDeclaredMethod("asNonIncrementalInput");
			AS_NONINCREMENTAL_INPUT.setAccessible(true);
		} catch (NoSuchFieldException | NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<ClasspathEntry> getClasspath(Project project, ApplicationVariant variant) {
		// Class entries are taken from the inputs of the task that runs `JRebelTransform15`.
		return getPathEntries(project, variant, QualifiedContent.DefaultContentType.CLASSES);
	}

	@Override
	public List<Path> getReloadableResourcePath(Project project, ApplicationVariant variant) {
		// Takes resource entries from the inputs of the `MergeJavaResourcesTransform` task and
		// keeps only the paths of the reloadable ones.
		return getPathEntries(project, variant, QualifiedContent.DefaultContentType.RESOURCES).stream()
				.filter(ClasspathEntry::isReloadable)
				.map(ClasspathEntry::getArchivePath)
				.collect(Collectors.toList());
	}

	@NotNull
	private List<ClasspathEntry> getPathEntries(Project project, ApplicationVariant variant, QualifiedContent.ContentType contentType) {
		List<ClasspathEntry> ret = new ArrayList<>();
		// For each stream's input, jar inputs are added before directory inputs, so the result
		// keeps stream order, then jars, then directories.
		for (TransformInput transformInput : getInputs(project, Variants.data(variant), contentType)) {
			collectClasspathEntries(contentType, transformInput.getJarInputs(), ret);
			collectClasspathEntries(contentType, transformInput.getDirectoryInputs(), ret);
		}
		return ret;
	}

	private void collectClasspathEntries(QualifiedContent.ContentType contentType, Collection<? extends QualifiedContent> inputs, List<ClasspathEntry> out) {
		for (QualifiedContent input : inputs) {
			// Inputs that do not carry the requested content type are skipped.
			if (input.getContentTypes().contains(contentType)) {
				// For example, a classes jar scoped only to external libraries stays
				// NONRELOADABLE, while a classes directory with the same scope becomes RELOADABLE.
				ClasspathEntry.Type entryType = toType(input.getScopes());
				// Class directories are always treated as reloadable, whatever their scope.
				if (entryType == ClasspathEntry.Type.NONRELOADABLE
					&& contentType == QualifiedContent.DefaultContentType.CLASSES
					&& Files.isDirectory(input.getFile().toPath())) {
					entryType = ClasspathEntry.Type.RELOADABLE;
				}
				out.add(ClasspathEntry.create(input.getFile().toPath(), entryType));
			}
		}
	}

	private ClasspathEntry.Type toType(Set<? super QualifiedContent.Scope> scopes) {
		// A set holding PROJECT or SUB_PROJECTS is reloadable; any other set, including an empty
		// one, is non-reloadable.
		if (scopes.contains(QualifiedContent.Scope.PROJECT)
			|| scopes.contains(QualifiedContent.Scope.SUB_PROJECTS)) {
				return ClasspathEntry.Type.RELOADABLE;
		}
		return ClasspathEntry.Type.NONRELOADABLE;
	}

	@Override
	public void registerTransform(Project project, AppExtension ext) {
		ext.registerTransform(new JRebelTransform15());
		log.debug("Transform registered for project {}", project.getPath());
	}

	@Override
	public void addTransformRegisteredCallback(Project project, AppExtension extension, TransformTaskRegisteredCallback callback) {
		// Deferred until after evaluation, because the task lookups use `getByName`, which throws
		// for a task that does not exist yet.
		project.afterEvaluate(evaluatedProject -> {
			extension.getApplicationVariants().all(variant -> {
				// Fires twice per variant, first with the classes task and then with the resources
				// task, and throws IllegalStateException if either transform is absent.
				callback.onTaskRegistered(getTransformTask(evaluatedProject, Variants.data(variant), QualifiedContent.DefaultContentType.CLASSES), variant);
				callback.onTaskRegistered(getTransformTask(evaluatedProject, Variants.data(variant), QualifiedContent.DefaultContentType.RESOURCES), variant);
			});
		});
	}

	@Override
	public void disableDex(Project project, ApplicationVariant variant) {
		BaseVariantData<?> data = Variants.data(variant);

		List<Transform> transforms = get(data.getScope().getTransformManager(), TRANSFORMS);
		for (Transform transform : transforms) {
			String className = transform.getClass().getName();
			// Matches by class name alone: the class must be in a package starting with
			// "com.android.build.gradle" and its name must contain "Dex".
			if (className.startsWith("com.android.build.gradle") && className.contains("Dex")) {
				getTransformTask(project, data, transform).setEnabled(false);
			}
		}
	}

    @Override
	public boolean transformsEnabled() {
		return true;
	}

	private static List<TransformInput> getInputs(Project project, BaseVariantData<?> variantData, QualifiedContent.ContentType contentType) {
		List<TransformInput> ret = new ArrayList<>();
		// Consumed streams are read before referenced ones, and each stream is converted to a
		// non-incremental `TransformInput`.
		TransformTask task = getTransformTask(project, variantData, contentType);
		List<TransformStream> streams = new ArrayList<>();
		streams.addAll(get(task, CONSUMED_INPUTSTREAMS));
		streams.addAll(get(task, REFERENCED_INPUTSTREAMS));
		for (TransformStream stream : streams) {
			TransformInput input = invoke(stream, AS_NONINCREMENTAL_INPUT);
			ret.add(input);
		}
		return ret;
	}

	private static TransformTask getTransformTask(Project project, BaseVariantData<?> variantData, QualifiedContent.ContentType contentType) {
		List<Transform> transforms = get(variantData.getScope().getTransformManager(), TRANSFORMS);
		for (Transform transform : transforms) {
			// CLASSES maps to `JRebelTransform15` and RESOURCES to `MergeJavaResourcesTransform`.
			// The first match in the manager's list wins, and any other content type finds nothing
			// and throws.
			if ((contentType == QualifiedContent.DefaultContentType.CLASSES && transform instanceof JRebelTransform15)
				|| (contentType == QualifiedContent.DefaultContentType.RESOURCES && transform instanceof MergeJavaResourcesTransform)) {
				return getTransformTask(project, variantData, transform);
			}
		}
		throw new IllegalStateException("No JRebel transform found for project " + project.getPath() + " / variant " + variantData.getName());
	}

	private static TransformTask getTransformTask(Project project, BaseVariantData<?> variantData, Transform transform) {
		// The receiver is null, which `Method.invoke` accepts only for a static method, so
		// `getTaskNamePrefix` is called as a static method with the transform as its argument.
		String taskNamePrefix = invoke(null, GET_TASKNAME_PREFIX, transform);
		// The variant scope joins the prefix with the variant name to form the full task name.
		String taskName = variantData.getScope().getTaskName(taskNamePrefix);
		return (TransformTask)project.getTasks().getByName(taskName);
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, Field f) {
		try {
			// The cast is unchecked, so a type mismatch shows up as a ClassCastException where the
			// caller uses the value.
			return (T)f.get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T invoke(Object o, Method m, Object... args) {
		try {
			// Any exception thrown by the invoked method arrives wrapped twice, first in
			// InvocationTargetException and then in RuntimeException.
			return (T)m.invoke(o, args);
		} catch (IllegalAccessException|InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}

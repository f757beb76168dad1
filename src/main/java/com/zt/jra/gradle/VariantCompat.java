/*
 * Declares how to reach Android variants, build types, flavors and the merge-assets task, so
 * callers do not depend on one plugin generation's API.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.LibraryVariant;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ProductFlavor;

import java.io.File;
import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;

public interface VariantCompat {
	/**
	 * Implementations run the action for each application variant, deferred until the application
	 * plugin is applied.
	 */
	public void allAppVariants(Project project, Action<ApplicationVariant> action);

	public void allLibVariants(Project project, Action<LibraryVariant> action);

	public Collection<BuildType> buildTypes(AppExtension ext);

	public Collection<ProductFlavor> productFlavors(AppExtension ext);

	public Task getMergeAssets(ApplicationVariant variant);

	public File getMergeAssetsOutput(ApplicationVariant variant);
}

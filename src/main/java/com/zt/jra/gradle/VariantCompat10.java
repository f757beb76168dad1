/*
 * Gives access to Android variants and configuration through the plugin's public API. The variant
 * methods wait for the app or library plugin to be applied, look up the matching extension, and
 * pass every variant to the given action. `productFlavors` returns a separate list, and the
 * merge-assets accessors read the variant's merge task and its output directory.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.LibraryExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.LibraryVariant;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ProductFlavor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class VariantCompat10 implements VariantCompat {
	private static final String ANDROID_APP_PLUGIN = "com.android.application";
	private static final String ANDROID_LIB_PLUGIN = "com.android.library";

	@Override
	public void allAppVariants(final Project project, final Action<ApplicationVariant> action) {
		// `withId` runs the action as soon as the plugin is applied, or at once if it is already
		// applied.
		project.getPlugins().withId(ANDROID_APP_PLUGIN, new Action<Plugin>() {
			@Override
			public void execute(Plugin plugin) {
				// The extension is looked up only inside the callback, after the plugin that
				// creates it has been applied.
				AppExtension ext = project.getExtensions().findByType(AppExtension.class);
				// `all` applies the action to variants already present and to any added later.
				ext.getApplicationVariants().all(new Action<ApplicationVariant>() {
					@Override
					public void execute(ApplicationVariant variant) {
						action.execute(variant);
					}
				});
			}
		});
	}

	@Override
	public void allLibVariants(final Project project, final Action<LibraryVariant> action) {
		project.getPlugins().withId(ANDROID_LIB_PLUGIN, new Action<Plugin>() {
			@Override
			public void execute(Plugin plugin) {
				// Uses the same deferral as `allAppVariants`, but with the library plugin id and
				// the library extension.
				LibraryExtension ext = project.getExtensions().findByType(LibraryExtension.class);
				ext.getLibraryVariants().all(new Action<LibraryVariant>() {
					@Override
					public void execute(LibraryVariant variant) {
						action.execute(variant);
					}
				});
			}
		});
	}

	@Override
	public Collection<BuildType> buildTypes(AppExtension ext) {
		return ext.getBuildTypes();
	}

	@Override
	public Collection<ProductFlavor> productFlavors(AppExtension ext) {
		// Copies the flavors into a new ArrayList, so adding to or removing from the result leaves
		// the extension's container unchanged.
		Collection<ProductFlavor> flavors = new ArrayList<ProductFlavor>();

		flavors.addAll(ext.getProductFlavors());

		return flavors;
	}

	@Override
	public Task getMergeAssets(ApplicationVariant variant) {
		return variant.getMergeAssets();
	}

	@Override
	public File getMergeAssetsOutput(ApplicationVariant variant) {
		// Reads the output directory from the merge-assets task itself, so the value is the one
		// configured on that task when this is called.
		return variant.getMergeAssets().getOutputDir();
	}
}

/*
 * Gives access to Android variants and configuration through the plugin's public API. The variant
 * methods wait for the app or library plugin to be applied, then hand each existing and
 * later-added variant to the caller's action. The build-type, flavor and merge-assets methods read
 * straight from the extension or the variant.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.LibraryExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.LibraryVariant;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ProductFlavor;

import java.io.File;
import java.util.Collection;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class VariantCompat15 implements VariantCompat {
	private static final String ANDROID_APP_PLUGIN = "com.android.application";
	private static final String ANDROID_LIB_PLUGIN = "com.android.library";

	@Override
	public void allAppVariants(final Project project, final Action<ApplicationVariant> action) {
		// `withId` runs the action once the application plugin is applied, or immediately if it
		// already is, and only then is the extension looked up.
		project.getPlugins().withId(ANDROID_APP_PLUGIN, new Action<Plugin>() {
			@Override
			public void execute(Plugin plugin) {
				AppExtension ext = project.getExtensions().findByType(AppExtension.class);
				// `all` covers variants created both before and after this registration.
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
				LibraryExtension ext = project.getExtensions().findByType(LibraryExtension.class);
				// Library variants are delivered the same way, from the library extension once the
				// library plugin is applied.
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
		// Returns the extension's flavor container itself, not a copy.
		return ext.getProductFlavors();
	}

	@Override
	public Task getMergeAssets(ApplicationVariant variant) {
		return variant.getMergeAssets();
	}

	@Override
	public File getMergeAssetsOutput(ApplicationVariant variant) {
		// The directory is read from the variant's merge-assets task at the time of the call.
		return variant.getMergeAssets().getOutputDir();
	}
}

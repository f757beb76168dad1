package com.zt.jra.gradle;

import com.android.build.gradle.api.BaseVariant;
import com.android.build.gradle.internal.variant.BaseVariantData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers for working with Android build variants.
 */
public class Variants {
	/**
	 * Returns the internal variant data behind the given variant, looked up by reflection.
	 */
	public static BaseVariantData<?> data(BaseVariant variant) {
		try {
			// getDeclaredMethod searches only the runtime class itself. If getVariantData is only
			// inherited, this throws IllegalStateException.
			Method m = variant.getClass().getDeclaredMethod("getVariantData");
			m.setAccessible(true);
			return (BaseVariantData<?>)m.invoke(variant);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds a task name from the prefix, the capitalized variant name and the suffix.
	 */
	public static String taskName(String prefix, BaseVariant variant, String suffix) {
		// With prefix "merge", variant "release" and suffix "Assets", the result is
		// "mergeReleaseAssets".
		return prefix + capitalize(variant.getName()) + suffix;
	}

	/**
	 * Only the first character changes. An empty name stays empty.
	 */
	private static String capitalize(String s) {
		if (s.isEmpty())
			return "";
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}

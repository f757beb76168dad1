/*
 * Converts query or header text into a parameter value: isSupported checks a type ahead of time,
 * and valueOf converts with the wrapper's valueOf, returning a boxed value also for primitive
 * types.
 */
package com.zt.jrebel.android.http.retrofit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns query and header values into method arguments: strings, and the primitive types and their
 * wrappers apart from char.
 */
public class ParserUtil {

	/**
	 * char and Character are not in the set, so isSupported rejects them and valueOf throws for
	 * them.
	 */
	private static final Set<Class<?>> SUPPORTED = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
			String.class,
			boolean.class, Boolean.class,
			byte.class, Byte.class,
			short.class, Short.class,
			int.class, Integer.class,
			long.class, Long.class,
			float.class, Float.class,
			double.class, Double.class));

	public static boolean isSupported(Class<?> type) {
		return SUPPORTED.contains(type);
	}

	/**
	 * @param value the value as sent, or null when it was not sent; null gives null
	 * @throws NumberFormatException when the value is not a number of the type
	 */
	public static Object valueOf(String value, Class<?> type) {
		if (value == null || type == String.class) {
			return value;
		}
		if (type == boolean.class || type == Boolean.class) {
			// Never throws: only "true" in any case gives true, so "1" or "yes" give false.
			return Boolean.valueOf(value);
		}
		if (type == byte.class || type == Byte.class) {
			// The range is checked: "200" is out of byte range and throws NumberFormatException.
			return Byte.valueOf(value);
		}
		if (type == short.class || type == Short.class) {
			return Short.valueOf(value);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		if (type == float.class || type == Float.class) {
			// Accepts forms such as "1e3" or "NaN".
			return Float.valueOf(value);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(value);
		}
		throw new IllegalArgumentException("Unsupported parameter type " + type.getName());
	}
}

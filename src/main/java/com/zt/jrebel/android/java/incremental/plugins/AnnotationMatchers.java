/*
 * Builds AnnotationMatcher predicates from name prefixes, exact names and combinations of other
 * matchers.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AnnotationMatchers {

  /**
   * Every annotation whose name starts with the prefix, e.g. all of one package.
   */
  public static AnnotationMatcher prefix(final String prefix) {
    return new AnnotationMatcher() {
      @Override
      public boolean matches(String annotationName) {
        // A plain string test: prefix "a.b" also accepts "a.bc.X", so include the trailing dot to
        // mean one package.
        return annotationName.startsWith(prefix);
      }
    };
  }

  /**
   * Exactly the annotations named.
   */
  public static AnnotationMatcher specific(String... annotationNames) {
    // The names are copied into a set when the matcher is built, so later changes to the array are
    // not seen.
    final Set<String> names = new HashSet<>(Arrays.asList(annotationNames));
    return new AnnotationMatcher() {
      @Override
      public boolean matches(String annotationName) {
        return names.contains(annotationName);
      }
    };
  }

  /**
   * The annotations any of the matchers accepts.
   */
  public static AnnotationMatcher union(final AnnotationMatcher... matchers) {
    return new AnnotationMatcher() {
      @Override
      public boolean matches(String annotationName) {
        // Stops at the first matcher that accepts; with no matchers nothing is accepted.
        for (AnnotationMatcher matcher : matchers) {
          if (matcher.matches(annotationName)) {
            return true;
          }
        }
        return false;
      }
    };
  }
}

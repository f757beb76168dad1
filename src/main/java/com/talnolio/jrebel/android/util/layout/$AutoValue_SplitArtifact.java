/*
 * Passes name, path and filters unchanged up to $$AutoValue_SplitArtifact; AutoValue_SplitArtifact
 * in turn extends this class.
 */
package com.talnolio.jrebel.android.util.layout;

import java.nio.file.Path;
import java.util.List;

/**
 * Middle layer between the value class and its Gson adapter class; it adds no members of its own.
 */
abstract class $AutoValue_SplitArtifact extends $$AutoValue_SplitArtifact {
  $AutoValue_SplitArtifact(
      final String name,
      final Path path,
      final List<SplitFilter> filters) {
    super(
    name,
    path,
    filters);
  }
}

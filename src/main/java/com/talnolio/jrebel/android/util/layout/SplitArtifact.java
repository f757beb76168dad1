/*
 * Value type for one variant output with its name, file path and split filters. It is built
 * through Builder and moved to and from JSON by the adapter typeAdapter returns.
 */
package com.talnolio.jrebel.android.util.layout;

import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;

import java.nio.file.Path;
import java.util.List;

/**
 * One output of a variant (an APK or a processed resource package) with the split filters it was
 * built for; a variant without splits has one artifact with no filters.
 */
public abstract class SplitArtifact {

  public abstract String getName();

  public abstract Path getPath();

  public abstract List<SplitFilter> getFilters();

  /**
   * Returns a Builder for this artifact; build on it yields a new SplitArtifact, and this one is
   * not changed by it.
   */
  public abstract Builder toBuilder();

  public static TypeAdapter<SplitArtifact> typeAdapter(Gson gson) {
    // A new adapter per call; its filters are read and written through the SplitFilter adapter of
    // the same Gson.
    return new AutoValue_SplitArtifact.GsonTypeAdapter(gson);
  }

  public static Builder builder() {
    // The Builder implementation is the one in $$AutoValue_SplitArtifact.
    return new $$AutoValue_SplitArtifact.Builder();
  }

  public abstract static class Builder {
    public abstract Builder setName(String name);
    public abstract Builder setPath(Path path);
    public abstract Builder setFilters(List<SplitFilter> filters);
    public abstract SplitArtifact build();
  }

}

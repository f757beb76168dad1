/*
 * Immutable description of a split artifact by name, path and list of SplitFilter. All three are
 * required, and the constructor rejects a null with NullPointerException. toBuilder copies the
 * current values into a Builder whose setters replace them and whose build() checks for unset
 * properties before creating an AutoValue_SplitArtifact, so a variant of an existing artifact can
 * be made by changing one property.
 */
package com.talnolio.jrebel.android.util.layout;

import java.nio.file.Path;
import java.util.List;

abstract class $$AutoValue_SplitArtifact extends SplitArtifact {

  private final String name;
  private final Path path;
  private final List<SplitFilter> filters;

  $$AutoValue_SplitArtifact(
      String name,
      Path path,
      List<SplitFilter> filters) {
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (path == null) {
      throw new NullPointerException("Null path");
    }
    this.path = path;
    if (filters == null) {
      throw new NullPointerException("Null filters");
    }
    // The filters list is kept as passed in, so later changes to that list show up through
    // getFilters, equals and hashCode.
    this.filters = filters;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Path getPath() {
    return path;
  }

  @Override
  public List<SplitFilter> getFilters() {
    return filters;
  }

  @Override
  public String toString() {
    return "SplitArtifact{"
        + "name=" + name + ", "
        + "path=" + path + ", "
        + "filters=" + filters
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SplitArtifact) {
      SplitArtifact that = (SplitArtifact) o;
      // Lists compare element by element in order, so the same filters in a different order make
      // two artifacts unequal.
      return (this.name.equals(that.getName()))
           && (this.path.equals(that.getPath()))
           && (this.filters.equals(that.getFilters()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    return h$;
  }

  @Override
  public SplitArtifact.Builder toBuilder() {
    return new $$AutoValue_SplitArtifact.Builder(this);
  }

  static final class Builder extends SplitArtifact.Builder {
    private String name;
    private Path path;
    private List<SplitFilter> filters;
    Builder() {
    }
    private Builder(SplitArtifact source) {
      this.name = source.getName();
      this.path = source.getPath();
      this.filters = source.getFilters();
    }
    @Override
    public SplitArtifact.Builder setName(String name) {
      this.name = name;
      return this;
    }
    @Override
    public SplitArtifact.Builder setPath(Path path) {
      this.path = path;
      return this;
    }
    @Override
    public SplitArtifact.Builder setFilters(List<SplitFilter> filters) {
      this.filters = filters;
      return this;
    }
    @Override
    public SplitArtifact build() {
      // Names every unset property; a builder with only a name set fails with "Missing required
      // properties: path filters".
      String missing = "";
      if (name == null) {
        missing += " name";
      }
      if (path == null) {
        missing += " path";
      }
      if (filters == null) {
        missing += " filters";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SplitArtifact(
          this.name,
          this.path,
          this.filters);
    }
  }

}

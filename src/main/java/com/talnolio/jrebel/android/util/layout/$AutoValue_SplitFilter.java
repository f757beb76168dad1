/*
 * Stores the filter type and identifier of a SplitFilter and refuses null for either. Equality,
 * hashing and the text form are defined from these two strings alone; AutoValue_SplitFilter
 * extends this class.
 */
package com.talnolio.jrebel.android.util.layout;

abstract class $AutoValue_SplitFilter extends SplitFilter {

  private final String filterType;
  private final String identifier;

  $AutoValue_SplitFilter(
      String filterType,
      String identifier) {
    // The null checks let equals and hashCode use both fields without guards; for example
    // SplitFilter.create("ABI", null) throws NullPointerException with "Null identifier".
    if (filterType == null) {
      throw new NullPointerException("Null filterType");
    }
    this.filterType = filterType;
    if (identifier == null) {
      throw new NullPointerException("Null identifier");
    }
    this.identifier = identifier;
  }

  @Override
  public String getFilterType() {
    return filterType;
  }

  @Override
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public String toString() {
    return "SplitFilter{"
        + "filterType=" + filterType + ", "
        + "identifier=" + identifier
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any SplitFilter with equal strings matches, and the match is case-sensitive, so
    // ("ABI","x86") differs from ("abi","x86").
    if (o instanceof SplitFilter) {
      SplitFilter that = (SplitFilter) o;
      return (this.filterType.equals(that.getFilterType()))
           && (this.identifier.equals(that.getIdentifier()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same mixing as the other value classes: multiply by 1000003, then XOR in each field hash in
    // declaration order.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= filterType.hashCode();
    h$ *= 1000003;
    h$ ^= identifier.hashCode();
    return h$;
  }

}

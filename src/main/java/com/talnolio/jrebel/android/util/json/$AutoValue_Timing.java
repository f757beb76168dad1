/*
 * Immutable timing record with an optional project and name, a required type, start and finish
 * values, and a report flag. Instances are assembled in the nested Builder, whose build() checks
 * the required properties and hands them to AutoValue_Timing. The equals and hashCode methods
 * cover every property and read the other object's values through the Timing accessors.
 */
package com.talnolio.jrebel.android.util.json;

import org.jetbrains.annotations.Nullable;

abstract class $AutoValue_Timing extends Timing {

  private final String project;
  private final String name;
  private final String type;
  private final long start;
  private final long finish;
  private final boolean report;

  $AutoValue_Timing(
      @Nullable String project,
      @Nullable String name,
      String type,
      long start,
      long finish,
      boolean report) {
    this.project = project;
    this.name = name;
    // type is the one reference property not marked @Nullable, so a null is rejected here, while
    // project and name may stay null.
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.start = start;
    this.finish = finish;
    this.report = report;
  }

  @Nullable
  @Override
  public String project() {
    return project;
  }

  @Nullable
  @Override
  public String name() {
    return name;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public long start() {
    return start;
  }

  @Override
  public long finish() {
    return finish;
  }

  @Override
  public boolean report() {
    return report;
  }

  @Override
  public String toString() {
    return "Timing{"
        + "project=" + project + ", "
        + "name=" + name + ", "
        + "type=" + type + ", "
        + "start=" + start + ", "
        + "finish=" + finish + ", "
        + "report=" + report
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Timing, not only this class, and reads its values through accessors, so another
    // Timing with the same values is equal.
    if (o instanceof Timing) {
      Timing that = (Timing) o;
      return ((this.project == null) ? (that.project() == null) : this.project.equals(that.project()))
          && ((this.name == null) ? (that.name() == null) : this.name.equals(that.name()))
          && (this.type.equals(that.type()))
          && (this.start == that.start())
          && (this.finish == that.finish())
          && (this.report == that.report());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each property in turn, using 0 for a null string. A long
    // folds its high half into its low half: start 2^32+5 gives 1 ^ (2^32+5) = 2^32+4, which
    // narrows to 4. The report flag maps to 1231 or 1237.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (project == null) ? 0 : project.hashCode();
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (start >>> 32) ^ start;
    h$ *= 1000003;
    h$ ^= (finish >>> 32) ^ finish;
    h$ *= 1000003;
    h$ ^= report ? 1231 : 1237;
    return h$;
  }

  /**
   * Holds start, finish and report boxed so that an unset value stays null and can be told apart
   * from 0 or false in build().
   */
  static final class Builder extends Timing.Builder {
    private String project;
    private String name;
    private String type;
    private Long start;
    private Long finish;
    private Boolean report;
    Builder() {
    }
    private Builder(Timing source) {
      this.project = source.project();
      this.name = source.name();
      this.type = source.type();
      this.start = source.start();
      this.finish = source.finish();
      this.report = source.report();
    }
    @Override
    public Timing.Builder project(@Nullable String project) {
      this.project = project;
      return this;
    }
    @Override
    public Timing.Builder name(@Nullable String name) {
      this.name = name;
      return this;
    }
    @Override
    public Timing.Builder type(String type) {
      this.type = type;
      return this;
    }
    @Override
    public Timing.Builder start(long start) {
      this.start = start;
      return this;
    }
    @Override
    public Timing.Builder finish(long finish) {
      this.finish = finish;
      return this;
    }
    @Override
    public Timing.Builder report(boolean report) {
      this.report = report;
      return this;
    }
    @Override
    public Timing build() {
      // Gathers every unset required property into one message; with start and report unset it
      // throws "Missing required properties: start report". Project and name are not checked
      // because they are optional.
      String missing = "";
      if (type == null) {
        missing += " type";
      }
      if (start == null) {
        missing += " start";
      }
      if (finish == null) {
        missing += " finish";
      }
      if (report == null) {
        missing += " report";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Timing(
          this.project,
          this.name,
          this.type,
          this.start,
          this.finish,
          this.report);
    }
  }

}

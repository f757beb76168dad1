/*
 * Immutable timing value, built by Builder when recording and moved to and from JSON by the
 * adapter typeAdapter returns. The concrete class is AutoValue_Timing, and its adapter handles
 * exactly the six properties below. Only project and name are marked nullable.
 */
package com.talnolio.jrebel.android.util.json;

import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;

import org.jetbrains.annotations.Nullable;

/**
 * How long one part of a Gradle build took: the configuration phase, a task, or the whole build.
 * start and finish are milliseconds since the epoch; report tells the service to show it.
 */
public abstract class Timing {

  /**
   * Path of the Gradle project the task belongs to; null for whole-build timings.
   */
  @Nullable
  public abstract String project();

  /**
   * Name of the task; null for whole-build timings.
   */
  @Nullable
  public abstract String name();

  public abstract String type();

  public abstract long start();

  public abstract long finish();

  public abstract boolean report();

  /**
   * Returns a new adapter on every call; JsonLayoutFactory's factory passes it to Gson whenever a
   * Timing type is requested.
   */
  public static TypeAdapter<Timing> typeAdapter(Gson gson) {
    return new AutoValue_Timing.GsonTypeAdapter(gson);
  }

  public static Builder builder() {
    return new $AutoValue_Timing.Builder();
  }

  /**
   * Each setter returns the builder for chaining; build turns the collected values into a Timing.
   */
  public abstract static class Builder {
    public abstract Builder project(@Nullable String project);
    public abstract Builder name(@Nullable String name);
    public abstract Builder type(String type);
    public abstract Builder start(long start);
    public abstract Builder finish(long finish);
    public abstract Builder report(boolean report);
    public abstract Timing build();
  }

}

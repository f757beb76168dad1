/*
 * Pair of filter type and identifier with value equality, created through create and moved to and
 * from JSON through typeAdapter.
 */
package com.talnolio.jrebel.android.util.layout;

import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;

/**
 * One filter of an APK split, as the Android plugin names it: the filter type (for example
 * "DENSITY" or "ABI") and its value (for example "hdpi" or "x86").
 */
public abstract class SplitFilter {

  public abstract String getFilterType();

  public abstract String getIdentifier();

  /**
   * Both arguments are required; a null one makes the constructor throw NullPointerException.
   */
  public static SplitFilter create(String filterType, String identifier) {
    return new AutoValue_SplitFilter(filterType, identifier);
  }

  public static TypeAdapter<SplitFilter> typeAdapter(Gson gson) {
    return new AutoValue_SplitFilter.GsonTypeAdapter(gson);
  }

}

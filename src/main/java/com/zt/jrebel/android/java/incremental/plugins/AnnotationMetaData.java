/*
 * Stores, per class, the set of descriptions of its plugin-relevant annotated elements, and
 * converts that per-class map to and from its saved group form. Callers add element views during a
 * build, then use metaDataChanged to compare with the set loaded from the previous build.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.jrebel.android.java.incremental.info.AnnotatedElementInfo;
import com.zt.jrebel.java.incremental.plugins.AnnotationMetaDataGroupData;
import com.zt.jrebel.java.incremental.plugins.AnnotationMetaDataGroupsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The annotated elements of one class that a plugin cares about, each kept as its description
 * (the info's toString: declaration and annotations). Comparing the sets of two builds tells
 * whether what the processor sees of the class changed.
 */
public class AnnotationMetaData {

  private final Set<String> elements;

  public AnnotationMetaData() {
    this.elements = new HashSet<>();
  }

  private AnnotationMetaData(List<String> elements) {
    this.elements = new HashSet<>(elements);
  }

  /**
   * Adding the same element twice keeps one.
   */
  public void add(AnnotatedElementInfo info) {
    elements.add(info.toString());
  }

  public boolean metaDataChanged(AnnotationMetaData other) {
    // Set equality, so the order elements were added in does not matter, but any differing
    // description, such as a changed annotation value, does.
    return !elements.equals(other.elements);
  }

  /**
   * A mutable map from class name to metadata; empty when there is no data.
   */
  public static Map<String, AnnotationMetaData> metaDataFromWire(AnnotationMetaDataGroupsData data) {
    Map<String, AnnotationMetaData> metadata = new HashMap<>();
    if (data != null) {
      for (AnnotationMetaDataGroupData group : data.groups) {
        // A class listed in two groups keeps the later one; duplicate descriptions within a group
        // collapse into one.
        metadata.put(group.className, new AnnotationMetaData(group.elements));
      }
    }
    return metadata;
  }

  public static AnnotationMetaDataGroupsData metaDataToWire(Map<String, AnnotationMetaData> metadata) {
    List<AnnotationMetaDataGroupData> groups = new ArrayList<>(metadata.size());
    for (Map.Entry<String, AnnotationMetaData> entry : metadata.entrySet()) {
      // Each set is copied into a list whose order is not fixed, so the saved form can differ
      // between runs for equal data.
      groups.add(new AnnotationMetaDataGroupData(entry.getKey(), new ArrayList<>(entry.getValue().elements)));
    }
    return new AnnotationMetaDataGroupsData(groups);
  }
}

/*
 * Tracks which classes a plugin marks across builds, with per-round marked and unmarked sets laid
 * over a committed set loaded from the saved form. The getters answer both for this round alone
 * and for the state after committing.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.jrebel.java.incremental.plugins.MarkedClassData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The classes a plugin has marked (those its processor works on), as a transaction: the committed
 * set of earlier builds plus this round's marks and unmarks. commit folds the round into the
 * committed set, rollBack forgets it. Only the committed set is written by toWire.
 */
public class MarkedClassManager {

  private final Set<String> committed;
  /**
   * marked and unmarked never share a class, because addClass and removeMarkedClass each take it
   * out of the other set.
   */
  private final Set<String> marked = new HashSet<>();
  private final Set<String> unmarked = new HashSet<>();

  public MarkedClassManager() {
    committed = new HashSet<>();
  }

  public MarkedClassManager(MarkedClassData data) {
    // Null data, e.g. no saved state, starts with nothing committed.
    committed = data == null ? new HashSet<String>() : new HashSet<>(data.markedClasses);
  }

  /**
   * Marks the class in this round, also when it was marked before: its processor output is due
   * for regeneration.
   */
  public void addClass(String className) {
    unmarked.remove(className);
    marked.add(className);
  }

  /**
   * Drops the class's mark. A class marked in an earlier build is recorded as unmarked in this
   * round; for a class never marked this does nothing.
   */
  public void removeMarkedClass(String className) {
    marked.remove(className);
    // Example: with committed {A, B}, calling addClass(C) and removeMarkedClass(A) leaves marked
    // {C} and unmarked {A}, so the globally marked classes are {B, C}.
    if (committed.contains(className)) {
      unmarked.add(className);
    }
  }

  public void setMarked(String className, boolean mark) {
    if (mark) {
      addClass(className);
    } else {
      removeMarkedClass(className);
    }
  }

  /**
   * True when this round marked or unmarked any class.
   */
  public boolean isActivated() {
    return !marked.isEmpty() || !unmarked.isEmpty();
  }

  public boolean isActivated(String className) {
    return marked.contains(className) || unmarked.contains(className);
  }

  /**
   * Whether the class is marked once this round is committed.
   */
  public boolean isGloballyMarked(String className) {
    // A committed class counts unless it was unmarked this round; a class marked this round counts
    // in any case.
    return marked.contains(className) || (committed.contains(className) && !unmarked.contains(className));
  }

  /**
   * The classes marked once this round is committed.
   */
  public Set<String> getGloballyMarkedClasses() {
    Set<String> classes = new HashSet<>(committed);
    classes.removeAll(unmarked);
    classes.addAll(marked);
    return classes;
  }

  /**
   * The classes marked in this round.
   */
  public Set<String> getMarkedClasses() {
    // The live set: changes made through it change this round and what commit stores.
    return marked;
  }

  /**
   * The classes that lost their mark in this round.
   */
  public Set<String> getUnmarkedClasses() {
    // Also the live set.
    return unmarked;
  }

  /**
   * The classes marked or unmarked in this round.
   */
  public Set<String> getActivatedClasses() {
    Set<String> classes = new HashSet<>(marked);
    classes.addAll(unmarked);
    return classes;
  }

  /**
   * Forgets every mark, committed ones included.
   */
  public void clear() {
    committed.clear();
    marked.clear();
    unmarked.clear();
  }

  public void commit() {
    // Continuing the example, commit leaves {B, C} committed and both round sets empty.
    committed.removeAll(unmarked);
    committed.addAll(marked);
    marked.clear();
    unmarked.clear();
  }

  public void rollBack() {
    marked.clear();
    unmarked.clear();
  }

  public MarkedClassData toWire() {
    // Call commit first for this round's marks to be saved.
    return new MarkedClassData(new ArrayList<>(committed));
  }
}

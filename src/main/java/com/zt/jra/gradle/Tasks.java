/*
 * Two static helpers: a breadth-first walk of a task's dependencies, and a copy of a task's action
 * list with its main action replaced, as TaskManager does for processResources.
 */
package com.zt.jra.gradle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Task;

/**
 * Helpers for Gradle tasks.
 */
public class Tasks {

  /**
   * The tasks the given task depends on, directly or through other tasks, as known when called.
   */
  public static Set<? extends Task> allDeps(Task task) {
    Set<Task> deps = new LinkedHashSet<>();
    Deque<Task> toVisit = new ArrayDeque<>();
    toVisit.add(task);
    while (!toVisit.isEmpty()) {
      Task current = toVisit.poll();
      for (Task dep : current.getTaskDependencies().getDependencies(current)) {
        // Only newly found tasks are queued, which ends the walk on shared dependencies and on
        // cycles. LinkedHashSet keeps discovery order, nearest first. The start task is in the
        // result only if a cycle leads back to it.
        if (deps.add(dep)) {
          toVisit.add(dep);
        }
      }
    }
    return deps;
  }

  /**
   * A copy of the task's actions in which the main action, the one Gradle made from the task's annotated
   * method (an IncrementalTaskAction, whose package differs by Gradle version), is replaced by newMain. The
   * doFirst and doLast actions keep their places.
   */
  public static List<Action<? super Task>> swapMainAction(List<Action<? super Task>> actions, Action<? super Task> newMain) {
    // Works on a copy so the given list is unchanged, and replaces only the first matching action.
    List<Action<? super Task>> result = new ArrayList<>(actions);
    for (int i = 0; i < result.size(); i++) {
      if (result.get(i).getClass().getName().endsWith("IncrementalTaskAction")) {
        result.set(i, newMain);
        return result;
      }
    }
    // A task without such an action fails here instead of keeping its old main action.
    throw new IllegalStateException("No main task action found in " + actions);
  }
}

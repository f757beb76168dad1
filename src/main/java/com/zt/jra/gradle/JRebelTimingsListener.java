/*
 * Collects build timing records for the root project: task durations from Gradle's task execution
 * callbacks, plus two phase records measured from the build's start clock. beforeExecute starts a
 * clock per task path and afterExecute removes it and appends a Timing, so tasks with equal names
 * in different projects are kept apart. onConfigDone and tasksFinished are called from outside to
 * record Configuration and Total, both starting at the build start time. Every record goes into
 * one list, which getTimings hands out as is.
 */
package com.zt.jra.gradle;

import com.talnolio.jrebel.android.util.json.Timing;
import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.BuildListener;
import org.gradle.BuildResult;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionListener;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.tasks.TaskState;
import org.gradle.initialization.BuildRequestMetaData;
import org.gradle.invocation.DefaultGradle;
import org.gradle.util.Clock;

public class JRebelTimingsListener implements TaskExecutionListener, BuildListener {

  static final Logger log = LoggerFactory.getLogger(JRebelTimingsListener.class);

  /**
   * Compared with simple class names after the _Decorated suffix is removed; only these task types
   * get report set to true.
   */
  private static final Set<String> TRACKED_CLASS_NAMES = new HashSet<>(Arrays.asList(
    "ProcessAndroidResources",
    "MergeResources",
    "AndroidJavaCompile",
    "JavaCompile",
    "KaptTask",
    "KotlinCompile"
  ));

  private final Project project;

  private final Clock buildClock;

  private final Gson gson = new Gson();

  /**
   * Keyed by task path; an entry lives from beforeExecute until the matching afterExecute removes
   * it.
   */
  private final Map<String, Clock> taskClocks = new HashMap<>();

  private final List<Timing> timings = new ArrayList<>();

  public JRebelTimingsListener(Project project) {
    this.project = project.getRootProject();
    // The cast to DefaultGradle reaches internal services; the clock read here gives the start
    // time of the Configuration and Total records.
    BuildRequestMetaData metaData = ((DefaultGradle) project.getGradle()).getServices().get(BuildRequestMetaData.class);
    this.buildClock = metaData.getBuildTimeClock();
  }

  /**
   * BuildListener requires these lifecycle callbacks; none of them records anything.
   */
  @Override
  public void buildStarted(Gradle gradle) {

  }

  @Override
  public void settingsEvaluated(Settings settings) {

  }

  @Override
  public void projectsLoaded(Gradle gradle) {

  }

  @Override
  public void projectsEvaluated(Gradle gradle) {

  }

  @Override
  public void buildFinished(BuildResult buildResult) {

  }

  /**
   * Total spans from the build clock's start to this call, which JRebelTask makes first in its
   * action.
   */
  public void tasksFinished() {
    addTiming("Total", buildClock, null, null, true);
  }

  /**
   * Returns the live list, so records added later appear in it.
   */
  public List<Timing> getTimings() {
    return timings;
  }

  @Override
  public void beforeExecute(Task task) {
    taskClocks.put(task.getPath(), new Clock(System.currentTimeMillis()));
  }

  @Override
  public void afterExecute(Task task, TaskState taskState) {
    String className = task.getClass().getSimpleName();
    // strip the suffix of Gradle's generated decorated task classes
    if (className.endsWith("_Decorated")) {
      // Example: JavaCompile_Decorated has 21 characters; cutting the last 10 leaves JavaCompile,
      // which is tracked.
      className = className.substring(0, className.length() - "_Decorated".length());
    }
    Clock clock = taskClocks.remove(task.getPath());
    // A null clock means beforeExecute never saw this path, for example when the listener was
    // added while the task was already running; such tasks are only logged.
    if (clock != null) {
      addTiming(className, clock, task.getProject().getPath(), task.getName(), TRACKED_CLASS_NAMES.contains(className));
    } else {
      log.debug("Unknown task {} finished", task.getPath());
    }
  }

  /**
   * Called from afterEvaluate in JRebelAndroidPlugin, so Configuration runs from build start until
   * the module finished evaluating.
   */
  public void onConfigDone() {
    addTiming("Configuration", buildClock, null, null, true);
  }

  private Timing addTiming(String type, Clock clock, String project, String name, boolean report) {
    long startTime = clock.getStartTime();
    // finish is start plus elapsed time, which equals the current time; with start 1000 and now
    // 4500 the record holds start 1000 and finish 4500.
    Timing timing = Timing.builder()
      .type(type)
      .start(startTime)
      .finish(startTime + (System.currentTimeMillis() - clock.getStartTime()))
      .report(report)
      .project(project)
      .name(name)
      .build();
    timings.add(timing);
    return timing;
  }
}

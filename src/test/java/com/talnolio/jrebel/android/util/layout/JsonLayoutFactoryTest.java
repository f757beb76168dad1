/*
 * Tests that JsonLayoutFactory writes a ProjectLayout which reads back equal through
 * ProjectLayout's Gson type adapter. It then inspects the raw JSON for the exact property names,
 * for omitted nulls and for nested values. The layout exercises nested lists of SplitArtifact,
 * SplitFilter, ClasspathEntry and Timing values, along with a long timing that won't fit in an
 * int. A second test checks the message that the AutoValue builders give when a required property
 * is missing.
 */
package com.talnolio.jrebel.android.util.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.talnolio.jrebel.android.util.json.Timing;
import com.zt.shaded.com.google.gson.JsonObject;
import com.zt.shaded.com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonLayoutFactoryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writtenLayoutReadsBackEqualUnderTheAdapterKeys() throws Exception {
    Path root = tmp.getRoot().toPath();
    // The second artifact has two filters in ABI-then-DENSITY order, and later assertions read
    // index 0 of its filter list as ABI, so the written JSON must keep list order.
    List<SplitArtifact> apks = Arrays.asList(
        SplitArtifact.builder().setName("hdpi").setPath(root.resolve("app-hdpi.apk"))
            .setFilters(Collections.singletonList(SplitFilter.create("DENSITY", "hdpi"))).build(),
        SplitArtifact.builder().setName("x86").setPath(root.resolve("app-x86.apk"))
            .setFilters(Arrays.asList(SplitFilter.create("ABI", "x86"), SplitFilter.create("DENSITY", "hdpi"))).build());
    // The lib.jar entry is created NONRELOADABLE and then switched with withType, so the JSON is
    // expected to show RELOADABLE for it at index 1.
    List<ClasspathEntry> classPath = Arrays.asList(
        ClasspathEntry.create(root.resolve("classes"), ClasspathEntry.Type.RELOADABLE),
        ClasspathEntry.create(root.resolve("lib.jar"), ClasspathEntry.Type.NONRELOADABLE).withType(ClasspathEntry.Type.RELOADABLE),
        ClasspathEntry.create(root.resolve("support.jar"), ClasspathEntry.Type.NONRELOADABLE));
    // The second finish is 4000000000, above the int maximum of 2147483647, so a truncating
    // serializer would fail the getAsLong check. The first timing sets no project or name, and
    // these must be omitted from the JSON.
    List<Timing> timings = Arrays.asList(
        Timing.builder().type("Configuration").start(1000).finish(1250).report(true).build(),
        Timing.builder().type("JavaCompile").project(":app").name("compileDebugJavaWithJavac")
            .start(1250).finish(4000000000L).report(false).build());
    // targetSdkVersion is the only property set to null; it is why that name is absent from the
    // expected key set. resourcePackages reuses the hdpi artifact through toBuilder, changing only
    // its path.
    ProjectLayout layout = ProjectLayout.builder()
        .setProjectRoot(root).setRebelDataDir(root.resolve("build/jrebel")).setBuildDirectory(root.resolve("build"))
        .setGradleTimings(timings).setSdkDir(root.resolve("sdk")).setApplicationId("com.example.app")
        .setApplicationVariant("debug").setApks(apks).setBuildToolsDir(root.resolve("sdk/build-tools/25.0.2"))
        .setClasspathResourcesPath(Collections.singletonList(root.resolve("lib.jar"))).setClassPath(classPath)
        .setAnnotationProcessors(Collections.singletonList("dagger.internal.codegen.ComponentProcessor"))
        .setBootClassPath(Collections.singletonList(root.resolve("sdk/platforms/android-25/android.jar")))
        .setResourcePackages(Collections.singletonList(apks.get(0).toBuilder().setPath(root.resolve("resources.ap_")).build()))
        .setAssetsFolder(root.resolve("build/assets")).setGradleFiles(Collections.singletonList(root.resolve("build.gradle")))
        .setCompileSdkVersion("android-25").setJrebelCompile(true).setPreheated(false).setDaggerMembersChanged(true)
        .setBuildSystemVersion("4.4.1").setAndroidPluginVersion("2.3.0").setRebelPluginVersion("1.0")
        .setMinSdkVersion(16).setTargetSdkVersion(null).setJackEnabled(false)
        .build();
    Path file = root.resolve("layout.json");

    JsonLayoutFactory.write(layout, file);

    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      // The round trip has to go through newGson, because the type adapter is built from the same
      // Gson that write uses.
      assertEquals(layout, ProjectLayout.typeAdapter(JsonLayoutFactory.newGson()).fromJson(reader));
    }
    // The JSON is parsed a second time as a plain tree so that key names and raw values can be
    // checked independently of the adapter.
    JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    // null properties are left out; all others appear under the names AutoValue_ProjectLayout reads
    assertEquals(new HashSet<>(Arrays.asList("projectRoot", "rebelDataDir", "buildDirectory", "gradleTimings",
        "sdkDir", "applicationId", "applicationVariant", "apks", "buildToolsDir", "classpathResourcesPath",
        "classPath", "annotationProcessors", "bootClassPath", "resourcePackages", "assetsFolder", "gradleFiles",
        "compileSdkVersion", "jrebelCompile", "preheated", "daggerMembersChanged", "buildSystemVersion",
        "androidPluginVersion", "rebelPluginVersion", "minSdkVersion", "jackEnabled")), json.keySet());
    assertEquals(root.toString(), json.get("projectRoot").getAsString());
    // Index 1 is the x86 artifact, whose first filter is the ABI one.
    JsonObject apk = json.getAsJsonArray("apks").get(1).getAsJsonObject();
    assertEquals(root.resolve("app-x86.apk").toString(), apk.get("path").getAsString());
    assertEquals("ABI", apk.getAsJsonArray("filters").get(0).getAsJsonObject().get("filterType").getAsString());
    assertEquals("x86", apk.getAsJsonArray("filters").get(0).getAsJsonObject().get("identifier").getAsString());
    // Index 1 is lib.jar; the key is archivePath, not path.
    JsonObject entry = json.getAsJsonArray("classPath").get(1).getAsJsonObject();
    assertEquals(root.resolve("lib.jar").toString(), entry.get("archivePath").getAsString());
    assertEquals("RELOADABLE", entry.get("type").getAsString());
    JsonObject timing = json.getAsJsonArray("gradleTimings").get(1).getAsJsonObject();
    // All six timing fields appear when every one of them is set.
    assertEquals(new HashSet<>(Arrays.asList("project", "name", "type", "start", "finish", "report")), timing.keySet());
    assertEquals(4000000000L, timing.get("finish").getAsLong());
    // The first timing never set a project, so that key must be missing rather than written as
    // null.
    assertFalse(json.getAsJsonArray("gradleTimings").get(0).getAsJsonObject().has("project"));
  }

  @Test
  public void builderMissingRequiredPropertyFails() {
    try {
      // finish is never set, so build() throws with the missing name listed.
      Timing.builder().type("Total").start(1).report(true).build();
      fail();
    } catch (IllegalStateException e) {
      assertEquals("Missing required properties: finish", e.getMessage());
    }
    try {
      // path is the only required property left unset here; name and filters are both given.
      SplitArtifact.builder().setName("debug").setFilters(Collections.<SplitFilter>emptyList()).build();
      fail();
    } catch (IllegalStateException e) {
      assertEquals("Missing required properties: path", e.getMessage());
    }
  }
}

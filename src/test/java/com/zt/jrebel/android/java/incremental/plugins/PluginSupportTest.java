/*
 * Tests the support pieces the plugins share. MarkedClassManager keeps pending marks apart from
 * committed ones and supports commit, rollBack and a wire round trip. AnnotationMetaData goes
 * through its wire form and is compared ignoring order and duplicates. WipeUtil moves a generated
 * source and its class files aside, and can put them back.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.jrebel.android.java.incremental.info.AnnotatedElementInfo;
import com.zt.jrebel.android.java.incremental.info.AnnotationInfo;
import com.zt.jrebel.java.incremental.plugins.AnnotationMetaDataGroupsData;
import com.zt.jrebel.java.incremental.plugins.MarkedClassData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PluginSupportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void markedClassManagerTransactions() throws IOException {
        MarkedClassManager manager = new MarkedClassManager();
        manager.addClass("a.A");
        manager.addClass("a.B");
        // A class added since the last commit is activated.
        assertTrue(manager.isActivated("a.A"));
        manager.commit();
        // Commit turns the pending marks into the baseline, so nothing is activated afterwards.
        assertFalse(manager.isActivated());

        // Restored from its wire form, as plugins are between builds.
        manager = new MarkedClassManager(MarkedClassData.ADAPTER.decode(manager.toWire().encode()));
        assertEquals(set("a.A", "a.B"), manager.getGloballyMarkedClasses());
        manager.removeMarkedClass("a.Never");
        // Removing a class that was never marked changes nothing.
        assertFalse(manager.isActivated());

        manager.removeMarkedClass("a.A");
        manager.setMarked("a.C", true);
        // The unmarked set holds only the removed A, while the activated set holds every class
        // changed since the commit, A and C.
        assertEquals(set("a.A"), manager.getUnmarkedClasses());
        assertEquals(set("a.A", "a.C"), manager.getActivatedClasses());
        assertEquals(set("a.B", "a.C"), manager.getGloballyMarkedClasses());
        // rollBack drops both pending changes: A is marked again and C is not.
        manager.rollBack();
        assertTrue(manager.isGloballyMarked("a.A"));
        assertFalse(manager.isGloballyMarked("a.C"));

        manager.removeMarkedClass("a.A");
        manager.commit();
        // This time the removal is committed, so it stays.
        assertEquals(set("a.B"), manager.getGloballyMarkedClasses());
    }

    @Test
    public void annotationMetaDataThroughWireForm() throws IOException {
        AnnotationMetaData meta = new AnnotationMetaData();
        meta.add(element("@Bind:field a"));
        meta.add(element("@Bind:field b"));
        Map<String, AnnotationMetaData> byClass = new HashMap<>();
        byClass.put("a.Foo", meta);

        Map<String, AnnotationMetaData> read = AnnotationMetaData.metaDataFromWire(
                AnnotationMetaDataGroupsData.ADAPTER.decode(AnnotationMetaData.metaDataToWire(byClass).encode()));
        AnnotationMetaData again = new AnnotationMetaData();
        again.add(element("@Bind:field b"));
        again.add(element("@Bind:field a"));
        again.add(element("@Bind:field a"));
        // The same elements in another order, with a duplicate, do not count as a change.
        assertFalse(read.get("a.Foo").metaDataChanged(again));
        again.add(element("@Bind:field c"));
        // A new element is a change.
        assertTrue(read.get("a.Foo").metaDataChanged(again));

        // A null wire value gives an empty map that still accepts entries.
        Map<String, AnnotationMetaData> none = AnnotationMetaData.metaDataFromWire(null);
        none.put("a.Foo", meta);
    }

    @Test
    public void wipeMovesSelectedSourcesWithTheirClassesAndRollsBack() throws IOException {
        Path apt = tmp.newFolder("apt").toPath();
        Path classes = tmp.newFolder("classes").toPath();
        // Foo's helper source with its class file and an inner class file, Foo's own class, and
        // Bar's helper, which is not selected.
        Path generated = write(apt.resolve("com/a/Foo$$Icepick.java"), "generated");
        Path generatedClass = write(classes.resolve("com/a/Foo$$Icepick.class"), "class");
        Path generatedInner = write(classes.resolve("com/a/Foo$$Icepick$1.class"), "inner");
        Path ownClass = write(classes.resolve("com/a/Foo.class"), "own");
        Path other = write(apt.resolve("com/a/Bar$$Icepick.java"), "other");

        DeleteSpec spec = new SiblingDeleteSpec("com.a.Foo") {
            @Override
            public boolean shouldDelete(String simpleName, String fileName) {
                // Selects Foo's Icepick helper by file name, ignoring case.
                return fileName.equalsIgnoreCase(simpleName + "$$Icepick.java");
            }
        };
        WipeUtil.begin(tmp.newFolder("wiped").toPath());
        Set<String> wipedClasses = WipeUtil.wipeAllBySpecs(Collections.singletonList(spec), apt, classes);

        // The wipe also takes the helper's inner class file $1, and reports class files only.
        assertEquals(set(generatedClass.toString(), generatedInner.toString()), wipedClasses);
        assertFalse(Files.exists(generated));
        // Foo's own class and Bar's helper are left in place.
        assertTrue(Files.exists(ownClass) && Files.exists(other));

        // A failed build wrote the source again; rollBack puts the earlier one back.
        write(generated, "regenerated");
        WipeUtil.rollBack();
        // The source written after the wipe is replaced by the moved-aside original, and the class
        // files come back with it.
        assertEquals("generated", new String(Files.readAllBytes(generated)));
        assertTrue(Files.exists(generatedClass) && Files.exists(generatedInner));
    }

    private static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes());
    }

    /**
     * The elements carry no annotations; only toString tells them apart.
     */
    private static AnnotatedElementInfo element(final String description) {
        return new AnnotatedElementInfo() {
            @Override
            public boolean hasAnnotation(AnnotationMatcher matcher) {
                return false;
            }

            @Override
            public AnnotationInfo getAnnotation(String annotationName) {
                return null;
            }

            @Override
            public String toString() {
                return description;
            }
        };
    }
}

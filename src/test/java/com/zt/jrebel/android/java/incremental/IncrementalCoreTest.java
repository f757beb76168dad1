/*
 * Unit checks for the pieces under the incremental compiler: reading saved state, which needs a
 * matching plugin and metadata version and a timestamp newer than the one given; the ParserCache's
 * class hierarchy and API hashes surviving the wire form; ClassNode hashing; FileChangeHandler's
 * fingerprints; and Classpaths.normalize keeping the previous order. Each test builds its own
 * objects, and files live in the TemporaryFolder.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.java.incremental.CompilationMetadata;
import com.zt.jrebel.java.incremental.IncrementalData;
import com.zt.jrebel.java.incremental.ParserCacheData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IncrementalCoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps only the names, so the tests can compare hierarchy results as plain strings.
     */
    private static List<String> names(Iterable<ClassNode> nodes) {
        List<String> names = new ArrayList<>();
        for (ClassNode node : nodes) {
            names.add(node.getName());
        }
        return names;
    }

    @Test
    public void serializationReadsOnlyDataOfThisVersionWrittenAfterTheTimestamp() throws IOException {
        File meta = tmp.newFile("compiler.meta");
        File proto = tmp.newFile("compiler.data");
        IncrementalData data = new IncrementalData.Builder().cache(new ParserCache(false).toWire())
                .procSources(Arrays.asList("a/Gen.java")).build();
        Files.write(proto.toPath(), data.encode());

        // Metadata version 1, plugin version "2.0" and timestamp 200. Read with "2.0" and 100, the
        // data comes back whole because 200 is later than 100.
        Files.write(meta.toPath(), new CompilationMetadata(1, "2.0", 200L).encode());
        assertEquals(data, Serialization.read(meta, proto, "2.0", 100));
        // Reading must not leave its lock file beside the data.
        assertFalse("the lock is released", new File(tmp.getRoot(), "jrebel.lock").exists());
        assertNull("another plugin version", Serialization.read(meta, proto, "1.0", 100));
        // A timestamp equal to the one given is not later than it, so 200 against 200 gives null.
        assertNull("not written after the timestamp", Serialization.read(meta, proto, "2.0", 200));
        // Only the metadata version changes here, from 1 to 2, and that alone makes the read
        // return null.
        Files.write(meta.toPath(), new CompilationMetadata(2, "2.0", 200L).encode());
        assertNull("another metadata version", Serialization.read(meta, proto, "2.0", 100));
    }

    @Test
    public void parserCacheKeepsHierarchyThroughWireForm() throws IOException {
        ParserCache cache = new ParserCache(false);
        // Base has no superclass. Sub's interface is given in slash form, yet after the round trip
        // it is found as "a.Itf" in the super types and through exists.
        cache.addClassNode("a.Base", null, new String[0]);
        cache.addClassNode("a.Sub", "a.Base", new String[]{"a/Itf"});
        cache.addClassNode("a.Other", "a.Base", new String[0]);
        cache.getClassNode("a.Base").updateAPIHash("pub", APIHash.FingerPrintKind.PUBLIC);
        cache.addJavaSourcePathToClassName("/src/a/Sub.java", "a.Sub");

        // Encoded to bytes and decoded again, so the check covers the real wire form, not just the
        // builder object.
        ParserCacheData wire = ParserCacheData.ADAPTER.decode(cache.toWire().encode());
        ParserCache read = new ParserCache(wire, true);

        ClassNode base = read.getClassNode("a.Base");
        assertEquals(new HashSet<>(Arrays.asList("a.Sub", "a.Other")), new HashSet<>(names(base.getAllSubNodes())));
        assertEquals(base, read.getClassNode("a.Sub").getSuperNode());
        // A class's super types include the class itself, its superclass and its interfaces.
        assertEquals(new HashSet<>(Arrays.asList("a.Sub", "a.Base", "a.Itf")), read.getClassNode("a.Sub").getSuperTypes());
        assertEquals("pub", base.getAPIHash(APIHash.FingerPrintKind.PUBLIC));
        // A kind that was never set reads back as the empty string after the round trip.
        assertEquals("", base.getAPIHash(APIHash.FingerPrintKind.PROTECTED));
        assertEquals("/src/a/Sub.java", read.getSourcePathFromClassName("a.Sub"));
        assertTrue(read.exists("a.Itf"));
    }

    @Test
    public void classNodeHashesAndAPIChanges() {
        // The MD5 of "" starts with byte 0xd4, which a signed number would print as negative.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ClassNode.calculateHash(""));

        ClassNode node = new ClassNode("a.B");
        // updateAPIHash returns true only when the stored value changes: the same value again
        // returns false, and null counts as a change that is stored as null.
        assertTrue(node.updateAPIHash("h1", APIHash.FingerPrintKind.PROTECTED));
        assertFalse(node.updateAPIHash("h1", APIHash.FingerPrintKind.PROTECTED));
        assertTrue(node.updateAPIHash(null, APIHash.FingerPrintKind.PROTECTED));
        assertEquals(null, node.getAPIHash(APIHash.FingerPrintKind.PROTECTED));
    }

    @Test
    public void fileChangeHandlerTellsChangesApartAndSurvivesWireForm() throws IOException {
        Path changed = tmp.newFile("Changed.java").toPath();
        Path same = tmp.newFile("Same.java").toPath();
        Path removed = tmp.newFile("Removed.java").toPath();
        Path added = tmp.getRoot().toPath().resolve("Added.java");
        Path neverThere = tmp.getRoot().toPath().resolve("Never.java");
        Files.write(changed, "class A {}".getBytes());
        // All three files get fingerprints while they still hold their first contents.
        FileChangeHandler handler = new FileChangeHandler();
        handler.addFingerPrint(changed);
        handler.addFingerPrint(same);
        handler.addFingerPrint(removed);

        // As the compiler saves and restores it.
        IncrementalData data = new IncrementalData.Builder().cache(new ParserCache(false).toWire())
                .srcFingerPrints(handler.toWire()).build();
        FileChangeHandler read = new FileChangeHandler(IncrementalData.ADAPTER.decode(data.encode()).srcFingerPrints);

        // Same size, later modification time.
        Files.write(changed, "class B {}".getBytes());
        // The new modification time is 5000 ms after Same's, so it differs even on file systems
        // with coarse time steps.
        Files.setLastModifiedTime(changed, FileTime.fromMillis(Files.getLastModifiedTime(same).toMillis() + 5000));
        Files.delete(removed);
        Files.write(added, "class C {}".getBytes());

        // With false nothing is recorded, which is why the later call on Changed with true still
        // reports a change.
        assertTrue(read.fileChanged(changed, false));
        assertFalse(read.fileChanged(same, true));
        assertTrue(read.fileChanged(removed, false));
        assertTrue(read.fileChanged(added, false));
        // A file with no fingerprint that does not exist is not a change, while Added, which
        // exists without a fingerprint, is.
        assertFalse(read.fileChanged(neverThere, true));

        // With true the new fingerprint is kept, so asking again with false finds no change.
        // Removed, asked with true, drops out of the stored files, and Added, asked only with
        // false, never joins them.
        assertTrue(read.fileChanged(changed, true));
        assertFalse(read.fileChanged(changed, false));
        assertTrue(read.fileChanged(removed, true));
        assertEquals(new HashSet<>(Arrays.asList(changed.toString(), same.toString())), new HashSet<>(read.getStoredFiles()));
    }

    @Test
    public void classpathKeepsThePreviousOrder() {
        File a = new File("/a.jar"), b = new File("/b.jar"), x = new File("/x.jar");
        List<File> classPath = new ArrayList<>(Arrays.asList(b, x, a));
        // Entries also in the previous list, here a and b, take the order they had before, in the
        // slots such entries hold now. x keeps its slot, and /out, which is not on the classpath,
        // is ignored. So [b, x, a] becomes [a, x, b].
        Classpaths.normalize(classPath, Arrays.asList(a, b, new File("/out")));
        assertEquals(Arrays.asList(a, x, b), classPath);
    }
}

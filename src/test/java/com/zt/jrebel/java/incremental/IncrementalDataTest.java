/*
 * Checks the wire messages that store the incremental state. A fully filled IncrementalData
 * decodes back equal, including a null superNode and a null pair value. Unknown tagged fields are
 * kept and written out again. Missing required fields fail with an IllegalStateException that
 * names them, both when building and when decoding.
 */
package com.zt.jrebel.java.incremental;

import com.zt.shaded.okio.Buffer;
import com.zt.shaded.okio.ByteString;
import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class IncrementalDataTest {

    /**
     * Fills every field. superNode and subNodes are positions in classNodes: Base at 0 lists 1 and
     * 2, and both subs point back to 0 while Base and Itf have none.
     */
    static IncrementalData sample() {
        ClassNodeData base = new ClassNodeData("a.Base", "p1", "", "", null, Arrays.asList(1, 2), Collections.<Integer>emptyList());
        ClassNodeData sub1 = new ClassNodeData("a.Sub1", "p2", "q2", "r2", 0, Collections.<Integer>emptyList(), Collections.singletonList(3));
        ClassNodeData sub2 = new ClassNodeData("a.Sub2", "", "", "", 0, Collections.<Integer>emptyList(), Collections.<Integer>emptyList());
        ClassNodeData itf = new ClassNodeData("a.Itf", "", "", "", null, Collections.<Integer>emptyList(), Collections.<Integer>emptyList());
        ParserCacheData cache = new ParserCacheData.Builder()
                .javaSourcePathsToClassName(Collections.singletonList(new StringPair("/src/a/Base.java", "a.Base")))
                .javaSourcePathToClassNames(Collections.singletonList(new StringListPair("/src/a/Base.java", Arrays.asList("a.Base", "a.Base$1"))))
                .classNodes(Arrays.asList(base, sub1, sub2, itf))
                .nonReloadableClasses(Collections.singletonList("a.R"))
                .build();
        return new IncrementalData.Builder()
                .cache(cache)
                .plugins(Collections.singletonList(new PluginData("dependency", ByteString.encodeUtf8("x"))))
                .srcFingerPrints(Collections.singletonList(new FingerPrintData("/src/a/Base.java", 12L, 1500000000123L)))
                .procSources(Collections.singletonList("/gen/a/Base_.java"))
                .procArguments(Arrays.asList(new StringPair("classSuffix", "_"), new StringPair("flag", null)))
                .build();
    }

    @Test
    public void roundTripKeepsEveryField() throws IOException {
        IncrementalData data = sample();
        IncrementalData decoded = IncrementalData.ADAPTER.decode(data.encode());
        assertEquals(data, decoded);
        ClassNodeData sub1 = decoded.cache.classNodes.get(1);
        assertEquals(Integer.valueOf(0), sub1.superNode);
        assertNull(decoded.cache.classNodes.get(0).superNode);
        assertEquals(Arrays.asList(1, 2), decoded.cache.classNodes.get(0).subNodes);
        assertNull(decoded.procArguments.get(1).value);
    }

    @Test
    public void unknownFieldsSurviveDecodeAndEncode() throws IOException {
        // Field 4 (unassigned in IncrementalData) as a varint 42, after the known fields.
        byte[] withUnknown = new Buffer().write(sample().encode()).writeByte(0x20).writeByte(42).readByteArray();
        IncrementalData decoded = IncrementalData.ADAPTER.decode(withUnknown);
        // The kept unknown field makes the decoded message unequal to the plain sample.
        assertNotEquals(sample(), decoded);
        // Re-encoding gives the exact input bytes, with the unknown field still at the end.
        assertArrayEquals(withUnknown, decoded.encode());
    }

    @Test
    public void missingRequiredFieldFails() throws IOException {
        try {
            new IncrementalData.Builder().plugins(Collections.<PluginData>emptyList()).build();
            fail();
        } catch (IllegalStateException expected) {
            // The message names the one required field that was not set.
            assertEquals("Required field not set:\n  cache", expected.getMessage());
        }
        try {
            // Only field 1 (name) of a ClassNodeData.
            ClassNodeData.ADAPTER.decode(ByteString.of(new ClassNodeData("a.B", "", "", "", null,
                    Collections.<Integer>emptyList(), Collections.<Integer>emptyList()).encode()).substring(0, 5));
            fail();
        } catch (IllegalStateException expected) {
            // All three missing hashes are listed in field order.
            assertEquals("Required fields not set:\n  publicAPIHash\n  protectedAPIHash\n  packagePrivateAPIHash",
                    expected.getMessage());
        }
    }
}

/*
 * Reorders a classpath in place so that the entries also on the previous classpath come in their
 * previous order. The places those entries hold are noted, the entries sorted by their previous
 * index, then written back into the same places.
 */
package com.zt.jrebel.android.java.incremental;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Classpaths {

    /**
     * The reloadable part of the classpath comes from a set, so its order can differ from one build
     * to the next, and with it which of two same-named classes javac finds. Entries that were on
     * the previous classpath are put back into the previous order, in the places such entries hold
     * now; new entries keep their places. Example: [b, x, a] with previous [a, b] becomes [a, x, b].
     */
    static void normalize(List<File> classPath, List<File> previousClassPath) {
        final Map<File, Integer> previousOrder = new HashMap<>();
        // Going backwards, a file listed twice keeps its first index.
        for (int i = previousClassPath.size() - 1; i >= 0; i--) {
            previousOrder.put(previousClassPath.get(i), i);
        }
        List<Integer> places = new ArrayList<>();
        List<File> known = new ArrayList<>();
        // places comes out ascending, so the sorted files fill them from the front.
        for (int i = 0; i < classPath.size(); i++) {
            if (previousOrder.containsKey(classPath.get(i))) {
                places.add(i);
                known.add(classPath.get(i));
            }
        }
        Collections.sort(known, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.compare(previousOrder.get(a), previousOrder.get(b));
            }
        });
        for (int i = 0; i < places.size(); i++) {
            // New entries are never moved, and the list's size stays the same.
            classPath.set(places.get(i), known.get(i));
        }
    }
}

/*
 * readSyms turns a saved symbol file into a map from type and name to id. getPinnings compares
 * that map with the resources found now, and writeSyms saves a map back sorted by id. One build's
 * output can thus be the next build's input.
 */
package com.zt.jra.gradle.pinning;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides which resource ids to pin, and reads and writes the symbols of a build (a SymbolsData
 * message, see syms.proto).
 */
public final class Pinner {

    private Pinner() {
    }

    public static Map<IdDescriptor, Integer> readSyms(File file) throws IOException {
        SymbolsData data;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            data = SymbolsData.ADAPTER.decode(in);
        }
        Map<IdDescriptor, Integer> syms = new HashMap<IdDescriptor, Integer>();
        for (SymbolData sym : data.symbols) {
            // Read descriptors are never implicit; when a file lists the same type and name twice,
            // the later id wins.
            syms.put(new IdDescriptor(sym.type, sym.name), sym.id);
        }
        return syms;
    }

    /**
     * Every resource of the previous build keeps its id. The found resources are given with their
     * own descriptors, which carry the implicit flag. Previous resources that were not found, and ids
     * only introduced through "@+id/", need a definition: aapt accepts a public declaration only
     * for a resource the values define. Sorted by id.
     */
    public static List<PinnedId> getPinnings(Map<IdDescriptor, Integer> previous, Set<IdDescriptor> found) {
        List<PinnedId> pinnings = new ArrayList<PinnedId>();
        for (IdDescriptor resource : found) {
            // The lookup ignores the implicit flag, so an implicit id still matches its previous
            // entry. Found resources with no previous id are not pinned.
            Integer id = previous.get(resource);
            if (id != null) {
                pinnings.add(new PinnedId(resource, id, resource.implicit));
            }
        }
        for (Map.Entry<IdDescriptor, Integer> entry : previous.entrySet()) {
            if (!found.contains(entry.getKey())) {
                // Example: previous {string/a=5, id/b=9} and found {string/a} give string/a=5
                // without a definition and id/b=9 with one.
                pinnings.add(new PinnedId(entry.getKey(), entry.getValue(), true));
            }
        }
        // Ascending by id, so the result does not depend on HashMap iteration order.
        pinnings.sort(Comparator.comparingInt(PinnedId::value));
        return pinnings;
    }

    public static void writeSyms(Map<IdDescriptor, Integer> syms, File file) throws IOException {
        List<SymbolData> symbols = new ArrayList<SymbolData>(syms.size());
        for (Map.Entry<IdDescriptor, Integer> entry : syms.entrySet()) {
            symbols.add(new SymbolData(entry.getKey().type, entry.getKey().name, entry.getValue()));
        }
        // Sorting by id makes the file content the same for the same map.
        symbols.sort(Comparator.comparingInt(sym -> sym.id));
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            SymbolsData.ADAPTER.encode(out, new SymbolsData(symbols));
        }
    }
}

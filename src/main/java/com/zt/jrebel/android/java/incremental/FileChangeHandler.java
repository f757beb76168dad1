/*
 * Detects which files changed between builds by comparing each file's current size and
 * modification time with a fingerprint stored under its absolute path. fileChanged and
 * addFingerPrint read the attributes through fingerPrint, then compare or store the result. toWire
 * and the list constructor carry the map to and from its saved form.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.java.incremental.FingerPrintData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers the size and modification time of files, keyed by absolute path, to tell which of
 * them changed since. The wire form is one FingerPrintData per file.
 */
public class FileChangeHandler {

    private final Map<String, FingerPrintData> fingerPrints = new HashMap<>();

    public FileChangeHandler() {
    }

    public FileChangeHandler(List<FingerPrintData> wireData) {
        for (FingerPrintData fingerPrint : wireData) {
            // Entries are keyed by the path recorded in each fingerprint, which fingerPrint always
            // makes absolute; when the list holds one path twice, the later entry wins.
            fingerPrints.put(fingerPrint.path, fingerPrint);
        }
    }

    public Map<String, FingerPrintData> getFingerPrintMap() {
        // The live map, not a copy: changes made through it change what fileChanged compares
        // against.
        return fingerPrints;
    }

    public void addAll(Map<String, FingerPrintData> fingerPrintMap) {
        // Incoming entries replace stored ones with the same key; keys are taken as given, so
        // fileChanged finds them only if they are absolute paths.
        fingerPrints.putAll(fingerPrintMap);
    }

    /**
     * True when the file is new, was removed, or differs in size or modification time from its
     * stored fingerprint; false when it is missing now and was not known before. With
     * updateFingerPrint the stored fingerprint follows the file (and is dropped for a file that is
     * gone).
     */
    public boolean fileChanged(Path file, boolean updateFingerPrint) {
        String key = file.toAbsolutePath().toString();
        FingerPrintData current = fingerPrint(file);
        FingerPrintData stored = fingerPrints.get(key);
        // Example: no file and no entry gives false; no file but an entry gives true (deleted); a
        // file but no entry gives true (new), since equals(null) is false.
        boolean changed = current == null ? stored != null : !current.equals(stored);
        if (changed && updateFingerPrint) {
            if (current == null) {
                fingerPrints.remove(key);
            } else {
                fingerPrints.put(key, current);
            }
        }
        return changed;
    }

    /**
     * Stores the file's current fingerprint; a file that does not exist has none, so any stored one
     * is dropped.
     */
    public void addFingerPrint(Path file) {
        String key = file.toAbsolutePath().toString();
        FingerPrintData current = fingerPrint(file);
        if (current == null) {
            fingerPrints.remove(key);
        } else {
            fingerPrints.put(key, current);
        }
    }

    public void removeFingerPrint(String absolutePath) {
        fingerPrints.remove(absolutePath);
    }

    /**
     * The absolute paths of the files that have a fingerprint.
     */
    public Collection<String> getStoredFiles() {
        return fingerPrints.keySet();
    }

    public List<FingerPrintData> toWire() {
        return new ArrayList<>(fingerPrints.values());
    }

    private static FingerPrintData fingerPrint(Path file) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            return new FingerPrintData(file.toAbsolutePath().toString(), attributes.size(),
                    attributes.lastModifiedTime().toMillis());
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            // Any other read failure leaves fileChanged or addFingerPrint as an unchecked
            // exception.
            throw new IllegalStateException("Cannot read the attributes of " + file, e);
        }
    }
}

/*
 * Helpers for files: eachFileRecurse walks a tree depth-first, handing each entry to a FileVisitor
 * before entering it, and copy moves one stream's bytes to another through commons-io.
 */
package com.zt.jra.gradle.res;

import com.zt.shaded.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IO {

    public interface FileVisitor {
        void visitFile(File file) throws Exception;
    }

    private IO() {
    }

    /**
     * Visits every file and folder under dir, a folder before its contents. A missing dir visits
     * nothing.
     */
    public static void eachFileRecurse(File dir, FileVisitor visitor) throws Exception {
        File[] files = dir.listFiles();
        // listFiles also gives null for a plain file or an unreadable folder, so those end the
        // walk too.
        if (files == null) {
            return;
        }
        for (File file : files) {
            visitor.visitFile(file);
            if (file.isDirectory()) {
                eachFileRecurse(file, visitor);
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here.
        IOUtils.copy(in, out);
    }
}

/*
 * Pairs a source file with its parsed syntax tree, and decides which files in a source set get
 * parsed at all.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.shaded.com.github.javaparser.ast.CompilationUnit;

import java.io.File;

/**
 * A parsed Java source file.
 */
public class JavaSourceFile {
    private final File location;
    private final CompilationUnit ast;

    public JavaSourceFile(File location, CompilationUnit ast) {
        this.location = location;
        this.ast = ast;
    }

    /**
     * Only Java sources are parsed; other files among the sources (Kotlin, for example) are not.
     */
    public static boolean shouldParse(File file) {
        // Case-sensitive suffix test: "Foo.java" is parsed, "Foo.JAVA" and "Foo.kt" are not.
        return file.getName().endsWith(".java");
    }

    public File getLocation() {
        return location;
    }

    public CompilationUnit getAST() {
        return ast;
    }
}

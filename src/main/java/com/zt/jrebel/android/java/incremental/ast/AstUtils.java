/*
 * Derives the fully qualified name a compilation unit is known by, from its package declaration
 * and its chosen top-level type.
 */
package com.zt.jrebel.android.java.incremental.ast;

import com.zt.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zt.shaded.com.github.javaparser.ast.body.EmptyTypeDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.TypeDeclaration;

import java.lang.reflect.Modifier;

public class AstUtils {

    /**
     * The qualified name of the unit's public top-level type, or of its first top-level type when
     * none is public; null for a unit without types, such as package-info.java.
     */
    public static String getTopLevelClassName(CompilationUnit cu) {
        TypeDeclaration topLevel = null;
        for (TypeDeclaration type : cu.getTypes()) {
            // A stray ';' between types is parsed as an empty declaration without a name.
            if (type instanceof EmptyTypeDeclaration) {
                continue;
            }
            if (Modifier.isPublic(type.getModifiers())) {
                topLevel = type;
                break;
            }
            // Keeps the first non-public type as a fallback while the loop goes on looking for a
            // public one.
            if (topLevel == null) {
                topLevel = type;
            }
        }
        if (topLevel == null) {
            return null;
        }
        if (cu.getPackage() == null) {
            return topLevel.getName();
        }
        // Example: package a.b with "class X {}" then "public class Y {}" gives "a.b.Y"; with no
        // package declaration it would be "Y".
        return cu.getPackage().getPackageName() + "." + topLevel.getName();
    }
}

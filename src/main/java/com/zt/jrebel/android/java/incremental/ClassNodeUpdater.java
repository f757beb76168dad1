/*
 * Walks the parsed sources and, for each type declaration, works out its super class and
 * interfaces from the AST and stores them in ParserCache under the binary name from buildFqcn.
 * updateClassNodes visits top-level types, updateClassNode handles one type and recurses into
 * member types, and TypeResolver turns each source type reference into a class name or null.
 * Nothing is compiled here; the cache learns only what the source declares.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zt.shaded.com.github.javaparser.ast.Node;
import com.zt.shaded.com.github.javaparser.ast.body.AnnotationDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.BodyDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.EnumDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zt.shaded.com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the class hierarchy in the cache up to date with changed sources before they are
 * compiled, so plugins looking at hierarchies see the new super types already.
 */
public class ClassNodeUpdater {

    private static final Logger log = LoggerFactory.getLogger(ClassNodeUpdater.class);

    /**
     * Every type declared in the sources, nested ones included, gets its super class and
     * interfaces as the bytecode will have them: an interface extends java.lang.Object and
     * implements what it extends, an enum extends java.lang.Enum, an annotation type implements
     * java.lang.annotation.Annotation. A type whose super class cannot be resolved is left as it
     * is; an interface that cannot be resolved is left out.
     */
    static void updateClassNodes(List<JavaSourceFile> sources, ParserCache cache, TypeResolver resolver) {
        // getTypes gives only top-level declarations; nested ones come from the recursion at the
        // end of updateClassNode.
        for (JavaSourceFile source : sources) {
            for (TypeDeclaration type : source.getAST().getTypes()) {
                updateClassNode(type, cache, resolver);
            }
        }
    }

    private static void updateClassNode(TypeDeclaration type, ParserCache cache, TypeResolver resolver) {
        // Stays for interfaces, annotation types and classes with no extends clause, as in their
        // bytecode.
        String superName = "java.lang.Object";
        List<ClassOrInterfaceType> interfaceTypes = new ArrayList<>();
        List<String> interfaces = new ArrayList<>();
        if (type instanceof ClassOrInterfaceDeclaration) {
            ClassOrInterfaceDeclaration cd = (ClassOrInterfaceDeclaration) type;
            if (cd.isInterface()) {
                // An interface's extends list holds its super interfaces.
                interfaceTypes.addAll(cd.getExtends());
            } else {
                if (!cd.getExtends().isEmpty()) {
                    // A class extends at most one type; resolve may give null, which skips this
                    // type's cache update.
                    superName = resolver.resolve(type, cd.getExtends().get(0));
                }
                interfaceTypes.addAll(cd.getImplements());
            }
        } else if (type instanceof EnumDeclaration) {
            superName = "java.lang.Enum";
            interfaceTypes.addAll(((EnumDeclaration) type).getImplements());
        } else if (type instanceof AnnotationDeclaration) {
            // An annotation type has no extends or implements clause in source, so this is its
            // only interface.
            interfaces.add("java.lang.annotation.Annotation");
        } else {
            // a stray ';' among the types
            return;
        }

        String className = buildFqcn(type);
        // This type's cache entry is not touched at all, interfaces included.
        if (superName == null) {
            log.debug("could not resolve the super class of {}", className);
        } else {
            for (ClassOrInterfaceType interfaceType : interfaceTypes) {
                // Interfaces that cannot be resolved are dropped; the others keep their declared
                // order.
                String interfaceName = resolver.resolve(type, interfaceType);
                if (interfaceName != null) {
                    interfaces.add(interfaceName);
                }
            }
            cache.updateClassNode(className, superName, interfaces.toArray(new String[interfaces.size()]));
        }

        // Runs whether or not this type was updated. Local and anonymous classes sit inside method
        // bodies, not among members, so they are never reached.
        for (BodyDeclaration member : type.getMembers()) {
            if (member instanceof TypeDeclaration) {
                updateClassNode((TypeDeclaration) member, cache, resolver);
            }
        }
    }

    /**
     * The binary name of a type declaration: the package, then the names of the enclosing types
     * and the type itself joined by '$', e.g. "a.b.Outer$Inner".
     */
    public static String buildFqcn(Node typeDeclaration) {
        StringBuilder name = new StringBuilder();
        Node node = typeDeclaration;
        // Climbs parents up to the CompilationUnit, prefixing each type name met, so Inner in
        // Outer gives "Inner" and then "Outer$Inner"; methods and other non-type nodes add
        // nothing.
        while (node != null && !(node instanceof CompilationUnit)) {
            if (node instanceof TypeDeclaration) {
                if (name.length() > 0) {
                    name.insert(0, '$');
                }
                name.insert(0, ((TypeDeclaration) node).getName());
            }
            node = node.getParentNode();
        }
        // node is null when the tree has no CompilationUnit above it; a file without a package
        // clause adds no prefix.
        if (node != null && ((CompilationUnit) node).getPackage() != null) {
            name.insert(0, ((CompilationUnit) node).getPackage().getPackageName() + ".");
        }
        return name.toString();
    }
}

/*
 * Turns a type name written in Java source into a binary class name by looking in the places Java
 * itself searches, in a fixed order. The public resolve overloads turn a parsed node into a dotted
 * name and all funnel into the string-based resolve. That method walks its cases: a qualified
 * name, types declared in the enclosing classes or the file, single-type imports, the file's own
 * package, and finally java.lang and on-demand imports. Each case ends in resolveByFullname, which
 * asks the type finder which dot-versus-dollar spelling exists, except that local declarations and
 * unknown single-type imports are returned without that check.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.info.Infos;
import com.zt.jrebel.android.java.incremental.types.TypeFinder;
import com.zt.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zt.shaded.com.github.javaparser.ast.ImportDeclaration;
import com.zt.shaded.com.github.javaparser.ast.Node;
import com.zt.shaded.com.github.javaparser.ast.body.BodyDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zt.shaded.com.github.javaparser.ast.expr.AnnotationExpr;
import com.zt.shaded.com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.zt.shaded.com.github.javaparser.ast.type.PrimitiveType;
import com.zt.shaded.com.github.javaparser.ast.type.ReferenceType;
import com.zt.shaded.com.github.javaparser.ast.type.Type;
import com.zt.shaded.com.github.javaparser.ast.type.VoidType;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Maps source type names to binary names, using $ for nested types. A name is returned only if the
 * type finder reports that it exists, but for a single-type import it does not know.
 */
public class TypeResolver {
  public static final Logger log = LoggerFactory.getLogger(TypeResolver.class);

  private final TypeFinder typeFinder;

  public TypeResolver(TypeFinder typeFinder) {
    this.typeFinder = typeFinder;
  }

  @Nullable
  public String resolve(Node scope, ClassOrInterfaceType node) {
    String name = node.getName();
    ClassOrInterfaceType parent = node.getScope();
    while (parent != null) {
      name = parent.getName() + "." + name;
      parent = parent.getScope();
    }
    return resolve(scope, name);
  }

  @Nullable
  public String resolve(Node scope, AnnotationExpr node) {
    return resolve(scope, node.getName().toStringWithoutComments());
  }

  @Nullable
  public String resolve(Node scope, Type node) {
    if (node instanceof ClassOrInterfaceType) {
      return resolve(scope, (ClassOrInterfaceType) node);
    } else if (node instanceof ReferenceType) {
      // A reference type is unwrapped to its inner type and resolved again; any other kind of type
      // yields null.
      return resolve(scope, ((ReferenceType)node).getType());
    } else if (node instanceof PrimitiveType || node instanceof VoidType) {
      return resolve(scope, node.toStringWithoutComments());
    }
    return null;
  }

  @Deprecated
  @Nullable
  public String resolve(Node scope, String typeName) {
    // check shortcut
    if (Infos.isPrimitiveOrVoid(typeName)) {
      return typeName;
    }
    String name = typeName;
    // Type arguments are dropped, so "List<String>" is resolved as "List".
    if (name.contains("<")) {
      name = name.substring(0, name.indexOf("<"));
    }
    CompilationUnit cu = getCompilationUnit(scope);
    List<ImportDeclaration> imports = cu.getImports();
    // For a dotted name such as "Outer.Inner" where the full name is not found, Outer is resolved
    // by the full search and then "Inner" is appended after a dollar sign.
    if (name.indexOf('.') != -1) {
      // case: full name provided
      String result = resolveByFullname(name);
      if (result != null) {
        return result;
      }
      // case: full name for outer class provided
      int lastIdx = name.lastIndexOf('.');
      String outerName = name.substring(0, lastIdx);
      String innerName = name.substring(lastIdx + 1);
      String resolvedOuter = resolve(scope, outerName);
      if (resolvedOuter != null) {
        String resolvedInner = resolveByFullname(resolvedOuter + "$" + innerName);
        if (resolvedInner != null) {
          return resolvedInner;
        }
      }
    }
    // case: declared in local scope
    String result = resolveByLocalScope(cu, scope, name);
    if (result != null) {
      return result;
    }
    // case: explicit import
    result = resolveByImports(imports, name);
    if (result != null) {
      return result;
    }
    // case: present in current package
    if (cu.getPackage() == null) {
      result = resolveByFullname(name);
    } else {
      result = resolveByFullname(cu.getPackage().getPackageName() + "." + name);
    }
    if (result != null) {
      return result;
    }
    // case: import all in package or lang
    result = resolveByStarImports(imports, name);
    if (result == null) {
      log.debug("failed to resolve type {}", name);
    }
    return result;
  }

  /**
   * Tries the name as written and then turns dots into dollars one at a time from the right,
   * returning the first that the finder knows; "a.b.C.D" yields "a.b.C.D", "a.b.C$D", "a.b$C$D"
   * and then "a$b$C$D".
   */
  private String resolveByFullname(String name) {
    List<String> candidates = new ArrayList<>();
    candidates.add(name);
    String inner = name;
    int end = inner.length();
    int idx;
    // Limiting the search to end makes each pass find the next dot to the left, since the dot just
    // replaced is now a dollar.
    while ((idx = inner.lastIndexOf(".", end)) != -1) {
      inner = inner.substring(0, idx) + '$' + inner.substring(idx + 1);
      end = idx;
      candidates.add(inner);
    }
    for (String candidate: candidates) {
      if (typeFinder.exists(candidate)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Walks up to the nearest enclosing type; it matches that type's own name or one of its direct
   * nested types, then repeats from the next enclosing type. Above the outermost type, the file's
   * top-level types are checked last.
   */
  private String resolveByLocalScope(CompilationUnit cu, Node scope, String name) {
    Node node = scope;
    while (node != null && !(node instanceof TypeDeclaration)) {
      node = node.getParentNode();
    }
    if (node == null) {
      for (TypeDeclaration typeDeclaration: cu.getTypes()) {
        if (name.equals(typeDeclaration.getName())) {
          if (cu.getPackage() == null) {
            return name;
          }
          return cu.getPackage().getPackageName() + "." + name;
        }
      }
    } else {
      TypeDeclaration decl = (TypeDeclaration)node;
      if (decl.getName().equals(name)) {
        return ClassNodeUpdater.buildFqcn(node);
      }
      for (BodyDeclaration bodyDeclaration: decl.getMembers()) {
        if (bodyDeclaration instanceof TypeDeclaration) {
          TypeDeclaration nested = (TypeDeclaration)bodyDeclaration;
          if (nested.getName().equals(name)) {
            return ClassNodeUpdater.buildFqcn(node) + "$" + name;
          }
        }
      }
      return resolveByLocalScope(cu, decl.getParentNode(), name);
    }
    return null;
  }

  private String resolveByImports(List<ImportDeclaration> imports, String name) {
    for (ImportDeclaration anImport : imports) {
      // Static, on-demand and empty imports are skipped. A match compares against the last segment
      // of the imported name, which is then resolved like a full name; one the finder does not
      // know is taken as written.
      if (!anImport.isAsterisk() && !anImport.isEmptyImportDeclaration() && !anImport.isStatic()) {
        if (anImport.getName().getName().equals(name)) {
          String imported = anImport.getName().toString();
          String result = resolveByFullname(imported);
          return result != null ? result : imported;
        }
      }
    }
    return null;
  }

  private String resolveByStarImports(List<ImportDeclaration> imports, String name) {
    // java.lang is always tried before any on-demand import, and static on-demand imports are not
    // excluded.
    List<String> candidates = new ArrayList<>(imports.size() + 1);
    candidates.add("java.lang");
    for (ImportDeclaration anImport : imports) {
      if (anImport.isAsterisk() && !anImport.isEmptyImportDeclaration()) {
        candidates.add(anImport.getName().toString());
      }
    }
    for (String candidate : candidates) {
      String fullname = candidate + "." + name;
      String result = resolveByFullname(fullname);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * The scope must have a CompilationUnit ancestor; otherwise the walk reaches null and the next
   * getParentNode call throws a NullPointerException.
   */
  private static CompilationUnit getCompilationUnit(Node scope) {
    Node node = scope;
    while (!(node instanceof CompilationUnit)) {
      node = node.getParentNode();
    }
    return (CompilationUnit) node;
  }
}

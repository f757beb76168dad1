/*
 * Answers getRawType for a parsed type node by asking the TypeResolver on each call; nothing is
 * cached.
 */
package com.zt.jrebel.android.java.incremental.info.javaparser;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.info.TypeInfo;
import com.zt.shaded.com.github.javaparser.ast.type.Type;

/**
 * A type as written in a parsed declaration, resolved in the scope it is written in.
 */
public class JavaParserTypeInfo implements TypeInfo {

  private final Type type;
  private final TypeResolver resolver;

  public JavaParserTypeInfo(Type type, TypeResolver resolver) {
    this.type = type;
    this.resolver = resolver;
  }

  @Override
  public String getRawType() {
    // The type node is passed both as the scope to resolve in and as the type to resolve.
    return resolver.resolve(type, type);
  }
}

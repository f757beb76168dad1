/*
 * Wraps one parsed annotation for the plugins. The constructor files its member expressions by
 * name, and getAnnotationValues hands them out as Value objects that can resolve class literals.
 * toString renders a stable text form used in element descriptions. Resolution uses the
 * TypeResolver and the annotated declaration passed in by JavaParserAbstractInfo.
 */
package com.zt.jrebel.android.java.incremental.info.javaparser;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.info.AnnotationInfo;
import com.zt.jrebel.android.java.incremental.info.AnnotationValue;
import com.zt.shaded.com.github.javaparser.ast.Node;
import com.zt.shaded.com.github.javaparser.ast.expr.AnnotationExpr;
import com.zt.shaded.com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.zt.shaded.com.github.javaparser.ast.expr.ClassExpr;
import com.zt.shaded.com.github.javaparser.ast.expr.Expression;
import com.zt.shaded.com.github.javaparser.ast.expr.MemberValuePair;
import com.zt.shaded.com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.zt.shaded.com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * One annotation on a parsed declaration, with the expressions given to its members. The value of
 * the single-member form {@code @A(x)} is kept under "__SIMPLE_VALUE".
 */
public class JavaParserAnnotationInfo implements AnnotationInfo {

  private static final String SIMPLE_VALUE = "__SIMPLE_VALUE";

  private final String name;
  private final TypeResolver resolver;
  private final Node scope;
  /**
   * Member name to the expression given, sorted by member name for a stable toString.
   */
  private final Map<String, Expression> members = new TreeMap<>();

  JavaParserAnnotationInfo(String name, AnnotationExpr annotation, TypeResolver resolver, Node scope) {
    this.name = name;
    this.resolver = resolver;
    this.scope = scope;
    // A marker annotation such as @A matches neither branch, so it has no members and prints as
    // just "@A".
    if (annotation instanceof SingleMemberAnnotationExpr) {
      members.put(SIMPLE_VALUE, ((SingleMemberAnnotationExpr) annotation).getMemberValue());
    } else if (annotation instanceof NormalAnnotationExpr) {
      for (MemberValuePair pair : ((NormalAnnotationExpr) annotation).getPairs()) {
        // A member named twice keeps its last value.
        members.put(pair.getName(), pair.getValue());
      }
    }
  }

  @Override
  public List<? extends AnnotationValue> getAnnotationValues(String member) {
    Expression value = members.get(member);
    if (value == null) {
      return Collections.emptyList();
    }
    List<Value> values = new ArrayList<>();
    // An array value gives one entry per element, so @A({X.class, Y.class}) yields two values,
    // @A(X.class) one, and @A({}) none, the same as an absent member.
    if (value instanceof ArrayInitializerExpr) {
      for (Expression element : ((ArrayInitializerExpr) value).getValues()) {
        values.add(new Value(element));
      }
    } else {
      values.add(new Value(value));
    }
    return values;
  }

  /**
   * Example: {@code @a.Bind(id = 1, tag = "x")} gives "@a.Bind(id=1,tag=\"x\")" and
   * {@code @a.Id(2)} gives "@a.Id(2)".
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("@").append(name);
    if (!members.isEmpty()) {
      builder.append('(');
      boolean first = true;
      // Members print in sorted name order, so reordering them in the source gives the same text.
      for (Map.Entry<String, Expression> member : members.entrySet()) {
        if (!first) {
          builder.append(',');
        }
        first = false;
        if (!SIMPLE_VALUE.equals(member.getKey())) {
          builder.append(member.getKey()).append('=');
        }
        // The value's source text without comments, so adding a comment inside the annotation does
        // not change the description.
        builder.append(member.getValue().toStringWithoutComments());
      }
      builder.append(')');
    }
    return builder.toString();
  }

  /**
   * An inner class, so each value resolves with the enclosing annotation's resolver and
   * declaration.
   */
  private class Value implements AnnotationValue {

    private final Expression expression;

    Value(Expression expression) {
      this.expression = expression;
    }

    @Nullable
    @Override
    public String getResolvedClassType() {
      // Only class literals are resolved; a string, number or other expression gives null without
      // asking the resolver.
      if (expression instanceof ClassExpr) {
        return resolver.resolve(scope, ((ClassExpr) expression).getType());
      }
      return null;
    }
  }
}

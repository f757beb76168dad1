/*
 * Checks the concrete class behind each Compat constant, against the set of implementations the
 * test name associates with Android plugin 2.3.0. The comparison uses getClass() equality, so a
 * subclass of the expected implementation would also fail.
 */
package com.zt.jra.gradle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompatTest {

  @Test
  public void picksTheImplementationsForAndroidPlugin230() {
    assertEquals(AarCompat23c3.class, Compat.AAR.getClass());
    assertEquals(VariantCompat15.class, Compat.VARIANTS.getClass());
    assertEquals(TransformCompat15.class, Compat.TRANSFORM.getClass());
    assertEquals(BuildToolsCompat11.class, Compat.BUILDTOOLS.getClass());
    assertEquals(SigningCompat22.class, Compat.SIGNING.getClass());
    assertEquals(JackCompat22.class, Compat.JACK.getClass());
    assertEquals(ResourcesCompat23c2.class, Compat.RESOURCES.getClass());
    assertEquals(SymbolsCompat22.class, Compat.SYMBOLS.getClass());
    assertEquals(DataBindingCompat15.class, Compat.DATABINDING.getClass());
  }
}

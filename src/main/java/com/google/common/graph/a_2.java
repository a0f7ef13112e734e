/*
 * Turns one of three static accessors on an AbstractBaseGraph$2 view into a Function. The kind
 * fixed at construction picks which accessor apply calls, and any kind other than 0 or 1 uses the
 * last one.
 */
package com.google.common.graph;

import com.google.common.base.Function;

public final class a_2 implements Function {
   public final int a;
   public final AbstractBaseGraph$2 b;

   public a_2(AbstractBaseGraph$2 graph, int kind) {
      this.a = kind;
      this.b = graph;
   }

   @Override
   public final Object apply(Object object) {
      // the kind selects which accessor of the enclosing graph view is applied
      switch(this.a) {
      case 0:
         return AbstractBaseGraph$2.e(this.b, object);
      case 1:
         return AbstractBaseGraph$2.b(this.b, object);
      default:
         return AbstractBaseGraph$2.d(this.b, object);
      }
   }
}

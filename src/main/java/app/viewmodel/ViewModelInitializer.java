/*
 * Pairs a ViewModel class with the function the factory invokes on CreationExtras to build it. The
 * constructor rejects a null class or a null function.
 */
package app.viewmodel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ViewModelInitializer {
   private final Class clazz;
   private final Function1 initializer;

   public ViewModelInitializer(final Class clazz, final Function1 initializer) {
      Intrinsics.checkNotNullParameter(clazz, "clazz");
      Intrinsics.checkNotNullParameter(initializer, "initializer");
      this.clazz = clazz;
      this.initializer = initializer;
   }

   public final Class getClazz() {
      return this.clazz;
   }

   public final Function1 getInitializer() {
      return this.initializer;
   }
}

/*
 * Collects class and initializer pairs in the order they are added, converting each Kotlin class
 * to its Java class. build packs them into a new array for ViewModelInitializerFactory, so later
 * additions don't change a factory already built.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public final class ViewModelInitializerBuilder {
   private final List initializers = new ArrayList();

   public final void addInitializer(final KClass clazz, final Function1 initializer) {
      Intrinsics.checkNotNullParameter(clazz, "clazz");
      Intrinsics.checkNotNullParameter(initializer, "initializer");
      // The factory matches by Java Class equality, which is why the KClass is converted here.
      this.initializers.add(new ViewModelInitializer(JvmClassMappingKt.getJavaClass(clazz), initializer));
   }

   public final ViewModelProvider.Factory build() {
      return new ViewModelInitializerFactory((ViewModelInitializer[]) initializers.toArray(new ViewModelInitializer[initializers.size()]));
   }
}

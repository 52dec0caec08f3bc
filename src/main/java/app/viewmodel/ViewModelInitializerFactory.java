/*
 * Creates ViewModels by scanning the initializers for the requested class and invoking the
 * matching function with the creation extras.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class ViewModelInitializerFactory implements ViewModelProvider.Factory {
   private final ViewModelInitializer[] initializers;

   public ViewModelInitializerFactory(final ViewModelInitializer... initializers) {
      Intrinsics.checkNotNullParameter(initializers, "initializers");
      this.initializers = initializers;
   }

   @Override
   public ViewModel create(final Class clazz) {
      // Uses the interface's default one-argument create, not the initializers.
      return ViewModelProvider.Factory.super.create(clazz);
   }

   @Override
   public ViewModel create(final Class clazz, final CreationExtras extras) {
      Intrinsics.checkNotNullParameter(clazz, "modelClass");
      Intrinsics.checkNotNullParameter(extras, "extras");
      final ViewModelInitializer[] initializers = this.initializers;
      final int length = initializers.length;
      ViewModel viewModel = null;
      // The scan does not stop at a match: every matching initializer runs and the last one
      // decides. If two are registered for the same class, both run and the second's result is
      // returned.
      for (int i = 0; i < length; ++i) {
         final ViewModelInitializer viewModelInitializer = initializers[i];
         // Exact class equality, so an initializer for a subclass or superclass does not match.
         if (Intrinsics.areEqual(viewModelInitializer.getClazz(), clazz)) {
            final Object created = viewModelInitializer.getInitializer().invoke(extras);
            ViewModel value;
            // A result that is not a ViewModel, null included, counts as no result.
            if (created instanceof ViewModel) {
               value = (ViewModel)created;
            } else {
               value = null;
            }
            viewModel = value;
         }
      }
      if (viewModel != null) {
         return viewModel;
      }
      // Thrown when no class matched or the last match produced no ViewModel.
      throw new IllegalArgumentException("No initializer set for given class " + clazz.getName());
   }
}

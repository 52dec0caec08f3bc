/*
 * A CreationExtras whose entries can still change. The copy constructor copies another extras' map
 * into this one, set puts a pair into it (replacing an existing key), and get reads from it. The
 * no-argument constructor starts from the empty extras.
 */
package app.viewmodel;

import androidx.lifecycle.viewmodel.CreationExtras;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {
   public MutableCreationExtras() {
      // Mask 1 has bit 0 set, so the null argument is replaced by the empty extras before the null
      // check.
      this(null, 1, null);
   }

   public MutableCreationExtras(final CreationExtras initialExtras) {
      super();
      Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
      this.getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
   }

   public final void set(final CreationExtras.Key key, final Object o) {
      Intrinsics.checkNotNullParameter(key, "key");
      // The key must not be null, but the value may be.
      this.getMap$lifecycle_viewmodel_release().put(key, o);
   }

   @Override
   public final Object get(final CreationExtras.Key key) {
      return this.getMap$lifecycle_viewmodel_release().get(key);
   }

   // Falls back to the empty extras when bit 0 of the mask is set
   public MutableCreationExtras(final CreationExtras initialExtras, final int defaultsMask, final DefaultConstructorMarker marker) {
      // With bit 0 clear, initialExtras is used as given and must not be null.
      this((defaultsMask & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
   }
}

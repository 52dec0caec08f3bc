package app.viewmodel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Writable extras that start as a copy of another extras map.
 */
public final class MutableCreationExtras extends CreationExtras {
   public MutableCreationExtras() {
      // Mask 1 selects the default, so this starts from the empty extras.
      this(null, 1, null);
   }

   public MutableCreationExtras(final CreationExtras initialExtras) {
      super();
      Intrinsics.e((Object)initialExtras, "initialExtras");
      // Only the entries are copied; later changes here leave initialExtras unchanged.
      this.a().putAll(initialExtras.a());
   }

   public final void set(final CreationExtras.Key key, final Object o) {
      Intrinsics.e((Object)key, "key");
      // Putting an existing key again replaces its earlier value.
      this.a().put(key, o);
   }

   // Falls back to the empty extras when bit 0 of the mask is set
   public MutableCreationExtras(final CreationExtras initialExtras, final int defaultsMask, final DefaultConstructorMarker marker) {
      this((defaultsMask & 1) != 0 ? CreationExtras.Empty.b : initialExtras);
   }
}

package R;

/**
 * Holds one resource id constant; the class is abstract, so it is never instantiated.
 */
public abstract class ResourceIds {
   public static final int resourceId = 0x7f0a03a4;
}

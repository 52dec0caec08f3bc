package app.resources;

/**
 * Holds one fixed resource id assigned in the static initializer.
 */
public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131230873;
    }
}

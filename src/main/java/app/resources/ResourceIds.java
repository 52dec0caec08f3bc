/*
 * Exposes one drawable resource id as a constant, assigned in a static initializer.
 */
package app.resources;

import com.mineto.ace.kjv.R;

public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = R.drawable.resource_ids_placeholder;
    }
}

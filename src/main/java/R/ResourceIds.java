/*
 * Exposes the view-tree lifecycle-owner view id as a constant.
 */
package R;

import com.mineto.ace.kjv.R;

public abstract class ResourceIds {
   public static final int resourceId = R.id.view_tree_lifecycle_owner;
}

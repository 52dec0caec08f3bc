/*
 * Holds the view tag key under which the saved-state registry owner is stored on a view.
 */
package app.savedstate;

import com.mineto.ace.kjv.R;

public abstract class ViewTagIds {
    public static final int viewTagId = R.id.view_tree_saved_state_registry_owner;
}

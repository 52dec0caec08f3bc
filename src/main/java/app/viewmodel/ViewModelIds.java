/*
 * Exposes the view-tree ViewModel-store-owner view id as a constant.
 */
package app.viewmodel;

import com.mineto.ace.kjv.R;

public abstract class ViewModelIds {
   public static final int resourceId = R.id.view_tree_view_model_store_owner;
}

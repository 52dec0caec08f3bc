/*
 * Attaches a RestartOwner to a view as a tag under the shared key from ViewTagIds, so code walking
 * the view tree can find it.
 */
package app.savedstate;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewTreeOwners {

    public static final void set(View view, RestartOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(ViewTagIds.viewTagId, owner);
    }
}

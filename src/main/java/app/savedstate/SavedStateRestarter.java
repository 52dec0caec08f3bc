/*
 * Connects a SavedStateRegistry to a RestartOwner's lifecycle and runs its attach, restore and
 * save steps. performAttach must run while the owner is still INITIALIZED; it registers a
 * Recreator observer and attaches the registry. performRestore attaches first if needed and must
 * run before the owner reaches STARTED, and saveState writes the registry's state into the given
 * bundle. Instances are made through create, which checks the owner for null.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SavedStateRestarter {
    public static final Companion companion = new Companion(null);
    private final SavedStateRegistry savedStateController;
    /**
     * Set once performAttach succeeds, so performRestore skips a second attach.
     */
    private boolean attached;
    private final RestartOwner owner;

    public static final SavedStateRestarter create(RestartOwner owner) {
        return companion.create(owner);
    }

    private SavedStateRestarter(RestartOwner owner) {
        this.owner = owner;
        this.savedStateController = new SavedStateRegistry();
    }

    public final SavedStateRegistry getSavedStateController() {
        return this.savedStateController;
    }

    public final void performAttach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        // Any lifecycle state past INITIALIZED makes this throw.
        if (lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED) {
            lifecycle.addObserver(new Recreator(this.owner));
            this.savedStateController.performAttach$savedstate_release(lifecycle);
            this.attached = true;
        } else {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
    }

    public final void performRestore(Bundle savedState) {
        if (!this.attached) {
            this.performAttach();
        }

        Lifecycle lifecycle = this.owner.getLifecycle();
        // Restoring is allowed only in INITIALIZED and CREATED; at STARTED or later it throws.
        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            this.savedStateController.performRestore$savedstate_release(savedState);
        } else {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
        }
    }

    public final void saveState(Bundle outBundle) {
        Intrinsics.checkNotNullParameter(outBundle, "outBundle");
        // Delegates to the registry, which writes its providers' state into outBundle.
        this.savedStateController.performSave(outBundle);
    }

    public SavedStateRestarter(RestartOwner owner, DefaultConstructorMarker marker) {
        this(owner);
    }

    public static final class Companion {

        private Companion() {
        }

        public final SavedStateRestarter create(RestartOwner owner) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            return new SavedStateRestarter(owner, null);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

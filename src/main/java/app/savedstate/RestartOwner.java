package app.savedstate;

import androidx.savedstate.SavedStateRegistryOwner;

/**
 * An owner whose saved state a SavedStateRestarter keeps.
 */
public interface RestartOwner extends SavedStateRegistryOwner {
}

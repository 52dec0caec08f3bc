/*
 * Robolectric tests for the app's own activity-result contracts, saved-state restarter, view-model
 * factory builder and sign-in account cache. Each test builds its objects directly, drives them
 * through intents, lifecycle states or shared preferences, and checks the values or exceptions
 * that come back.
 */
package app.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModel;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.auth.signin.GoogleSignInCache;
import app.savedstate.RestartOwner;
import app.savedstate.SavedStateRestarter;
import app.savedstate.ViewTreeOwners;
import app.viewmodel.MutableCreationExtras;
import app.viewmodel.ViewModelInitializerBuilder;

import kotlin.jvm.internal.Reflection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void contractsBuildIntentsAndParseResults() {
        // The MIME types given to createIntent end up in EXTRA_MIME_TYPES of an
        // ACTION_OPEN_DOCUMENT intent.
        Intent open = new OpenDocument().createIntent(app, new String[]{"application/x-sqlite3"});
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("application/x-sqlite3", open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        Uri doc = Uri.parse("content://docs/1");
        // parseResult yields the chosen Uri only for RESULT_OK. A cancel gives null even when data
        // is present.
        assertEquals(doc, new OpenDocument().parseResult(Activity.RESULT_OK, new Intent().setData(doc)));
        assertNull(new OpenDocument().parseResult(Activity.RESULT_CANCELED, new Intent().setData(doc)));

        RequestMultiplePermissions permissions = new RequestMultiplePermissions();
        // Grant results are matched to permission names by index. 0 is
        // PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so a maps to true and b
        // to false.
        Intent granted = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[]{"a", "b"})
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[]{0, -1});
        Map<?, ?> result = permissions.parseResult(Activity.RESULT_OK, granted);
        assertEquals(Boolean.TRUE, result.get("a"));
        assertEquals(Boolean.FALSE, result.get("b"));
        // A cancelled request gives an empty map rather than null.
        assertTrue(permissions.parseResult(Activity.RESULT_CANCELED, granted).isEmpty());
        // An empty permission array answers at once with an empty map. A runtime permission that
        // is not granted gives null, meaning the request has to be launched.
        assertTrue(((Map<?, ?>) permissions.getSynchronousResult(app, new String[0]).getValue()).isEmpty());
        assertNull(permissions.getSynchronousResult(app, new String[]{"android.permission.RECORD_AUDIO"}));
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS",
                RequestMultiplePermissions.companion.buildRequestIntent(new String[]{"a"}).getAction());

        Intent data = new Intent("done");
        // The result code and the very same Intent instance are wrapped unchanged.
        ActivityResult activityResult = new StartActivityForResult().parseResult(Activity.RESULT_OK, data);
        assertEquals(Activity.RESULT_OK, activityResult.getResultCode());
        assertSame(data, activityResult.getData());
    }

    /**
     * A minimal owner whose saved-state registry comes from its restarter. restarter must
     * therefore be set right after construction, before anything asks for the registry.
     */
    static class Owner implements RestartOwner {
        /**
         * createUnsafe skips the main-thread checks that an ordinary LifecycleRegistry enforces.
         */
        final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);
        SavedStateRestarter restarter;

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override
        public SavedStateRegistry getSavedStateRegistry() {
            return restarter.getSavedStateController();
        }
    }

    @Test
    public void savedStateIsSavedAndRestoredThroughTheOwnersLifecycle() {
        Owner first = new Owner();
        first.restarter = SavedStateRestarter.create(first);
        // Restoring with null marks the registry as restored with no earlier state. That step
        // comes before providers are registered and state is saved.
        first.restarter.performRestore(null);
        Bundle value = new Bundle();
        value.putString("verse", "John 3:16");
        first.getSavedStateRegistry().registerSavedStateProvider("reader", () -> value);
        first.lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        Bundle saved = new Bundle();
        // Registered providers are asked for their bundles when state is saved into saved.
        first.restarter.saveState(saved);

        Owner second = new Owner();
        second.restarter = SavedStateRestarter.create(second);
        // The second owner restores from that bundle before reaching CREATED, then reads the entry
        // back under the provider's key.
        second.restarter.performRestore(saved);
        second.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        assertEquals("John 3:16", second.getSavedStateRegistry().consumeRestoredStateForKey("reader").getString("verse"));

        Owner started = new Owner();
        started.restarter = SavedStateRestarter.create(started);
        started.lifecycle.setCurrentState(Lifecycle.State.STARTED);
        // After the lifecycle has reached STARTED, performAttach must throw IllegalStateException.
        try {
            started.restarter.performAttach();
            throw new AssertionError("attached after INITIALIZED");
        } catch (IllegalStateException expected) {
            // only while INITIALIZED
        }

        View view = new View(app);
        // Setting the owner on a view makes the standard ViewTreeSavedStateRegistryOwner lookup
        // return that owner.
        ViewTreeOwners.set(view, second);
        assertSame(second, ViewTreeSavedStateRegistryOwner.get(view));
    }

    /**
     * Empty models: one is registered with the builder and one is not.
     */
    public static class VerseModel extends ViewModel {
    }

    public static class OtherModel extends ViewModel {
    }

    @Test
    public void theFactoryCreatesOnlyRegisteredViewModels() {
        ViewModelInitializerBuilder builder = new ViewModelInitializerBuilder();
        // The initializer is keyed by the Kotlin class object for VerseModel.
        builder.addInitializer(Reflection.getOrCreateKotlinClass(VerseModel.class), extras -> new VerseModel());
        MutableCreationExtras extras = new MutableCreationExtras();
        assertTrue(builder.build().create(VerseModel.class, extras) instanceof VerseModel);
        try {
            // No initializer exists for OtherModel, so create must throw IllegalArgumentException.
            builder.build().create(OtherModel.class, extras);
            throw new AssertionError("created an unregistered class");
        } catch (IllegalArgumentException expected) {
            // no initializer
        }
    }

    @Test
    public void theSignInCacheReadsTheLibrarysStoredAccount() {
        GoogleSignInCache cache = GoogleSignInCache.getInstance(app);
        // A fresh preferences file holds no account, so the cache returns null.
        assertNull(cache.getSignedInAccount());
        GoogleSignInAccount account = GoogleSignInAccount.zaa("42", null, "reader@example.com", "Reader", null, null, null,
                4_000_000_000L, "42", Collections.emptySet());
        // The string from zad() is stored under googleSignInAccount: plus the id, and the default
        // key names that id; the cache then returns the account.
        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "42").putString("googleSignInAccount:42", account.zad()).commit();
        assertEquals("reader@example.com", cache.getSignedInAccount().getEmail());
        // Replacing the stored value with invalid JSON makes the cache return null instead of
        // throwing.
        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("googleSignInAccount:42", "not json").commit();
        assertNull(cache.getSignedInAccount());
    }
}

package com.mineto.ace.kjv.run;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.mineto.ace.kjv.main.ActivityMain;
import com.mineto.ace.kjv.main.TTSService;

import libcore.content.type.MimeMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.Predicate;

/** What a phone brings that Robolectric leaves out: a speech engine and a media store that knows SQLite files. */
public final class TestDevice {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestDevice() {
    }

    /** Starts TTSService for binding, with an engine that speaks US English; returns the engine. */
    public static TextToSpeech speechEngine(Application app) {
        // Registered before the service is created, so the engine it builds already reports US
        // English as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TTSService service = Robolectric.buildService(TTSService.class).create().get();
        Intent intent = new Intent(app, TTSService.class);
        // After this, binding to TTSService through the app connects to this service instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, TTSService.class), service.onBind(intent));
        // This is the engine the service built in create(). It is the last one constructed, so no
        // other TextToSpeech may be made between create() and here.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not finish initialising on its own. Reporting SUCCESS is what
        // lets the service speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** The first view of that type in the tree, or null. */
    public static View find(View view, Class<?> type) {
        return find(view, type::isInstance);
    }

    /** The first view in the tree that passes the test, or null. */
    public static View find(View view, Predicate<View> test) {
        // Depth-first and pre-order, and the root itself is tested first. A matching parent wins
        // over its children, and earlier children win over later ones.
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The menu of the support action mode on screen, or null. */
    public static Menu actionModeMenu(Activity activity) {
        Object delegate = ((AppCompatActivity) activity).getDelegate();
        // The field is looked for on each class up the hierarchy, because the delegate's runtime
        // class may be a subclass of the one declaring it. If no class declares it, the loop ends
        // and null is returned.
        for (Class<?> c = delegate.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("mActionMode");
                field.setAccessible(true);
                ActionMode mode = (ActionMode) field.get(delegate);
                // Null when no action mode is showing.
                return mode == null ? null : mode.getMenu();
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Checks that the intent opens the reader at that book, chapter and verse. */
    public static void assertOpensReader(Intent intent, String key, int chapter, int verse) {
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        assertEquals(key, intent.getStringExtra("key"));
        // Missing extras read as 0, so an expected 0 also passes when the extra is absent. The
        // verse travels under "subchapter".
        assertEquals(chapter, intent.getIntExtra("chapter", 0));
        assertEquals(verse, intent.getIntExtra("subchapter", 0));
    }

    public static void sqliteMimeType() {
        // Maps the "sqlite3" extension to application/x-sqlite3. The supplier hands back this one
        // built map on every call.
        MimeMap mimeMap = MimeMap.getDefault().buildUpon().addMimeMapping("application/x-sqlite3", "sqlite3").build();
        MimeMap.setDefaultSupplier(() -> mimeMap);
    }
}

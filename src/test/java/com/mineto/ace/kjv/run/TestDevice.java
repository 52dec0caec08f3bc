package com.mineto.ace.kjv.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.mineto.ace.kjv.main.TTSService;

import libcore.content.type.MimeMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** What a phone brings that Robolectric leaves out: a speech engine and a media store that knows SQLite files. */
public final class TestDevice {
    private TestDevice() {
    }

    /** Starts TTSService for binding, with an engine that speaks US English; returns the engine. */
    public static TextToSpeech speechEngine(Application app) {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TTSService service = Robolectric.buildService(TTSService.class).create().get();
        Intent intent = new Intent(app, TTSService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, TTSService.class), service.onBind(intent));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    public static void sqliteMimeType() {
        MimeMap mimeMap = MimeMap.getDefault().buildUpon().addMimeMapping("application/x-sqlite3", "sqlite3").build();
        MimeMap.setDefaultSupplier(() -> mimeMap);
    }
}

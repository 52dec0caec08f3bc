/*
 * Shows a verse with a note field and offers two save modes, chosen by the "updating" extra. An
 * update rewrites only the note of the bookmark with the passed id. A new bookmark needs the verse
 * text to contain a match for BibleConstants.versePattern; with no match nothing is inserted. In
 * both modes the screen then closes.
 */
package com.mineto.ace.kjv.bookmark;

import app.bible.BibleConstants;
import app.bible.ZoomableActivity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mineto.ace.kjv.R;

import java.util.regex.Matcher;

/**
 * Saves a verse as a bookmark with an optional note, or changes the note of one being edited.
 */
public class ActivityBookMarkAdder extends ZoomableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_adder);
        setTitle(R.string.bookmark);
        String text = getIntent().getStringExtra("text");
        String volume = getIntent().getStringExtra("volume");
        // The "volumekey" extra is required. A one-digit key is padded, so "5" becomes "05", the
        // same form ActivityMain uses.
        String key = getIntent().getStringExtra("volumekey").trim();
        String volumeKey = key.length() == 1 ? "0" + key : key;
        boolean updating = getIntent().getBooleanExtra("updating", false);
        EditText note = findViewById(R.id.bookmark_note);
        if (updating) {
            note.setText(getIntent().getStringExtra("note"));
        }
        ((TextView) findViewById(R.id.bookmark_verse)).setText(volume + " " + text.trim());
        findViewById(R.id.bookmark_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.bookmark_save).setOnClickListener(v -> {
            BookmarksDbHelper db = new BookmarksDbHelper(this);
            if (updating) {
                // Volume, chapter, verse and text stay as stored. An absent id extra gives -1,
                // which matches no row.
                db.update(getIntent().getLongExtra("id", -1), note.getText().toString().trim());
            } else {
                Matcher m = BibleConstants.versePattern.matcher(text);
                if (m.find()) {
                    // Groups 1 and 2 become chapter and verse, and the trimmed rest after the
                    // match becomes the stored text. The list screen passes text in the form "C:V
                    // text".
                    db.insert(volumeKey, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                            text.substring(m.end()).trim(), note.getText().toString().trim());
                }
            }
            db.close();
            Toast.makeText(this, R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}

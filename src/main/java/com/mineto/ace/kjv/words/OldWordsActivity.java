/*
 * Shows a fixed layout under the update-notes title, with an up arrow in the action bar that
 * closes the screen; other menu items go to the superclass.
 */
package com.mineto.ace.kjv.words;

import app.bible.ZoomableActivity;

import android.os.Bundle;
import android.view.MenuItem;

import com.mineto.ace.kjv.R;

/**
 * The app's update notes.
 */
public class OldWordsActivity extends ZoomableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_words);
        setTitle(R.string.update_news_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes, returning to whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

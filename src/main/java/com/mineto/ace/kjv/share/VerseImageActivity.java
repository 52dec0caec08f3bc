/*
 * Renders a verse, prefixed with its book name, onto one of seven bundled backgrounds or onto an
 * image picked from the gallery. It shows the result in a preview ImageView and shares it through
 * ImageSaver. All paths share backgroundResId and customBitmap: a non-null customBitmap takes
 * precedence, and choosing a bundled background clears it. Both preview and share size a bundled
 * background to the ImageView's current width and height, so the first render waits for a global
 * layout pass, when those sizes are known. The buttons change this state and re-render through
 * updatePreview, and share repeats the same rendering for its output.
 */
package com.mineto.ace.kjv.share;

import app.bible.ZoomableActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.mineto.ace.kjv.R;

import app.image.ImageSaver;
import app.image.VerseImageRenderer;
import app.image.BitmapLoader;

public class VerseImageActivity extends ZoomableActivity {

    /**
     * Used when the launching intent carries no verse_text extra; in that case onCreate also keeps
     * the default bookName.
     */
    private String verseText = "The Lord is my shepherd; I shall not want.";

    private ImageSaver shareHelper;

    private ActivityResultLauncher<Intent> pickImageLauncher;

    private ImageView previewImage;

    /**
     * The order matches the first seven chooser labels in showBackgroundChooser, so a chooser
     * index maps straight to an entry here.
     */
    private int[] backgroundResIds = {
            R.drawable.bg1,
            R.drawable.bg2,
            R.drawable.bg3,
            R.drawable.bg4,
            R.drawable.bg5,
            R.drawable.bg6,
            R.drawable.bg7
    };

    // Start without a background
    private int backgroundResId;

    // Store currently selected custom background
    private Bitmap customBitmap = null;

    private String bookName = "Genesis";

    /**
     * Example: from 0 (no background yet) the next index is 0, giving bg1. From bg7 at index 6 it
     * is (6 + 1) % 7 = 0, wrapping to bg1, and an id not found in the array also restarts at bg1.
     */
    private void cycleBackground() {
        int nextIndex = 0;
        if (backgroundResId != 0) {
            int current = -1;
            for (int i = 0; i < backgroundResIds.length; i++) {
                if (backgroundResIds[i] == backgroundResId) {
                    current = i;
                    break;
                }
            }
            if (current != -1) {
                nextIndex = (current + 1) % backgroundResIds.length;
            }
        }
        backgroundResId = backgroundResIds[nextIndex];
        customBitmap = null; // reset custom selection when cycling
        // Without the reset above, updatePreview would keep drawing the custom image, since it
        // checks customBitmap first.
        updatePreview();
    }

    private void pickBackgroundFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The result arrives in the launcher callback set in onCreate, which loads the image and
        // re-renders.
        pickImageLauncher.launch(intent);
    }

    private void showBackgroundChooser() {
        String[] options = new String[]{
                "Book 1", "Book 2", "Color 1", "Cross 1",
                "Cross 2", "Gradient", "Love Theme", "Choose From Gallery..."
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Background");
        builder.setItems(options, (dialog, which) -> {
            // Indexes 0 to 6 select bundled backgrounds; index 7, the gallery option, equals the
            // array length and opens the picker.
            if (which < backgroundResIds.length) {
                backgroundResId = backgroundResIds[which];
                customBitmap = null;
                updatePreview();
            } else {
                pickBackgroundFromGallery();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create();
        builder.show();
    }

    private void updatePreview() {
        Bitmap preview;
        if (customBitmap != null) {
            // No target size is passed here; the bitmap was loaded using the preview's width and
            // height.
            preview = VerseImageRenderer.addVerseText(customBitmap, bookName + " " + verseText, this);
        } else {
            // Before layout the view reports 0x0, which is why onCreate defers the first call to a
            // global layout callback.
            int previewWidth = previewImage.getWidth();
            int previewHeight = previewImage.getHeight();

            Log.d("VerseImageActivity", "Update preview size: " + previewWidth + "x" + previewHeight);

            preview = VerseImageRenderer.createVerseImage(this, bookName + " " + verseText, backgroundResId, previewWidth, previewHeight);
        }
        previewImage.setImageBitmap(preview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra("verse_text")) {
                bookName = intent.getStringExtra("bookname");
                verseText = intent.getStringExtra("verse_text");
            }
        }

        // Get views by ID
        previewImage = findViewById(R.id.previewImage);

        // Logged before any layout pass, so it normally shows 0x0.
        Log.d("VerseImageActivity", "Preview ImageView size: " +
                previewImage.getWidth() + "x" + previewImage.getHeight());

        Button btnCycle = findViewById(R.id.btnCycle);
        Button btnChooseBackground = findViewById(R.id.btnChooseBackground);
        Button btnPickGallery = findViewById(R.id.btnPickImage);
        Button btnShare = findViewById(R.id.btnShareImage);

        // Setup helper
        shareHelper = new ImageSaver(this);

        // Init picker launcher

        pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick or a result without data leaves the current background
                    // unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri imageUri = result.getData().getData();
                        customBitmap = new BitmapLoader(this)
                                .loadUriBitmap(imageUri, previewImage.getWidth(), previewImage.getHeight());
                        updatePreview();
                    }
                }
        );

        // Wait for the preview ImageView to be ready

        previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first because global layout fires on every layout pass; this
                // limits the initial cycleBackground to a single call.
                previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log.d("VerseImageActivity", "Preview ImageView size: " + previewImage.getWidth() + "x" + previewImage.getHeight());
                // backgroundResId is still 0 here, so this shows bg1.
                cycleBackground();
            }
        });

        // Button click listeners

        btnCycle.setOnClickListener(v -> cycleBackground());

        btnChooseBackground.setOnClickListener(v -> showBackgroundChooser());

        btnPickGallery.setOnClickListener(v -> pickBackgroundFromGallery());

        btnShare.setOnClickListener(v -> {
            // Use previewImage width to match what's shown
            Bitmap shareBitmap;
            // Mirrors updatePreview's branching so the shared image matches the preview.
            if (customBitmap != null) {
                // Render the verse onto the custom bitmap
                shareBitmap = VerseImageRenderer.addVerseText(customBitmap, bookName + " " + verseText, this);
            } else {
                // Use the same dimensions as preview for output
                int previewWidth = previewImage.getWidth();
                int previewHeight = previewImage.getHeight();

                Log.d("VerseImageActivity", "Preview size: " + previewWidth + "x" + previewHeight);

                // Generate the bitmap with actual preview dimensions so what-you-see-is-what-you-share
                shareBitmap = VerseImageRenderer.createVerseImage(this,bookName + " " + verseText, backgroundResId,
                        previewWidth, previewHeight);
            }
            shareHelper.saveAndShare(shareBitmap);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow enabled in onCreate, and it closes the activity; every item,
        // handled or not, returns false.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        supportInvalidateOptionsMenu();
        return false;
    }
}

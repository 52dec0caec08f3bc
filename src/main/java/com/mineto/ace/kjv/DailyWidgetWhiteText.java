package com.mineto.ace.kjv;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import app.bible.BibleConstants;

import bible.favorites.FavoritesDbHelper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Implementation of App Widget functionality.
 */
public class DailyWidgetWhiteText extends AppWidgetProvider {

    /**
     * This is the same as DailyWidget except for the white-text layout, its view IDs and the
     * Color.WHITE text color. The two classes need to be kept in step by hand.
     */
    private RemoteViews buildRemoteViews(Context context, int appWidgetId, String line, int textSize, boolean showReloadButton) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mk11_a_widget_white);
        views.setTextViewText(R.id.the_verse_white_text, line);
        views.setTextColor(R.id.the_verse_white_text, Color.WHITE);
        views.setTextViewTextSize(R.id.the_verse_white_text, TypedValue.COMPLEX_UNIT_SP, textSize);

        Intent clickIntent = new Intent(context, ActivityWelcome.class);

        // Regex to parse book, chapter, and verse
        Matcher matcher = BibleConstants.versePattern.matcher(line.trim());
        Log.d("DailyWidgetWhiteText", "widget onupdate line :" + line);
        // A line that does not match the verse pattern opens book "01" chapter 1 verse 1. A line
        // that matches but names an unknown book gets no extras.
        if (matcher.find()) {
            // Extract key, chapter, and subchapter
            String book = line.substring(0, matcher.start()).trim();
            // Group 1 is the chapter and group 2 is the verse; both are parsed as ints below, so
            // they must be digits.
            String chapter = matcher.group(1);
            String verse = matcher.group(2);

            // Combined list of all books
            String[] oldTestament = context.getResources().getStringArray(R.array.book_title_list_old_testament);
            String[] newTestament = context.getResources().getStringArray(R.array.book_title_list_new_testament_t);
            // Index order is Old Testament followed by New Testament, matching the fixed indices
            // in findBookIndex.
            List<String> allBooks = new ArrayList<>(oldTestament.length + newTestament.length);
            Collections.addAll(allBooks, oldTestament);
            Collections.addAll(allBooks, newTestament);

            // Find book index
            int found = findBookIndex(book, allBooks);
            String key;

            if (found != -1) {
                // The key is the 1-based index padded to two digits, for example index 5 gives
                // "06" and index 63 gives "64".
                key = (found < 9 ? "0" : "") + (found + 1);
                clickIntent.putExtra("key", key);
                clickIntent.putExtra("chapter", Integer.parseInt(chapter));
                clickIntent.putExtra("subchapter", Integer.parseInt(verse));
                clickIntent.putExtra("verse_intent", line);
            } else {
                Log.w("DailyWidgetWhiteText", "Book not found: " + book);
            }
        } else {
            // Default to book 01, chapter 1, verse 1
            clickIntent.putExtra("key", "01");
            clickIntent.putExtra("chapter", 1);
            clickIntent.putExtra("subchapter", 1);
        }

        // The per-instance request code keeps each widget's tap target separate.
        // FLAG_UPDATE_CURRENT refreshes the extras.
        PendingIntent pendingClickIntent = PendingIntent.getActivity(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.the_verse_white_text, pendingClickIntent);


        Log.d("DailyWidgetWhiteText", "widget createRemoteViews setOnClickPendingIntent R.id.the_verse_white_text " + R.id.the_verse_white_text);
        views.setOnClickPendingIntent(R.id.button_next_white, getSelfPendingIntent(context, "automaticWidgetSyncButtonClick"));
        Log.d("DailyWidgetWhiteText", "widget createRemoteViews setOnClickPendingIntent R.id.button_next_white_widget " + R.id.button_next_white);
        views.setViewVisibility(R.id.button_next_white, showReloadButton ? VISIBLE : INVISIBLE);
        return views;
    }

    /**
     * Returns a random favorite verse from the user's saved favorites
     */
    private String getFavoriteVerse(Context context) {
        try {
            FavoritesDbHelper db = new FavoritesDbHelper(context);
            List<String> favorites = db.listAllFormatted();

            if (favorites.isEmpty()) {
                Log.w("DailyWidgetWhiteText", "No favorites found, falling back to quotes");
                return getRandomQuote(context);
            }

            // Pick a random favorite
            java.security.SecureRandom rnd = new java.security.SecureRandom();
            // The isEmpty check above ensures size > 0 for nextInt.
            return favorites.get(rnd.nextInt(favorites.size()));

        } catch (Exception e) {
            Log.e("DailyWidgetWhiteText", "Error getting favorite verse: " + e.getMessage());
            return getRandomQuote(context);
        }
    }

    /**
     * Returns a random quote from quotes.txt
     */
    private String getRandomQuote(Context context) {
        List<String> quotes = app.bible.LabelUtils.readAssetLines(context, "quotes.txt", "utf-8");
        if (quotes.isEmpty()) {
            Log.e("DailyWidgetWhiteText", "No lines found in quotes.txt");
            return "Error loading quote";
        }
        java.security.SecureRandom rnd = new java.security.SecureRandom();
        return quotes.get(rnd.nextInt(quotes.size()));
    }

    /**
     * Gets the appropriate widget text based on user preference
     */
    private String getWidgetText(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_preference_name),
                Context.MODE_PRIVATE
        );
        // The default is false, so quotes are shown until the user turns on favorites.
        boolean useFavorites = prefs.getBoolean("pref_widget_use_favorites", false);

        return useFavorites ? getFavoriteVerse(context) : getRandomQuote(context);
    }

    /**
     * Matches a book name to its index in the combined Bible books list.
     *
     * @param book     The parsed book name (e.g., "John", "3 John")
     * @param allBooks Combined list of all canonical books in the Bible
     * @return the index of the matched book, or -1 if no match is found
     */
    private int findBookIndex(String book, List<String> allBooks) {

        Log.d("DailyWidgetWhiteText", "getTargetIndex");
        // "John" and "1/2/3 John" are handled before the loop, because the two-way substring match
        // would otherwise return the first book containing "john".
        String input = book.trim().toLowerCase();

        // Special cases for ambiguous book names
        switch (input) {
            case "john":
                return 42; // The Gospel of John
            case "1 john":
                return 61; // 1 John
            case "2 john":
                return 62; // 2 John
            case "3 john":
                return 63; // 3 John
        }

        // Default loop
        for (int i = 0; i < allBooks.size(); i++) {
            String target = allBooks.get(i).toLowerCase().trim();

            // The first title, in list order, that contains or is contained by the input wins.
            if (target.contains(input) || input.contains(target)) {
                return i;
            }
        }

        // Could not find match
        return -1;
    }

    protected PendingIntent getSelfPendingIntent(Context context, String action) {
        Log.d("DailyWidgetWhiteText", "getPendingSelfIntent");
        // Construct an intent that will execute the AppWidget Provider
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // An explicit intent directed at the current class (the "self").
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action is read before the superclass handles the standard widget broadcasts.
        final String action = intent.getAction();
        super.onReceive(context, intent);
        Log.d("DailyWidgetWhiteText", "onReceive");

        if ("automaticWidgetSyncButtonClick".equals(action) || "favoriteButtonClick".equals(action)) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, DailyWidgetWhiteText.class);
            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("DailyWidgetWhiteText", "widget onupdate");
        // One line is chosen per update and shown on every instance of this provider.
        String line = getWidgetText(context);
        Log.d("DailyWidgetWhiteText", "widget onupdate line : " + line);

        // Retrieve widget text size from SharedPreferences (default = 22)
        android.content.SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        // The size is in sp and defaults to 22.
        int textSize = preferences.getInt("app_widget_text_size", 22);

        // Whether to show the refresh button
        boolean showRefreshButton = preferences.getBoolean(BibleConstants.prefShowWidgetRefreshButton, true);

        // Update all widget instances
        for (int appWidgetId : appWidgetIds) {
            // Build the widget using the helper
            RemoteViews remoteViews = buildRemoteViews(context, appWidgetId, line, textSize, showRefreshButton);

            // Call update in the App Widget Manager to reflect changes
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}

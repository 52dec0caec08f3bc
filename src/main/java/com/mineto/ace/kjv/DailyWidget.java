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
 * Daily Bible Verse (or Quotes) Widget
 */
public class DailyWidget extends AppWidgetProvider {

    /**
     * Builds one widget instance. The text and its size come from the caller. Tapping the text
     * opens ActivityWelcome at the parsed book, chapter and verse, and the next button sends a
     * refresh broadcast back to this provider.
     */
    private RemoteViews buildRemoteViews(Context context, int appWidgetId, String line, int textSize, boolean showReloadButton) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mk11_a_widget);
        views.setTextViewText(R.id.the_verse, line);
        views.setTextColor(R.id.the_verse, Color.BLACK);
        views.setTextViewTextSize(R.id.the_verse, TypedValue.COMPLEX_UNIT_SP, textSize);

        Intent clickIntent = new Intent(context, ActivityWelcome.class);

        // Regex to parse book, chapter, and verse
        Matcher matcher = BibleConstants.versePattern.matcher(line.trim());
        // A line that does not match the verse pattern, such as a quote, opens book "01" chapter 1
        // verse 1. A line that matches but names an unknown book gets no extras at all.
        if (matcher.find()) {
            // Extract key, chapter, and subchapter
            String book = line.substring(0, matcher.start()).trim();
            // Group 1 is the chapter and group 2 is the verse; both are passed through
            // Integer.parseInt below, so the pattern must capture digits only.
            String chapter = matcher.group(1);
            String verse = matcher.group(2);

            // Combined list of all books
            String[] oldTestament = context.getResources().getStringArray(R.array.book_title_list_old_testament);
            String[] newTestament = context.getResources().getStringArray(R.array.book_title_list_new_testament_t);
            // Index order is Old Testament followed by New Testament, and findBookIndex depends on
            // that order.
            List<String> allBooks = new ArrayList<>(oldTestament.length + newTestament.length);
            Collections.addAll(allBooks, oldTestament);
            Collections.addAll(allBooks, newTestament);

            // Find book index
            String key;
            int found = findBookIndex(book, allBooks);

            if (found != -1) {
                // The key is the 1-based index padded to two digits. Index 0 gives "01", index 8
                // gives "09", and index 42 gives "43".
                key = (found < 9 ? "0" : "") + (found + 1);
                clickIntent.putExtra("key", key);
                clickIntent.putExtra("chapter", Integer.parseInt(chapter));
                clickIntent.putExtra("subchapter", Integer.parseInt(verse));
                clickIntent.putExtra("verse_intent", line);
            } else {
                Log.w("DailyWidget", "Book not found: " + book);
            }
        } else {
            // Default to book 01, chapter 1, verse 1
            clickIntent.putExtra("key", "01");
            clickIntent.putExtra("chapter", 1);
            clickIntent.putExtra("subchapter", 1);
        }

        // appWidgetId is used as the request code, so each instance keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras on the next update.
        PendingIntent pendingClickIntent = PendingIntent.getActivity(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.the_verse, pendingClickIntent);
        views.setOnClickPendingIntent(R.id.button_next, getSelfPendingIntent(context, "automaticWidgetSyncButtonClick"));
        views.setViewVisibility(R.id.button_next, showReloadButton ? VISIBLE : INVISIBLE);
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
                Log.w("DailyWidget", "No favorites found, falling back to quotes");
                return getRandomQuote(context);
            }

            // Pick a random favorite
            java.security.SecureRandom rnd = new java.security.SecureRandom();
            // SecureRandom.nextInt(n) needs n > 0, which the isEmpty check above guarantees.
            return favorites.get(rnd.nextInt(favorites.size()));

        } catch (Exception e) {
            Log.e("DailyWidget", "Error getting favorite verse: " + e.getMessage());
            return getRandomQuote(context);
        }
    }

    /**
     * Returns a random quote from quotes.txt
     */
    private String getRandomQuote(Context context) {
        // If the list is empty, a fixed error string is shown in place of a quote.
        List<String> quotes = app.bible.LabelUtils.readAssetLines(context, "quotes.txt", "utf-8");
        if (quotes.isEmpty()) {
            Log.e("DailyWidget", "No lines found in quotes.txt");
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
        // The default is false, so quotes are used until the user turns on favorites.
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

        // Fixed returns for the John books come before the substring loop, which would otherwise
        // match "john" inside "1 John" and similar names. The returned indices assume the Gospel
        // of John sits at position 42 and 1–3 John at 61–63 in the combined list.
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

            // The match is two-way substring and returns the first hit in list order. An
            // abbreviation can match a longer title, and a longer input can match a shorter title
            // that it contains.
            if (target.contains(input) || input.contains(target)) {
                return i;
            }
        }

        // Could not find match
        return -1;
    }

    protected PendingIntent getSelfPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Request code 0 and no extras are used. The action string is what tells the receiver
        // which broadcast this is.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The action is read before super.onReceive, which also handles the standard widget
        // broadcasts.
        super.onReceive(context, intent);

        // Either custom action redraws every placed instance of this provider with new text.
        if ("automaticWidgetSyncButtonClick".equals(action) || "favoriteButtonClick".equals(action)) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, DailyWidget.class);
            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("DailyWidget", "widget onupdate");
        // One line is picked per update and shared by all instances, so every copy of the widget
        // shows the same text.
        String line = getWidgetText(context);
        Log.d("DailyWidget", "widget onupdate line : " + line);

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

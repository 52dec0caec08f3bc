/*
 * Shared constants: regex patterns for finding "chapter:verse" references and splitting a line at
 * its first space, fixed RGB colours for the two display themes, and the keys under which
 * preferences are stored.
 */
package app.bible;

import android.graphics.Color;

import java.util.regex.Pattern;

/**
 * Shared patterns, colors and preference keys.
 *
 */
public abstract class BibleConstants {
    /**
     * Matches the first run of digits, a colon and digits, with the chapter in group 1 and the
     * verse in group 2, e.g. "3:16 For God" gives "3" and "16".
     */
    public static final Pattern versePattern = Pattern.compile("(\\d+):(\\d+)");
    public static final Pattern spacePattern = Pattern.compile(" ");
    public static final int accentColor = Color.parseColor("#FF8C00");
    public static final int skyColor = Color.parseColor("#87CEEB");
    /**
     * The red part is parsed as hex, so "ff" is 255, while green and blue are parsed as decimal
     * 22, giving rgb(255, 22, 22).
     */
    public static final int redColor = (android.graphics.Color.rgb(Integer.parseInt("ff", 16), Integer.parseInt("22", 10), Integer.parseInt("22", 10)));
    public static final int darkRedColor = android.graphics.Color.rgb(222, 22, 22);
    public static final int goldColor = android.graphics.Color.rgb(255, 215, 0); // FFD700
    /**
     * Parses to rgb(255, 174, 24), since only the red part is hex.
     */
    public static final int orangeTextColor = (android.graphics.Color.rgb(Integer.parseInt("ff", 16), Integer.parseInt("174", 10), Integer.parseInt("24", 10)));
    public static final int verseNumberColor = orangeTextColor;
    public static final int darkTextColor = android.graphics.Color.rgb(21, 22, 22);
    public static final int lightGray = android.graphics.Color.rgb(229, 229, 229);
    public static final int mediumGray = android.graphics.Color.rgb(221, 221, 221);

    /**
     * name of the preference for showing the list view scrollbar
     */
    public static String prefScrollbarEnabled = "pref_listview_scrollbar_enabled";
    /** name of preferences for showing refresh button on widget */
    public static String prefShowWidgetRefreshButton = "pref_show_app_widget_refresh_button";
    public static String prefWidgetUseFavorites = "pref_widget_use_favorites";
    public static String prefShowOldReadingByError = "pref_show_old_daily_reading_by_error";
    public static String prefShowSearchGrouping = "show_search_result_grouping";
}

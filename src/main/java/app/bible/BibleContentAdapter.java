/*
 * Adapter for a list of verse lines, where each item is a CharSequence that normally starts with a
 * "chapter:verse" reference. The constructor builds a book-name-to-position map and reads text
 * size, selected colour, background darkness and text brightness from the preference file once.
 * The font is read again on every getView. getView reuses or inflates a TextView, sets size, font
 * and the favorite icon, picks background and text colours from the activity theme and the
 * selection, and then bindVerse sets spanned text. setVerses swaps the data and clears the
 * selection. loadRedWords fills redWords from asset files for a fixed set of book numbers.
 */
package app.bible;

import com.mineto.ace.kjv.R;

import bible.favorites.FavoritesDbHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * List adapter that renders one verse string per row, colouring verse references, optional word
 * highlights and a favorite icon; colours depend on whether the activity uses the BibleOneMedium
 * theme.
 */
public class BibleContentAdapter extends BaseAdapter {

    /**
     * Its themeResId chooses the palette: BibleOneMedium uses preference-driven grays, and any
     * other theme uses fixed light colours.
     */
    protected final ZoomableActivity activity;
    /**
     * When this is null, no favorite icon is drawn, even if showHighlightIcon is true.
     */
    public FavoritesDbHelper highlightStore;
    /**
     * Holds CharSequence items. setVerses clears the list it replaces, so any other holder of that
     * list sees it emptied.
     */
    protected List verses = new ArrayList();
    /** layout used when creating item views */
    private int itemLayoutId = R.layout.text_view_no_lock;
    /**
     * Used only under the BibleOneMedium theme. It defaults to rgb(91, 92, 94).
     */
    private final int selectedColor;
    /**
     * Keyed as "<book number> <reference>", e.g. "40 5:3", with the trimmed verse text as the
     * value.
     */
    protected Map redWords;
    public boolean showHighlightIcon;
    /** translation passed to the favorites lookup */
    public String translation;
    /**
     * Holds Integer row positions. contains(position) in getView autoboxes the int, so the entries
     * must be Integers for a match.
     */
    private List selectedItems = new ArrayList();
    private int textSize = 22;
    /**
     * Keyed by the trimmed leading "chapter:verse" of a row. Each value is a list of words joined
     * by "###".
     */
    public Map wordHighlights;
    public boolean highlightWords = false;
    /**
     * Percentages turned into colours by LabelUtils under the BibleOneMedium theme. They default
     * to 90 and 70 when not stored.
     */
    int backgroundDarkness = 90;
    int textBrightness = 70;
    /**
     * Maps book names to 1-based positions in canonical order.
     */
    protected Map positions;

    public BibleContentAdapter(ZoomableActivity activity) {
        super();
        this.activity = activity;
        this.positions = new HashMap();
        {
            Resources resources = activity.getResources();
            String[] otBooks = resources.getStringArray(R.array.cu_old_testament_books_array);
            // The Old Testament names take 1..n. The New Testament names continue from n+1, e.g.
            // with 39 Old Testament names the first New Testament name maps to 40.
            for (int i = 0; i < otBooks.length; i++) {
                this.positions.put(otBooks[i], i + 1);
            }
            String[] ntBooks = resources.getStringArray(R.array.cu_new_testament_books_array);
            for (int i = 0; i < ntBooks.length; i++) {
                this.positions.put(ntBooks[i], otBooks.length + i + 1);
            }
        }
        // These values are read only here, so later preference changes reach a row only through a
        // new adapter, or through setTextSize for the size.
        SharedPreferences prefs = this.activity.getSharedPreferences(activity.getString(R.string.pref_file_name),
                Context.MODE_PRIVATE);
        textSize = prefs.getInt("listTextSize", 22);
        selectedColor = prefs.getInt("pref_selected_background_color",
                Color.rgb(91, 92, 94));
        backgroundDarkness = prefs.getInt("pref_background_darkness",
                90);
        Log.d("BibleContentAdapter", "darkness: " + backgroundDarkness);
        textBrightness = prefs.getInt("pref_text_brightness",
                70);
        Log.d("BibleContentAdapter", "textBrightness: " + textBrightness);
    }

    /**
     * Looks up the stored family name on every call and maps it to a built-in or bundled typeface.
     * Any name not listed gets Typeface.DEFAULT.
     */
    private void applyFont(TextView textView) {
        SharedPreferences preferences = this.activity.getSharedPreferences(
                this.activity.getString(R.string.pref_file_name),
                Context.MODE_PRIVATE);
        String familyName = preferences.getString("pref_font_family", "System Default");
        Typeface typeface;
        switch (familyName) {
            case "Serif":
                typeface = Typeface.SERIF;
                break;
            case "Sans Serif":
                typeface = Typeface.SANS_SERIF;
                break;
            case "Monospace":
                typeface = Typeface.MONOSPACE;
                break;
            case "Noto Sans":
                typeface = ResourcesCompat.getFont(this.activity, R.font.noto_sans);
                break;
            case "Lora":
                typeface = ResourcesCompat.getFont(this.activity, R.font.lora);
                break;
            case "Inter Variable":
                typeface = ResourcesCompat.getFont(this.activity, R.font.inter_variable);
                break;
            case "EB Garamond":
                typeface = ResourcesCompat.getFont(this.activity, R.font.eb_garamond);
                break;
            case "Crimson Pro":
                typeface = ResourcesCompat.getFont(this.activity, R.font.crimson_pro);
                break;
            case "Playfair Display":
                typeface = ResourcesCompat.getFont(this.activity, R.font.playfair_display);
                break;
            case "Merriweather 120pt":
                typeface = ResourcesCompat.getFont(this.activity, R.font.merriweather_120pt_regular);
                break;
            // The default label falls through into the "System Default" case.
            default:
            case "System Default":
                typeface = Typeface.DEFAULT;
                break;
        }
        textView.setTypeface(typeface);
    }

    public List getVerses() {
        return verses;
    }

    /**
     * highlight favorite verses
     *
     * @return FavoritesDbHelper object
     */
    public FavoritesDbHelper getHighlightStore() {
        return this.highlightStore;
    }

    public int getItemLayoutId() {
        return itemLayoutId;
    }

    public List getSelectedItems() {
        return selectedItems;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Rebuilds redWords from "<book>_red.txt" assets for the given Integer book numbers. Each line
     * is split at its first space into reference and text, e.g. the line "5:3 Blessed are" in book
     * 40 is stored as "40 5:3" -> "Blessed are". An IOException ends reading for that book without
     * error, and the books read earlier stay in the map.
     */
    public void loadRedWords(Activity activity, List books) {
        this.redWords = new HashMap();
        for (Object object : books) {
            int book = (Integer) object;
            // Only these book numbers are looked up. Every other book is skipped without opening
            // an asset.
            if (book != 40 && book != 41 && book != 42 && book != 43 && book != 44 && book != 46 && book != 47 && book != 54 && book != 66)
                continue;
            String fileName = book + "_red.txt";
            BufferedReader bufferedReader = null;
            try {
                InputStream inputStream = activity.getAssets().open(fileName);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, activity.getResources().getString(
                        R.string.encoding));
                bufferedReader = new BufferedReader(inputStreamReader, 10240);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] verse = BibleConstants.spacePattern.split(line, 2);
                    // Lines without a space have no text part and are dropped.
                    if (verse.length != 2) continue;
                    String key = book + " " + verse[0].trim();
                    String value = verse[1].trim();
                    this.redWords.put(key, value);
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public int getCount() {
        return verses.size();
    }

    @Override
    public Object getItem(int position) {
        return verses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old icon and colours, so every visual property is set again
        // below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(itemLayoutId, parent, false);
        }
        CharSequence verse = (CharSequence) verses.get(position);
        TextView textView = (TextView) convertView;
        textView.setTextSize(getTextSize());
        applyFont(textView);
        // Clears an icon left from a recycled row before deciding whether this verse is a
        // favorite.
        textView.setCompoundDrawables(null, null, null, null);
        Drawable icon;

        if (showHighlightIcon && this.highlightStore != null) {
            // Only the first reference in the row is used. Its chapter and verse strings, together
            // with translation, form the favorite lookup.
            Matcher matcher = BibleConstants.versePattern.matcher(verse);
            if (matcher.find()) {
                String chapter = matcher.group(1);
                String verseNum = matcher.group(2);
                if (this.highlightStore.hasFavorite(this.translation, chapter, verseNum)) {
                    icon = activity.getDrawable(R.drawable.ic_favorite);
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    textView.setCompoundDrawables(null, null, icon, null);
                }
            }
        }

        // The selected row gets selectedColor with dark-theme text, or gold with dark text on the
        // light theme. Other rows get the darkness-based gray or light gray.
        if (activity.themeResId == R.style.BibleOneMedium) {
            if (this.getSelectedItems().contains(position)) {
                textView.setBackgroundColor(selectedColor);
                textView.setTextColor(LabelUtils.grayFromPercent(textBrightness));
            } else {
                textView.setBackgroundColor(LabelUtils.invertedGrayFromPercent(backgroundDarkness));
                textView.setTextColor(LabelUtils.grayFromPercent(textBrightness));
            }
        } else {
            if (this.getSelectedItems().contains(position)) {
                textView.setBackgroundColor(BibleConstants.goldColor);
            } else {
                textView.setBackgroundColor(BibleConstants.lightGray);
            }
            textView.setTextColor(BibleConstants.darkTextColor);
        }
        // Runs last so that its colour spans draw over the plain text colour set above.
        this.bindVerse(verse, textView);
        return textView;
    }

    /**
     * Passing the list the adapter already holds would empty it, because clear runs before the
     * assignment.
     */
    public void setVerses(List verses) {
        if (this.verses != null) {
            this.verses.clear();
        }
        this.verses = verses;
        // Selected positions refer to rows of the old list, so they are dropped.
        this.getSelectedItems().clear();
    }

    /**
     * Colours every reference match in the trimmed text: orange on BibleOneMedium, blue otherwise.
     * Only a match at index 0 sets chapVerse, the text after it and its end offset. For example,
     * "3:16 For God" gives chapVerse "3:16", verseContent " For God" and versePos 4. A row without
     * a leading reference keeps chapVerse empty.
     */
    protected void bindVerse(CharSequence verse, TextView view) {
        String string = verse.toString().trim();
        SpannableStringBuilder spannable = new SpannableStringBuilder(string);
        Matcher m = BibleConstants.versePattern.matcher(string);
        String chapVerse = "";
        String verseContent = "";
        int versePos = 0;
        while (m.find()) {
            int start = m.start();
            int end = m.end();

            if (start == 0) {
                chapVerse = string.substring(start, end);
                verseContent = string.substring(end);
                versePos = end;
            }

            int color;
            if (activity.themeResId == R.style.BibleOneMedium) {
                color = BibleConstants.orangeTextColor;

            } else {
                color = Color.BLUE;
            }
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // Word highlights apply only when highlightWords is on and the map has an entry for this
        // row's leading reference.
        if (this.highlightWords) {
            if (this.wordHighlights != null && this.wordHighlights.size() > 0) {
                if (this.wordHighlights.containsKey(chapVerse.trim())) {
                    String[] words = ((String) this.wordHighlights.get(chapVerse.trim())).split("###");
                    for (int i = 0; i < words.length; ++i) {
                        String word = words[i];
                        // The marker "wholewhole", in any case, colours everything after the
                        // reference and stops processing further words.
                        if (word

                                .equalsIgnoreCase("wholewhole")) {
                            spannable.setSpan(new ForegroundColorSpan(
                                            this.getItemLayoutId() == R.layout.text_view_no_lock ? BibleConstants.redColor : BibleConstants.darkRedColor),
                                    versePos, versePos + verseContent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                        }
                        // A word not found is skipped. Otherwise only its first case-sensitive
                        // occurrence is coloured, in red for the text_view_no_lock layout and dark
                        // red for any other.
                        if (string.indexOf(word) <= -1)
                            continue;
                        spannable.setSpan(new ForegroundColorSpan(
                                        this.getItemLayoutId() == R.layout.text_view_no_lock ? BibleConstants.redColor : BibleConstants.darkRedColor),
                                string.indexOf(word), string.indexOf(word) + word.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        view.setText(spannable);
    }

    public void setItemLayoutId(int id) {
        itemLayoutId = id;
    }

    public void setSelectedItems(List selectedItems) {
        this.selectedItems = selectedItems;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}

/*
 * Turns a flat list of search-result lines into a RecyclerView list grouped by book, with a header
 * row before each book's lines and a section name for the fast-scroll bubble. setData must run
 * first: it groups lines into sectionsMap in book-list order and flattens them into items, while
 * lines keeps the raw list used to work out each header's position range. Each verse row is bound
 * through highlightText, which rebuilds the line as reference plus text, colors the reference,
 * adds red-letter spans from redLetterMap when enabled, and then marks query matches. Colors, text
 * size and font come from shared preferences read once in the constructor, and row backgrounds
 * reflect the positions held in selectedItems.
 */
package com.mineto.ace.kjv.search;

import app.bible.BibleConstants;
import app.bible.LabelUtils;
import app.bible.ZoomableActivity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mineto.ace.kjv.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Two view types share one list: type 0 rows are book-name strings and type 1 rows are raw result
 * lines; implementing SectionedAdapter lets the fast-scroll bar ask getSectionName for its bubble
 * text.
 */
public class GroupedSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Highlight color used when the search-result color preference has never been set.
     */
    private static final int defaultColor = Color.parseColor("#0099cc");
    private final ZoomableActivity host;
    private String query;
    private String fontFamily;
    /**
     * Flattened rows built by setData: each book name followed by that book's result lines, in
     * book-list order.
     */
    private final List items = new ArrayList<>();
    /**
     * Book name to its result lines; as a LinkedHashMap it iterates in insertion order, which
     * setData makes the book-list order.
     */
    private final Map sectionsMap = new LinkedHashMap<>();
    /**
     * Adapter positions of selected rows; onBindViewHolder checks contains(position) with a boxed
     * int, so entries must be Integer positions.
     */
    private final List selectedItems = new ArrayList<>();
    /**
     * Book name to the number of kept result lines, rebuilt by setData and shown in each header.
     */
    private final Map verseCounts = new HashMap<>();
    /**
     * Titles from the first title array followed by the second, so the book number N at the start
     * of a result line maps to index N - 1.
     */
    private List bookNames;
    private OnItemClickListener listener;
    private int textSize = 22;
    private int highlightColor = defaultColor;
    private boolean redLetterEnabled = false;
    /**
     * Keys are the book number, a space and the reference; values are that verse's red phrases
     * separated by ###. Null until loadRedLetterFiles runs.
     */
    private Map redLetterMap;
    /**
     * The raw list last passed to setData, including lines setData dropped; findBookPosition
     * indexes into it.
     */
    private List lines;
    private int selectedBackgroundColor;
    private int backgroundDarkness = 90;
    private int textBrightness = 70;

    public GroupedSearchAdapter(ZoomableActivity host, String pQuery) {
        this.host = host;
        query = pQuery;
        bookNames = new ArrayList<>();
        bookNames.addAll(Arrays.asList(host.getResources().getStringArray(R.array.book_title_list_old_testament)));
        bookNames.addAll(Arrays.asList(host.getResources().getStringArray(R.array.book_title_list_new_testament_t)));

        SharedPreferences prefs = host.getSharedPreferences(host.getString(
                R.string.pref_file_name),
                Context.MODE_PRIVATE);
        if (prefs.contains("n11_pref_search_result_color")) {
            highlightColor = prefs.getInt("n11_pref_search_result_color", defaultColor);
        }
        textSize = prefs.getInt("listTextSize", 22);
        selectedBackgroundColor =
                prefs.getInt("pref_selected_background_color", Color.rgb(91, 92, 94));
        backgroundDarkness = prefs.getInt("pref_background_darkness", 90);
        textBrightness = prefs.getInt("pref_text_brightness", 70);
        // Font name matched against the labels in applyTypeface; any other value falls back to the
        // default typeface.
        fontFamily = prefs.getString("pref_font_family", "System Default");
    }

    private void applyTypeface(TextView target) {
        Typeface typeface = switch (fontFamily) {
            case "Serif" -> Typeface.SERIF;
            case "Sans Serif" -> Typeface.SANS_SERIF;
            case "Monospace" -> Typeface.MONOSPACE;
            case "Crimson Pro" -> ResourcesCompat.getFont(host, R.font.crimson_pro);
            case "EB Garamond" -> ResourcesCompat.getFont(host, R.font.eb_garamond);
            case "Inter Variable" -> ResourcesCompat.getFont(host, R.font.inter_variable);
            default -> Typeface.DEFAULT;
        };
        target.setTypeface(typeface);
    }

    /**
     * Expects a line with a double space and a reference match; anything else is shown unchanged.
     * The rest is rebuilt as title, space, reference, newline, text: for a line starting "43" the
     * title at index 42 is used, and endReference is the length of title, space and reference, so
     * the newline sits at index endReference.
     */
    private void highlightText(String input, TextView textView) {
        if (!(input.indexOf("  ") > -1)) {
            textView.setText(input);
            return;
        }

        Matcher matcher = BibleConstants.versePattern.matcher(input);

        if (!matcher.find()) {
            textView.setText(input);
            return;
        }

        int start = matcher.start();
        int end = matcher.end();

        String bookNumberStr = input.substring(0, start).trim();
        String result = input.substring(start, end).trim();
        String text = input.substring(end).trim();

        // Throws NumberFormatException if the text before the reference is not an integer, and
        // IndexOutOfBoundsException if it falls outside 1 to bookNames.size().
        int chapIndex = Integer.parseInt(bookNumberStr);
        String book = (String) bookNames.get(chapIndex - 1);

        String fText = book + " " + result + "\n" + text;
        SpannableStringBuilder builder = new SpannableStringBuilder(fText);
        int endReference = (book + " " + result).length();

        // Applied before the query spans, so both kinds of span can cover the same characters.
        applyRedLetter(builder, bookNumberStr, result, text, endReference);

        builder.setSpan(
                new ForegroundColorSpan(BibleConstants.orangeTextColor),
                0,
                endReference,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        String originalLower = query.toLowerCase();
        String fTextLower = fText.toLowerCase();
        int wordPos;

        // Exact-case matches are emphasized; case-insensitive matches get a dimmer color.
        int searchPos = endReference;
        // Scanning starts after the reference so titles and reference numbers are never
        // highlighted. Each pass finds the next exact and next case-insensitive match and takes
        // the earlier, with a tie going to the exact style. Example: query "God" in "god ... God"
        // first gives a dim span over "god", then both searches land on "God", which gets the full
        // color at 1.5 times size.
        while (searchPos < fText.length()) {
            int origPos = fText.indexOf(query, searchPos);
            int lowerPos = fTextLower.indexOf(originalLower, searchPos);

            int actualPos;
            boolean isOriginal;

            // If only one search found something its position is used; if neither did, actualPos
            // is -1 and the loop ends below.
            if (origPos == -1 || lowerPos == -1) {
                actualPos = (origPos != -1) ? origPos : lowerPos;
                isOriginal = origPos != -1;
            } else {
                isOriginal = origPos <= lowerPos;
                actualPos = isOriginal ? origPos : lowerPos;
            }

            if (actualPos == -1) {
                break;
            }

            if (isOriginal) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(highlightColor);
                int queryEnd = actualPos + query.length();
                builder.setSpan(colorSpan, actualPos, queryEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
                builder.setSpan(sizeSpan, actualPos, queryEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                // Same RGB with alpha scaled to 80%, so a fully opaque 255 becomes 204.
                int modifiedColor = Color.argb(
                        (int) (Color.alpha(highlightColor) * 0.8f),
                        Color.red(highlightColor),
                        Color.green(highlightColor),
                        Color.blue(highlightColor));

                builder.setSpan(
                        new ForegroundColorSpan(modifiedColor),
                        actualPos,
                        actualPos + query.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // Resumes after the matched span, so overlapping occurrences are not marked again.
            searchPos = actualPos + query.length();
        }

        // For multi-word queries, also highlight each word longer than two characters.
        if (query.trim().contains(" ")) {
            // Example: "in the beginning" splits into three words; "in" is skipped and every
            // occurrence of "the" and "beginning" gets the dimmed color, including occurrences
            // inside longer words such as "them".
            String[] queryWords = query.trim().split("\\s+");
            for (String word : queryWords) {
                if (word.length() <= 2) {
                    continue;
                }

                String wordLower = word.toLowerCase();
                searchPos = endReference;

                while (searchPos < fText.length()) {
                    int origPos = fText.indexOf(word, searchPos);
                    int lowerPos = fTextLower.indexOf(wordLower, searchPos);

                    if (origPos == -1 || lowerPos == -1) {
                        wordPos = (origPos != -1) ? origPos : lowerPos;
                    } else {
                        // Words are always dimmed, so unlike the full-query loop only the earlier
                        // position matters.
                        wordPos = Math.min(origPos, lowerPos);
                    }

                    if (wordPos == -1) {
                        break;
                    }

                    int modifiedColor = Color.argb(
                            (int) (Color.alpha(highlightColor) * 0.8f),
                            Color.red(highlightColor),
                            Color.green(highlightColor),
                            Color.blue(highlightColor));
                    builder.setSpan(
                            new ForegroundColorSpan(modifiedColor),
                            wordPos,
                            wordPos + word.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    searchPos = wordPos + word.length();
                }
            }
        }

        textView.setText(builder);
    }

    /**
     * Colors red the parts listed in redLetterMap under token, space, reference, the key form
     * loadRedLetterFiles builds, so token must be the book number. startAt is the index of the
     * newline in builder.
     */
    private void applyRedLetter(
            SpannableStringBuilder builder, String token, String reference, String text, int startAt) {
        if (!redLetterEnabled || redLetterMap == null || redLetterMap.isEmpty()) {
            return;
        }
        String keyStr = token + " " + reference;
        if (!redLetterMap.containsKey(keyStr)) {
            return;
        }

        String redText = (String) redLetterMap.get(keyStr);
        String[] parts = new String[0];

        if (redText != null) {
            parts = redText.split("###");
        }

        for (String part : parts) {
            // This marker colors everything from the newline to the end and stops processing any
            // further parts.
            if (part.equalsIgnoreCase("wholewhole")) {
                builder.setSpan(
                        new ForegroundColorSpan(BibleConstants.redColor),
                        startAt,
                        startAt + ("\n" + text).length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return;
            }

            if (text.contains(part)) {
                // Offsets are measured in newline plus text so adding startAt lands in builder:
                // with startAt 10 and a part at index 4 of text, indexOf gives 5 and the span
                // starts at 15. Only the first occurrence of each part is colored.
                int startPos = ("\n" + text).indexOf(part);
                builder.setSpan(
                        new ForegroundColorSpan(BibleConstants.redColor),
                        startPos + startAt,
                        startPos + startAt + part.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Also rebinds every row so the selection background is removed.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns a book-name header or a raw result line, or null for a position outside items.
     */
    public Object getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public List getLines() {
        return lines;
    }

    /**
     * Returns the live list, so changes a caller makes show up the next time the affected rows are
     * bound.
     */
    public List getSelectedItems() {
        return selectedItems;
    }

    /**
     * Returns the index in lines of the first line whose trimmed text starts with the book's
     * number and a space; the title at index 42 matches lines starting "43 ". A name not in
     * bookNames becomes number 0. Requires setData to have set lines.
     */
    public int findBookPosition(String book) {
        if (book == null || book.isEmpty()) {
            return -1;
        }
        int index = bookNames.indexOf(book) + 1;
        String targetIndex = index + "";
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.get(i)).trim();
            if (line.startsWith(targetIndex + " ")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Count recorded by setData; on API 24 and later an unknown book gives 0.
     */
    public int getVerseCount(String pBook) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (int) verseCounts.getOrDefault(pBook, 0);
        }
        return (int) verseCounts.get(pBook);
    }

    /**
     * Replaces redLetterMap with entries read from assets: each index in the listed set loads the
     * file named index plus "_red.txt", other indices are skipped. Each line is split once on
     * spacePattern into reference and red text, lines without both parts are ignored, and a
     * repeated reference keeps its last value. A file that fails to open or read is logged and the
     * next index is tried. Rows are not rebound here; setRedLetterEnabled does that.
     */
    public void loadRedLetterFiles(Activity pActivity, List pRelativeIndices) {

        Log.d("populateRedLetterMap", "relativeKeys " + pRelativeIndices.size());
        redLetterMap = new HashMap<>();

        for (Object keyObj : pRelativeIndices) {
            // Elements must be Integers; the cast throws otherwise.
            final int keyInt = (int) keyObj;
            Log.d("populateRedLetterMap", "keyInt " + keyInt);
            switch (keyInt) {
                case 40, 41, 42, 43, 44, 46, 47, 54, 66:
                    break;
                default:
                    continue;
            }

            String fileName = keyInt + "_red.txt";
            BufferedReader bd = null;

            try {
                InputStream is = pActivity.getAssets().open(fileName);
                InputStreamReader isr = new InputStreamReader(
                        is,
                        pActivity.getResources().getString(R.string.special_encoding));
                bd = new BufferedReader(isr, 10240);

                String line;
                String[] split;
                String key;
                String value;

                while ((line = bd.readLine()) != null) {
                    split = BibleConstants.spacePattern.split(line, 2);
                    if (split.length != 2) {
                        continue;
                    }
                    key = keyInt + " " + split[0].trim();
                    value = split[1].trim();

                    redLetterMap.put(key, value);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bd != null) {
                    try {
                        bd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Lines lacking a double space or a reference match are left out of items but stay in lines.
     * Example: lines for books 43 and 1 in any order give items title 1, its lines, title 43, its
     * lines, each book's lines kept in input order.
     */
    public void setData(List newLines) {
        sectionsMap.clear();
        items.clear();
        verseCounts.clear();

        this.lines = newLines;
        Map groups = new HashMap<>();
        for (String line : (List<String>) newLines) {
            if (!(line.indexOf("  ") > -1)) {
                continue;
            }

            Matcher matcher = BibleConstants.versePattern.matcher(line);

            if (!matcher.find()) {
                continue;
            }

            int start = matcher.start();
            String bookNumberStr = line.substring(0, start).trim();
            int chapIndex = Integer.parseInt(bookNumberStr);
            String book = (String) bookNames.get(chapIndex - 1);
            if (!groups.containsKey(book)) {
                groups.put(book, new ArrayList<>());
            }
            ((List) groups.get(book)).add(line);
            // Updated on every add, so the final value is the book's line count.
            verseCounts.put(book, ((List) groups.get(book)).size());
        }
        // Walking bookNames rather than groups gives sectionsMap book-list order.
        for (String book : (List<String>) bookNames) {
            if (groups.containsKey(book)) {
                sectionsMap.put(book, (List) groups.get(book));
            }
        }
        for (Map.Entry<String, List> entry : (Set<Map.Entry<String, List>>)
                sectionsMap.entrySet()) {
            items.add(entry.getKey());
            items.addAll(entry.getValue());
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds so highlightText recomputes red spans; nothing is colored until loadRedLetterFiles
     * has filled the map.
     */
    public void setRedLetterEnabled(boolean enabled) {
        redLetterEnabled = enabled;
        notifyDataSetChanged();
    }

    // Book names (no double space) are headers (0); verse lines are items (1).
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof String && !((String) items.get(position)).contains("  ")) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public String getSectionName(int position) {
        if (getItemViewType(position) == 0) {
            return (String) items.get(position);
        }
        int currentPosition = position;
        while (currentPosition >= 0) {
            if (getItemViewType(currentPosition) == 0) {
                return (String) items.get(currentPosition);
            }
            currentPosition--;
        }
        return "";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return viewType == 0
                ? new HeaderViewHolder(inflater.inflate(R.layout.search_group_header, parent, false))
                : new ItemViewHolder(inflater.inflate(R.layout.list_detailed_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            String headerName = (String) items.get(position);
            int sectionCount = getVerseCount(headerName);

            applyTypeface(headerHolder.titleView);
            // The header shows name, count and the 1-based range in lines starting at the book's
            // first line: first match at index 5 with 3 lines gives "(3, 6-8)". The checks below
            // throw rather than show a negative or empty range.
            int startIndex = findBookPosition(headerName);

            if (startIndex < 0) {
                throw new IllegalArgumentException("Invalid start index for book: " + headerName);
            }
            if (sectionCount <= 0) {
                throw new IllegalArgumentException("Verse count must be positive");
            }

            headerHolder.titleView.setText(
                    String.format("%s (%d, %d-%d)",
                            headerName,
                            sectionCount,
                            startIndex + 1,
                            startIndex + sectionCount));
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            String text = (String) items.get(position);

            // The BibleOneMedium theme takes background and text grays from the darkness and
            // brightness percentages; other themes use fixed colors.
            if (host.themeResId == R.style.BibleOneMedium) {
                if (selectedItems.contains(position)) {
                    Log.d(
                            "GroupedSearchAdapter",
                            "black background  this.getSelectedList().contains(position ");
                    itemViewHolder.textView.setBackgroundColor(selectedBackgroundColor);
                } else {
                    Log.d(
                            "GroupedSearchAdapter",
                            "black background  not  this.getSelectedList().contains(position ");
                    itemViewHolder.textView.setBackgroundColor(
                            LabelUtils.invertedGrayFromPercent(backgroundDarkness));
                }
                itemViewHolder.textView.setTextColor(LabelUtils.grayFromPercent(textBrightness));
            } else {
                if (selectedItems.contains(position)) {
                    itemViewHolder.textView.setBackgroundColor(BibleConstants.goldColor);
                } else {
                    itemViewHolder.textView.setBackgroundColor(BibleConstants.lightGray);
                }
                itemViewHolder.textView.setTextColor(BibleConstants.darkTextColor);
            }

            // TextView.setTextSize(float) reads the value in scaled pixels.
            itemViewHolder.textView.setTextSize(textSize);
            applyTypeface(itemViewHolder.textView);
            highlightText(text, itemViewHolder.textView);
            // The listener receives the bound position and the raw line; notifyItemChanged then
            // rebinds the row so any selection change made by the listener appears.
            itemViewHolder.itemView.setOnClickListener(
                    v -> {
                        if (listener != null) {
                            listener.onItemClick(position, text);
                        }
                        notifyItemChanged(position);
                    });
        }
    }

    /**
     * Callback for taps on verse rows; header rows get no click handler.
     */
    public interface OnItemClickListener {

        void onItemClick(int position, String item);
    }

    /**
     * Holds the headerTitle view from the header layout.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.headerTitle);
        }
    }

    /**
     * The item layout's root view must itself be a TextView, since it is cast directly.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView;
        }
    }
}

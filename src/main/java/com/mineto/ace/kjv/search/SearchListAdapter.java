/*
 * Shows Bible search results in a list, turning each raw result string into styled text and
 * grouping rows into fast-scroll sections by book. Each item is a string of a book number, a
 * chapter:verse reference, two spaces and the verse text. getView prepares a TextView (size, font
 * and colors from the current theme) and passes it to bindItemText, which rebuilds the string as a
 * book-name header over the verse text. bindItemText then adds spans for the header color,
 * red-letter fragments from the map filled by loadRedLetterMap, and matches of the search query.
 * The section methods rebuild titles and positions whenever sectionCache is empty, and getView
 * also reads sectionCache to pick which rows get the selected background.
 */
package com.mineto.ace.kjv.search;

import app.bible.BibleConstants;
import app.bible.LabelUtils;
import app.bible.ZoomableActivity;

import com.mineto.ace.kjv.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class SearchListAdapter extends BaseAdapter implements SectionIndexer {

    private final ZoomableActivity activity;
    /**
     * Maps "bookNumber reference" keys to the verse's red-letter text: either fragments joined by
     * "###" or the marker "wholewhole" for the whole verse.
     */
    private Map redLetterMap;

    /**
     * Layout inflated for new rows; it also decides whether red letters use redColor (for
     * listview_layout) or darkRedColor.
     */
    private int itemLayoutId;      // 视图id
    private int textSize;          // 大小
    public boolean redLetterEnabled;// 红字
    private List items;            // 选项列表
    private String searchQuery;// 搜索内容
    /**
     * Common book names followed by the bookname array, read with index bookId - 1, so book
     * numbers start at 1.
     */
    private ArrayList bookNames;// 书名
    /**
     * Row positions drawn with the selected background; when it is empty, the section lists are
     * rebuilt on the next section query.
     */
    private final List sectionCache;
    /**
     * Parallel to sectionPositions: entry i is the title of the section whose first row is
     * sectionPositions entry i.
     */
    List sectionTitles;
    List sectionPositions;
    private int highlightColor; // 匹配高亮颜色
    private String fontFamily;//字体
    private static final int defaultMatchColor = Color.parseColor("#0099cc");

    public SearchListAdapter(ZoomableActivity activity) {
        this.itemLayoutId = R.layout.listview_layout;
        this.textSize = 22;
        this.redLetterEnabled = false;
        this.items = new ArrayList<>();
        this.sectionCache = new ArrayList<>();
        this.sectionTitles = new ArrayList<>();
        this.sectionPositions = new ArrayList<>();
        this.activity = activity;
    }

    /**
     * Only this constructor sets searchQuery, bookNames and fontFamily, which bindItemText and
     * applyTypeface need, so rows can only be bound after using it.
     */
    SearchListAdapter(ZoomableActivity activity, String searchQuery) {
        this(activity);
        this.searchQuery = searchQuery;

        // 初始化highlightColor
        SharedPreferences sp = activity.getSharedPreferences(activity.getString(R.string.cf), Context.MODE_PRIVATE);
        // If the key is absent, getInt would return the same default, so both branches give the
        // stored color or defaultMatchColor.
        if (sp.contains("n11_pref_search_result_color")) {
            this.highlightColor = sp.getInt("n11_pref_search_result_color", defaultMatchColor);
        } else {
            this.highlightColor = defaultMatchColor;
        }
        bookNames = new ArrayList<>();
        bookNames.addAll(Arrays.asList(activity.getResources().getStringArray(R.array.nkjv_biblebooksCommon)));
        // The order of these two addAll calls fixes which name each book number maps to.
        bookNames.addAll(Arrays.asList(activity.getResources().getStringArray(R.array.bible_booknames)));
        // Replaces the 22 set by the one-argument constructor with the stored list text size,
        // which is still 22 if none is stored.
        this.textSize = sp.getInt("listTextSize", 22);

        this.selectedBackgroundColor = sp.getInt("pref_selected_background_color", Color.rgb(91, 92, 94));
        this.backgroundDarkness = sp.getInt("pref_background_darkness", 90);
        this.textBrightness = sp.getInt("pref_text_brightness", 70);
        this.fontFamily = sp.getString("pref_font_family", "System Default");

    }

    /**
     * Maps the stored font name to a bundled font resource or a system typeface; any name not
     * listed falls back to Typeface.DEFAULT.
     */
    private void applyTypeface(TextView text) {
        Typeface tf;
        switch (fontFamily) {
            case "Crimson Pro":
                tf = ResourcesCompat.getFont(activity, R.font.crimson_pro);
                break;
            case "EB Garamond":
                tf = ResourcesCompat.getFont(activity, R.font.eb_garamond);
                break;
            case "Inter Variable":
                tf = ResourcesCompat.getFont(activity, R.font.inter_variable);
                break;
            case "Sans Serif":
                tf = Typeface.SANS_SERIF;
                break;
            case "Serif":
                tf = Typeface.SERIF;
                break;
            case "Monospace":
                tf = Typeface.MONOSPACE;
                break;
            case "System Default":
                tf = Typeface.DEFAULT;
                break;
            default:
                tf = Typeface.DEFAULT;
                break;
        }
        text.setTypeface(tf);
    }

    /* 创建分区 */
    private void buildSections() {
        sectionTitles.clear();
        sectionPositions.clear();

        for (int i = 0; i < items.size(); i++) {
            String item = (String) items.get(i);
            Log.d("Adapter4SearchList", item);
            int hindex = item.indexOf(":");
            String itemPart = item.substring(0, hindex).trim();
            itemPart = itemPart.substring(0, itemPart.lastIndexOf(" ")).trim();
            Log.d("Adapter4SearchList", itemPart);
            int bookId = Integer.parseInt(itemPart);
            String sectionTitle = (String) (bookNames.get(bookId - 1));  // 从1开始
            // 没有section,创建一个
            if (!sectionTitles.contains(sectionTitle)) {
                sectionTitles.add(sectionTitle);
                sectionPositions.add(i);
            }
        }
    }

    /**
     * offset is the header length. Prefixing "\n" to textStr mirrors the newline that follows the
     * header in ssb, so offset plus an index in "\n" + textStr is the same place in ssb. For
     * example, with a 9-character header, a fragment at the start of the text has index 1 and
     * begins at 10.
     */
    private void applyRedLetterSpans(SpannableStringBuilder ssb, String book, String reference, String textStr, int offset) {
        Log.d("TAG_setRedColor", book + " " + reference + "  " + textStr);
        if (redLetterEnabled) {
            // 检查是否需要标红文字
            if (redLetterMap != null && !redLetterMap.isEmpty()) {
                // Uses the same key form that loadRedLetterMap builds from the book number and the
                // file's first column.
                String textKey = book + " " + reference;
                if (this.redLetterMap.containsKey(textKey)) {
                    Log.d("TAG_setRedColor", "this.redLetterMap.containsKey " + textKey);
                    String content = (String) this.redLetterMap.get(textKey);
                    Log.d("TAG_setRedColor", "content for " + textKey + " is " + content);
                    String[] redarray = new String[0];
                    if (content != null) {
                        redarray = content.split("###");
                    }
                    for (String subText : redarray) {
                        // A whole-verse marker colors from the newline to the end of ssb, and the
                        // break stops any further fragments from being handled.
                        if (subText.equalsIgnoreCase("wholewhole")) {
                            ssb.setSpan(new ForegroundColorSpan(itemLayoutId == R.layout.listview_layout ? BibleConstants.redColor : BibleConstants.darkRedColor), offset, offset + ("\n" + textStr).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                        } else if (textStr.contains(subText)) {
                            int beginIndex = ("\n" + textStr).indexOf(subText);
                            // Fragment spans run from the fragment's first character to the end of
                            // the verse, not to the end of the fragment.
                            ssb.setSpan(new ForegroundColorSpan(itemLayoutId == R.layout.listview_layout ? BibleConstants.redColor : BibleConstants.darkRedColor), offset + beginIndex, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
    }

    public List getItems() {
        return items;
    }

    List getSectionCache() {
        return sectionCache;
    }

    // 只加载以下书卷的红字文件: 40 41 42 43 44 46 47 54 66
    public void loadRedLetterMap(Activity context, List relativeKeys) {
        Log.d("populateRedLetterMap", "relativeKeys " + relativeKeys.size());
        redLetterMap = new HashMap<>();
        for (Object relativeKey : relativeKeys) {
            int keyInt = (int) relativeKey;
            Log.d("populateRedLetterMap", "keyInt " + keyInt);
            // Any book outside this fixed set is skipped without opening a file.
            if (keyInt != 40 && keyInt != 41 && keyInt != 42 && keyInt != 43 && keyInt != 44 && keyInt != 46 && keyInt != 47 && keyInt != 54 && keyInt != 66) {
                continue;
            }
            String fileNameKey = keyInt + "_red.txt";

            BufferedReader reader = null;
            try {
                final AssetManager assets = context.getAssets();
                final InputStream fis = assets.open(fileNameKey);
                // The asset is decoded with the charset named by the special_encoding string
                // resource.
                final InputStreamReader inputreader = new InputStreamReader(fis, context.getResources().getString(R.string.special_encoding));
                reader = new BufferedReader(inputreader, 10 * 1024);
                String line;
                while ((line = reader.readLine()) != null) {
                    // Splits once on spacePattern, so the first column is the reference and the
                    // rest of the line, spaces included, is the red-letter value. Lines with no
                    // separator are dropped.
                    String[] array = BibleConstants.spacePattern.split(line, 2);
                    if (array.length == 2) {
                        String textKey = keyInt + " " + array[0].trim();
                        String textValue = array[1].trim();
                        this.redLetterMap.put(textKey, textValue);
                    }
                }

            } catch (IOException ignored) {

            } finally {
                if (reader != null) {
                    try {// 关闭流
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }

        }

    }


    /**
     * Percentages given to LabelUtils to derive the night-theme row background and text gray.
     */
    int backgroundDarkness = 90;
    int textBrightness = 70;
    int selectedBackgroundColor;


    /**
     * Text without a double space is shown as is. Otherwise versePattern splits it into book
     * number, verse and text, for example "43 3:16  For God" becomes the 43rd book name, " 3:16",
     * a newline and "For God". The header is colored, and then query matches and words are
     * highlighted only after the header.
     */
    protected void bindItemText(CharSequence text, TextView textView) {
        String str = text.toString();
        int hindex = str.indexOf("  ");
        if (hindex <= -1) {
            Log.d("TAG_setListItemTextWithStyle", "hindex <= -1");
            textView.setText(str);
        } else {
            Log.d("TAG_setListItemTextWithStyle", "hindex > -1");

            Matcher verseMatcher = BibleConstants.versePattern.matcher(str);
            if (verseMatcher.find()) {
                int verseStart = verseMatcher.start();
                int verseEnd = verseMatcher.end();

                String bookNumber = str.substring(0, verseStart).trim(); // 第一部分：书号
                String verse = str.substring(verseStart, verseEnd).trim();//verse号 如1:1
                String textStr = str.substring(verseEnd).trim(); //经文正文

                int bookId = Integer.parseInt(bookNumber);
                String bookName = (String) bookNames.get(bookId - 1);  // 从1开始

                String header = bookName + " " + verse;

                str = header + "\n" + textStr;
                SpannableStringBuilder ssb = new SpannableStringBuilder(str);

                // 红字设置
                int len = header.length();
                // Called before the spans below are added; the red-letter ranges start after the
                // header, so they never overlap the header color.
                applyRedLetterSpans(ssb, bookNumber, verse, textStr, len);

                // 设置颜色
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(BibleConstants.orangeTextColor);  // 标题颜色
                ssb.setSpan(colorSpan, 0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // Query匹配设置颜色
                String lowerStr = str.toLowerCase();
                String lowerSearchQuery = searchQuery.toLowerCase();
                // Searching from len keeps matches inside the book-name header from being
                // highlighted.
                int startIndex = len;
                int queryLength = searchQuery.length();

                while (startIndex < str.length()) {
                    // 大小写敏感搜索
                    int exactIndex = str.indexOf(searchQuery, startIndex);
                    // 大小写不敏感搜索
                    int caseInsensitiveIndex = lowerStr.indexOf(lowerSearchQuery, startIndex);
                    // 比较两种匹配的结果
                    boolean isCaseMatter;
                    int indexPos;
                    // The earlier of the exact and case-insensitive hits wins, and on a tie the
                    // exact hit is used. Only exact-case hits also get the 1.5x size span.
                    if (exactIndex != -1 && caseInsensitiveIndex != -1) {
                        if (exactIndex <= caseInsensitiveIndex) {
                            indexPos = exactIndex;
                            isCaseMatter = true;
                        } else {
                            indexPos = caseInsensitiveIndex;
                            isCaseMatter = false;
                        }
                    } else if (exactIndex != -1) {
                        indexPos = exactIndex;
                        isCaseMatter = true;
                    } else if (caseInsensitiveIndex != -1) {
                        indexPos = caseInsensitiveIndex;
                        isCaseMatter = false;
                    } else {
                        break; // 无匹配则退出循环
                    }

                    if (indexPos != -1) {
                        if (isCaseMatter) {
                            // 设置放大字体和颜色
                            ForegroundColorSpan strongColor = new ForegroundColorSpan(highlightColor);
                            ssb.setSpan(strongColor, indexPos, indexPos + queryLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                            RelativeSizeSpan strongSizeSpan = new RelativeSizeSpan(1.5f);
                            ssb.setSpan(strongSizeSpan, indexPos, indexPos + queryLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            // 设置淡色
                            int alpha = (int) (Color.alpha(highlightColor) * 0.8f); // 减少透明度以产生淡色效果
                            int highlightColorFade = Color.argb(alpha, Color.red(highlightColor), Color.green(highlightColor), Color.blue(highlightColor));

                            // 设置淡色的 ForegroundColorSpan
                            ForegroundColorSpan highlightColorSpan = new ForegroundColorSpan(highlightColorFade);
                            ssb.setSpan(highlightColorSpan, indexPos, indexPos + queryLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        // Moving past the whole match means later hits never overlap one already
                        // styled.
                        startIndex = indexPos + queryLength;
                    } else {
                        break;
                    }
                }

                // 查询是否包含空格 是则按空格分开查找
                String searchQueryItem = searchQuery.trim();
                // A query with several words also highlights each word on its own, using the faded
                // color only. Words of one or two characters are skipped.
                if (searchQueryItem.contains(" ")) {
                    String[] searchQueryArray = searchQueryItem.split("\\s+");  // 按空格分开
                    for (String searchQueryStr : searchQueryArray) {
                        // filter out too short searchQueryStr
                        if (searchQueryStr.length() > 2) {
                            lowerSearchQuery = searchQueryStr.toLowerCase();
                            queryLength = searchQueryStr.length();
                            startIndex = len;
                            while (startIndex < str.length()) {
                                // 大小写敏感搜索
                                int exactIndex = str.indexOf(searchQueryStr, startIndex);
                                // 大小写不敏感搜索
                                int caseInsensitiveIndex = lowerStr.indexOf(lowerSearchQuery, startIndex);
                                // 比较两种匹配的结果
                                int indexPos;
                                if (exactIndex != -1 && caseInsensitiveIndex != -1) {
                                    // Only the position matters here, since both kinds of hit get
                                    // the same faded span.
                                    indexPos = Math.min(exactIndex, caseInsensitiveIndex);
                                } else if (exactIndex != -1) {
                                    indexPos = exactIndex;
                                } else if (caseInsensitiveIndex != -1) {
                                    indexPos = caseInsensitiveIndex;
                                } else {
                                    break; // 无匹配则退出循环
                                }

                                if (indexPos != -1) {
                                    {
                                        // 设置淡色
                                        int alpha = (int) (Color.alpha(highlightColor) * 0.8f); // 减少透明度以产生淡色效果
                                        int highlightColorFade = Color.argb(alpha, Color.red(highlightColor), Color.green(highlightColor), Color.blue(highlightColor));

                                        // 设置淡色的 ForegroundColorSpan
                                        ForegroundColorSpan highlightColorSpan = new ForegroundColorSpan(highlightColorFade);
                                        ssb.setSpan(highlightColorSpan, indexPos, indexPos + queryLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    }

                                    startIndex = indexPos + queryLength;
                                } else {
                                    break;
                                }
                            }

                        }
                    }
                }

                textView.setText(ssb);
            } else {
                textView.setText(str);
            }
        }

    }


    @Override
    public int getCount() {
        // The row count follows the current items list, which setItems can swap.
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the string's hash, so identical result strings share an id.
        return items.get(position).hashCode();
    }

    @Override
    public int getPositionForSection(int section) {
        if (sectionCache.isEmpty()) {
            buildSections();
        }

        return (Integer) sectionPositions.get(section);
    }

    /* 这个函数里的参数position是说总的position */
    @Override
    public int getSectionForPosition(int position) {
        // Returns the index of the last section that starts at or before position. For example,
        // with starts [0, 5, 12], position 7 gives 1 and position 12 gives 2.
        if (sectionCache.isEmpty()) {
            buildSections();
        }

        List sects = this.sectionPositions;
        int prevSection = 0;

        for (int i = 0; i < sects.size(); i++) {
            int section = (Integer) sects.get(i);
            if (section > position) {
                break;
            } else if (section == position) {
                return i;
            } else {
                prevSection = i;
            }
        }

        return prevSection;
    }

    @Override
    public Object[] getSections() {
        if (sectionCache.isEmpty()) {
            buildSections();
        }

        return this.sectionTitles.toArray();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows skip inflation. Size, font, drawables and colors are reset below on every
        // call because a reused view keeps the previous row's settings.
        if (convertView == null) {
            Activity ct = activity;
            LayoutInflater li = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                convertView = li.inflate(this.itemLayoutId, parent, false);
            } catch (Exception ignored) {
            }
        }

        TextView text = (TextView) convertView;
        if (text != null) {
            text.setCompoundDrawables(null, null, null, null);
        }
        if (text != null) {
            text.setTextSize(textSize);
            applyTypeface(text);
        }

        // The BibleOneMedium theme uses the stored night colors; any other theme uses the fixed
        // light palette from BibleConstants.
        if (activity.themeResId == R.style.BibleOneMedium) {
            Log.d("TAG", "currentTheme is THEME_NIGHT");
            if (text != null) {
                if (getSectionCache().contains(position)) {
                    text.setBackgroundColor(selectedBackgroundColor); // 设置选中的背景颜色
                } else {
                    text.setBackgroundColor(LabelUtils.invertedGrayFromPercent(backgroundDarkness));
                }
                text.setTextColor(LabelUtils.grayFromPercent(textBrightness));
                bindItemText((CharSequence) this.items.get(position), text);
            }
        } else {
            Log.d("TAG", "currentTheme is not Theme_AppCompat");
            if (text != null) {
                if (getSectionCache().contains(position)) {
                    text.setBackgroundColor(BibleConstants.goldColor); // 设置选中的背景颜色
                } else {
                    text.setBackgroundColor(BibleConstants.lightGray);
                }
                text.setTextColor(BibleConstants.darkTextColor);
                bindItemText((CharSequence) this.items.get(position), text);
            }
        }

        return text;
    }

    /**
     * Affects rows inflated after the change and the red shade that applyRedLetterSpans picks.
     */
    public void setItemLayoutId(int itemLayoutId) {
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * The old list is cleared before the new one is stored, so passing the list already held
     * leaves the adapter empty. Clearing sectionCache drops the marked rows and makes the next
     * section query rebuild from the new items.
     */
    public void setItems(List items) {
        if (this.items != null) {
            this.items.clear();
        }
        this.items = items;
        getSectionCache().clear();
    }

    /**
     * Takes effect the next time getView binds a row.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}

/*
 * Binds one favorites list line to a TextView. It parses the line as book, chapter:verse and
 * trailing text, and shows book plus reference on the first line and the text on the second. Book
 * and reference are coloured orange. When the inherited highlightWords flag is on, the book is
 * mapped to a number through the inherited positions map, and for a fixed set of book numbers a
 * phrase from the inherited redWords map is coloured red.
 */
package bible.favorites;

import app.bible.BibleConstants;
import app.bible.BibleContentAdapter;
import app.bible.ZoomableActivity;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FavoriteHighlighter extends BibleContentAdapter {
    /**
     * The lazy first group stops at the first space followed by digits:digits and a space, so "1
     * John 2:3 love" gives "1 John", "2:3", "love". The third group needs at least one character,
     * so a line ending right after the reference does not match.
     */
    public static final Pattern PATTERN = Pattern.compile("^(.+?) (\\d+:\\d+) (.+?)$");

    public FavoriteHighlighter(ZoomableActivity ctx) {
        super(ctx);
    }

    @Override
    protected void bindVerse(CharSequence verse, TextView tv) {
        Log.d("Adapter4FavoriteList", "markToString:" + verse);
        String s;
        String book = "";
        String reference = "";
        String words = "";
        Matcher matcher = PATTERN.matcher(verse);
        if (matcher.find()) {
            Log.d("Adapter4FavoriteList", " match!");
            book = matcher.group(1).trim();
            reference = matcher.group(2).trim();
            words = matcher.group(3).trim();
        } else {
            Log.d("Adapter4FavoriteList", "not match!");
        }

        // On no match all three parts stay empty and s is just a space and a newline, with no
        // spans added.
        s = book + " " + reference + "\n" + words;

        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
        if (book.length() > 0 && reference.length() > 0) {
            // The span covers book, the joining space and reference: "John" + " " + "3:16" is 0 to
            // 9.
            ssb.setSpan(new ForegroundColorSpan(BibleConstants.orangeTextColor), 0, book.length() + 1 + reference.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        if (highlightWords) {
            // A book name missing from positions, or a line that did not match, gets no red words.
            int volume = (Integer) positions.getOrDefault(book.trim(), 0);
            // Only these nine book numbers are looked up in redWords; any other number, including
            // the 0 default, skips red colouring.
            if (volume == 40 || volume == 41 || volume == 42 ||
                    volume == 43 || volume == 44 || volume == 46 ||
                    volume == 47 || volume == 54 || volume == 66) {
                // For volume 40 and reference "5:3" the key is "40 5:3".
                final String redWordsKey = String.format("%d %s", volume, reference.trim());
                if (redWords.containsKey(redWordsKey)) {
                    String highlightedWord = (String) redWords.get(redWordsKey);
                    if (highlightedWord.length() > 0) {
                        // This marker colours the whole text part. Its start comes from indexOf on
                        // s, which finds the first occurrence.
                        if (highlightedWord.equalsIgnoreCase("wholewhole")) {
                            int start = s.indexOf(words);
                            ssb.setSpan(new ForegroundColorSpan(BibleConstants.redColor), start, words.length() + start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            // Any other value is a phrase coloured at its first case-sensitive
                            // occurrence anywhere in s. If it is absent, nothing is coloured.
                            int start = s.indexOf(highlightedWord);
                            if (start > -1) {
                                ssb.setSpan(new ForegroundColorSpan(BibleConstants.redColor), start, highlightedWord.length() + start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
            }
        }
        tv.setText(ssb);
    }
}

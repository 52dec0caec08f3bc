/*
 * Splits a verse string into title, chapter, verse and note fields on runs of two or more
 * whitespace characters, joins them into display text, and colors parts of it with foreground
 * spans before setting it on the TextView. Title and chapter are orange, and a note is appended
 * after "----" in green. When the inherited highlightWords flag is set, the title's number from
 * positions and the chapter form a lookup key into redWords, and the match colors either the whole
 * verse or one substring red.
 */
package app.schedule;

import app.bible.BibleConstants;
import app.bible.BibleContentAdapter;
import app.bible.ZoomableActivity;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class HighlightFormatter extends BibleContentAdapter {

	public HighlightFormatter(ZoomableActivity zoomableActivity) {
		super(zoomableActivity);
	}
	
	@Override
	protected void bindVerse(CharSequence v, TextView tv) {
		// Single spaces stay inside a field, so "A B  3  Text" gives title "A B", chapter "3" and
		// verse "Text".
		String[] split = v.toString().split("\\s{2,}");
		// Missing fields become a single space so the spans below still have text to cover, while
		// a missing note stays empty so no "----" separator is added.
		String title = split.length > 0 ? split[0] : " ";
		String chapter = split.length > 1 ? split[1] : " ";
		String verse = split.length > 2 ? split[2] : " ";
		String note = split.length > 3 ? split[3] : "";
		String text = title+" "+chapter+"\n"+verse+(!note.equalsIgnoreCase("") ? "----"+note : "");
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
		if (title.length() > 0)
			spannable.setSpan(new ForegroundColorSpan(BibleConstants.orangeTextColor), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		if (chapter.length() > 0)
			spannable.setSpan(new ForegroundColorSpan(BibleConstants.orangeTextColor), text.indexOf(chapter), text.indexOf(chapter)+chapter.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		if (note.length() > 0) {
			int indexOf = text.indexOf("----"+note);
			spannable.setSpan(new ForegroundColorSpan(Color.rgb(131, 182, 0)), indexOf, indexOf+("----"+note).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		if (highlightWords) {
			// color the red-letter words of the listed books
			Integer bookNumber = (Integer) positions.get(title);
			// Unboxing throws NullPointerException when the title is not a key of positions.
			if (bookNumber == 40 || bookNumber == 41 || bookNumber == 42 || bookNumber == 43 ||
					bookNumber == 44 || bookNumber == 46 || bookNumber == 47 || bookNumber == 54 ||
					bookNumber == 66) {
				// The key is the number, a space and the trimmed chapter, so 40 and chapter " 5"
				// give "40 5".
				String tagged = bookNumber+" "+chapter.trim();
				if (redWords.containsKey(tagged)) {
					String redString = (String) redWords.get(tagged);
					if (redString.length() > 0) {
						// The "wholewhole" value colors the entire verse; any other value colors
						// only its first occurrence, and only if it is found.
						if (redString.equalsIgnoreCase("wholewhole")) {
							int indexOf = text.indexOf(verse);
							spannable.setSpan(new ForegroundColorSpan(BibleConstants.redColor), indexOf, indexOf+verse.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						} else {
							int indexOf = text.indexOf(redString);
							if (indexOf > -1)
								spannable.setSpan(new ForegroundColorSpan(BibleConstants.redColor), indexOf, indexOf+redString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
		}
		
		tv.setText(spannable);
	}

}

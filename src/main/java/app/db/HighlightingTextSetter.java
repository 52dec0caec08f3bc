/*
 * Binds verse text to a TextView, colouring parts of it when word highlighting is on and exactly
 * one match is set. The match and the verse's leading token form a key into the superclass's
 * redWords map, whose value chooses the red span. Other cases fall back to the superclass binding
 * or to plain text.
 */
package app.db;

import com.mineto.ace.kjv.R;

import app.bible.BibleConstants;
import app.bible.BibleContentAdapter;
import app.bible.ZoomableActivity;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class HighlightingTextSetter extends BibleContentAdapter {
   /**
    * Set from outside; when it has exactly one element, that element must be an Integer, since it
    * is cast and used as the first part of the redWords key.
    */
   public List matches;

   public HighlightingTextSetter(ZoomableActivity context) {
      super(context);
   }

   @Override
   protected void bindVerse(CharSequence text, TextView textView) {
      if (!this.highlightWords) {
         super.bindVerse(text, textView);
      } else {
         List currentMatches = this.matches;
         if (currentMatches != null && currentMatches.size() != 0) {
            if (this.matches.size() == 1) {
               // Splits off the leading token; text with no separator is shown unchanged and
               // uncoloured.
               String[] parts = BibleConstants.spacePattern.split(text, 2);
               if (parts.length <= 1) {
                  textView.setText(text);
                  return;
               }

               String prefix = parts[0];
               SpannableStringBuilder builder = new SpannableStringBuilder(text);
               // The leading token is coloured orange only in the detailed list layout.
               if (this.getItemLayoutId() == R.layout.list_detailed_list_item) {
                  builder.setSpan(new ForegroundColorSpan(BibleConstants.orangeTextColor), 0, prefix.length(), 17);
               }

               if (this.highlightWords) {
                  Map results = this.redWords;
                  if (results != null && results.size() > 0) {
                     // The key is "<match> <token>": with matches holding 3 and text "12 some
                     // words", the key is "3 12".
                     StringBuilder keyBuilder = new StringBuilder();
                     keyBuilder.append((Integer)this.matches.get(0));
                     keyBuilder.append(" ");
                     keyBuilder.append(prefix.trim());
                     String key = keyBuilder.toString();
                     if (this.redWords.containsKey(key)) {
                        String highlight = (String)this.redWords.get(key);
                        if (highlight.length() > 0) {
                           // "wholewhole" colours all of the text after the prefix
                           if (highlight.equalsIgnoreCase("wholewhole")) {
                              builder.setSpan(new ForegroundColorSpan(BibleConstants.redColor), prefix.length() + 1, text.length(), 17);
                           } else {
                              // Otherwise only the first occurrence of the stored string is
                              // coloured, and nothing is coloured when it does not occur.
                              int index = text.toString().indexOf(highlight);
                              if (index > -1) {
                                 builder.setSpan(new ForegroundColorSpan(BibleConstants.redColor), index, highlight.length() + index, 17);
                              }
                           }
                        }
                     }
                  }
               }

               textView.setText(builder);
            } else if (this.matches.size() > 1) {
               // With several matches, or none as handled below, no redWords lookup is done.
               super.bindVerse(text, textView);
            }
         } else {
            textView.setText(text);
         }
      }

   }
}

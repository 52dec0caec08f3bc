package app.plan2;

import app.bible.BibleBooks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns plan text such as "1 John 2:3-5" into a VerseReference.
 */
public abstract class VerseReferenceParser {
    // Regex pattern to match the different formats
    private static final Pattern REFERENCE_PATTERN = Pattern.compile(
            "(\\d*\\s?[A-Za-z]+(?:\\s+[A-Za-z]+)*)" +  // Book name
                    "(?:\\s+)" +                               // Required space
                    "(" +
                    "(\\d+)-(\\d+)" +                         // Format 1: Chapter only (e.g., "2-3")
                    "|" +                                      // OR
                    "(\\d+):(\\d+)-(\\d+):(\\d+)" +           // Format 2: Chapter:Verse - Chapter:Verse
                    "|" +                                      // OR
                    "(\\d+):(\\d+)-(\\d+)" +                  // Format 3: Chapter:Verse - Verse
                    "|" +                                      // OR
                    "(\\d+):(\\d+)" +                         // Format 4: Chapter:Verse
                    "|" +                                      // OR
                    "(\\d+)" +                                // Format 5: Just Chapter
                    ")"
    );

    public static VerseReference parse(String reference) {
        // find() accepts a match anywhere in the trimmed text; returns null when nothing matches.
        Matcher matcher = REFERENCE_PATTERN.matcher(reference.trim());

        if (matcher.find()) {
            String bookName = matcher.group(1);
            int chapter = -1;
            int startVerse = 1; // Default to 1
            int endChapter = -1;
            int endVerse = -1;

            if (matcher.group(3) != null) {
                // Format 1: Just chapters (e.g., "2-3")
                chapter = parseIntOrDefault(matcher.group(3),1);
                // For "2-3", chapter is 2 and the end chapter 3 is stored in endChapter.
                endChapter = parseIntOrDefault(matcher.group(4), chapter);
                // Keep default startVerse=1, endVerse=-1
            } else if (matcher.group(5) != null) {
                // Format 2: Chapter:Verse - Chapter:Verse (e.g., "1:2-2:16")
                chapter = parseIntOrDefault(matcher.group(5),1);
                startVerse = parseIntOrDefault(matcher.group(6),1);
                endChapter = parseIntOrDefault(matcher.group(7), chapter);
                endVerse = parseIntOrDefault(matcher.group(8),-1);
            } else if (matcher.group(9) != null) {
                // Format 3: Chapter:Verse-Verse (e.g., "1:1-5")
                chapter = parseIntOrDefault(matcher.group(9), 1);
                startVerse = parseIntOrDefault(matcher.group(10),1);
                // For "1:1-5", the end verse 5 goes into endVerse and endChapter repeats the
                // chapter.
                endVerse = parseIntOrDefault(matcher.group(11), -1);
                endChapter = chapter;
            } else if (matcher.group(12) != null) {
                // Format 4: Just Chapter:Verse (e.g., "1:1")
                chapter = parseIntOrDefault(matcher.group(12), 1);
                startVerse = parseIntOrDefault(matcher.group(13), 1);
                endVerse = startVerse;
                endChapter = chapter;
            } else if (matcher.group(14) != null) {
                // Format 5: Just Chapter (e.g., "1")
                chapter = parseIntOrDefault(matcher.group(14), 1);
                endChapter = chapter;
                // Keep default startVerse=1, endVerse=-1
            } else {
                chapter = 1;
                endChapter = 1;
            }

            // An unknown book name gives indexOf -1, so the number becomes "0".
            String bookNumber = String.valueOf(1 + BibleBooks.bookNames.indexOf(bookName));
            return new VerseReference(bookNumber, bookName, chapter, endChapter, startVerse, endVerse, reference);
        }

        return null;
    }

    /**
     * Returns the default for null or unparsable text, including numbers too large for an int.
     */
    private static int parseIntOrDefault(String str, int defaultValue) {
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}

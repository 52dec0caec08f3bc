/*
 * A fixed, read-only table of the 66 book titles, held in one static field that any caller can
 * share.
 */
package app.bible;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The 66 book names of the King James Bible in canonical order; book n is at index n-1.
 */
public final class BibleBooks {
    /**
     * Indexing is zero-based, so book number 19 is bookNames.get(18), "Psalms". The list is
     * wrapped unmodifiable, so set, add or remove on it throw UnsupportedOperationException.
     */
    public static final List<String> bookNames = Collections.unmodifiableList(Arrays.asList(
        "Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy", "Joshua", "Judges", "Ruth",
        "1 Samuel", "2 Samuel", "1 Kings", "2 Kings", "1 Chronicles", "2 Chronicles", "Ezra",
        "Nehemiah", "Esther", "Job", "Psalms", "Proverbs", "Ecclesiastes", "Song of Solomon",
        "Isaiah", "Jeremiah", "Lamentations", "Ezekiel", "Daniel", "Hosea", "Joel", "Amos",
        "Obadiah", "Jonah", "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah",
        "Malachi", "Matthew", "Mark", "Luke", "John", "Acts", "Romans", "1 Corinthians",
        "2 Corinthians", "Galatians", "Ephesians", "Philippians", "Colossians", "1 Thessalonians",
        "2 Thessalonians", "1 Timothy", "2 Timothy", "Titus", "Philemon", "Hebrews", "James",
        "1 Peter", "2 Peter", "1 John", "2 John", "3 John", "Jude", "Revelation"));

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private BibleBooks() {
    }
}

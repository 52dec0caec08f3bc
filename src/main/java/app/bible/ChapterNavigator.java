/*
 * Keeps a reading position inside one book, whose lines come from the "<bookCode>.txt" asset, each
 * line starting "chapter:verse " and then the text. lines holds the whole book, verseIndex points
 * at the first line of the current chapter, and endIndex is set by fetchListForChapter to the
 * first line of the next chapter. The chapter moves binary-search lines for "chapter:1 " and
 * change verseIndex and chapter only on an exact match. fetchListForChapter then collects lines
 * from verseIndex while they share the first line's chapter prefix, and loads the book first if
 * lines is empty.
 */
package app.bible;

import com.mineto.ace.kjv.R;

import android.util.Log;

import com.mineto.ace.kjv.main.ActivityMain;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChapterNavigator {
    /**
     * Current chapter number, starting at 1 for the first chapter.
     */
    public int chapter;
    /**
     * Line indexes into lines. endIndex changes only when fetchListForChapter reaches a following
     * chapter.
     */
    public int verseIndex, endIndex;
    private ZoomableActivity activity;
    /**
     * Asset name without ".txt". A null or blank value becomes "01" in loadBook.
     */
    public String bookCode;
    /**
     * Stays null until loadBook reads more than two lines.
     */
    public List lines = null;

    public ChapterNavigator(ZoomableActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Requires lines to be sorted by chapter, then verse, both compared as numbers, so "10:1"
     * follows "9:1". If no line compares equal, chapter and verseIndex stay unchanged.
     */
    private void seekVerse(int chapter, int verse) {
        // The trailing space is needed because parseVerseRef expects a space after the reference.
        String locStr = chapter + ":" + verse + " ";

        // binarySearch returns the index when found, otherwise (-(insertion point) - 1)
        int idx = Collections.binarySearch(lines, locStr, new Comparator() {
                    private IntPair parseVerseRef(String verseRef) {
                        int spaceIdx = verseRef.indexOf(" ");
                        if (spaceIdx < 0) throw new IllegalArgumentException("Invalid format: no space found");

                        String chapterVerse = verseRef.substring(0, spaceIdx);
                        int colonIdx = chapterVerse.indexOf(":");
                        if (colonIdx < 0) throw new IllegalArgumentException("Invalid format: no colon found");

                        // NumberFormatException is an IllegalArgumentException, so non-numeric
                        // parts also fall back to plain string comparison below.
                        int chapter = Integer.parseInt(chapterVerse.substring(0, colonIdx));
                        int verse = Integer.parseInt(chapterVerse.substring(colonIdx + 1));
                        return new IntPair(chapter, verse);
                    }

                    public int compareRefs(String ref1, String ref2) {
                        try {
                            IntPair p1 = parseVerseRef(ref1);
                            IntPair p2 = parseVerseRef(ref2);

                            if (p1.first == p2.first) {
                                return Integer.compare(p1.second, p2.second);
                            }

                            return Integer.compare(p1.first, p2.first);
                        } catch (IllegalArgumentException e) {
                            // If a parsing error occurs, fall back to default string comparison
                            return ref1.compareTo(ref2);
                        }
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareRefs((String) o1, (String) o2);
                    }
                }
        );

        if (idx >= 0) {
            this.verseIndex = idx;
            this.chapter = chapter;
        }
    }

    /**
     * For example, with lines "3:35 ..", "4:1 ..", "4:2 ..", "5:1 .." and verseIndex on "4:1",
     * verseStart becomes "4". The two chapter 4 lines are returned, and endIndex becomes the index
     * of "5:1". If the book ends first, endIndex keeps its earlier value.
     */
    public List fetchListForChapter() {
        if (this.lines == null || this.lines.size() == 0) {
            Log.d("fetchListForChapter", "xs is null or empty!");
            loadBook(this.activity);
        }
        List result = new ArrayList();
        String verseStart = null;
        int idx = this.verseIndex;
        Log.d("fetchListForChapter", "indexForCurrentChapter is " + this.verseIndex);
        while (idx < this.lines.size()) {
            String line = (String) this.lines.get(idx);
            int spaceIdx = line.indexOf(" ");
            // Before the first reference, lines with no space are passed over. After it, they are
            // skipped without ending the chapter.
            if (spaceIdx >= 0 || verseStart != null) {
                if (spaceIdx < 0 && verseStart != null) {
                    // a line without a verse reference is skipped
                } else if (spaceIdx >= 0 && verseStart == null) {
                    String verseRef = line.substring(0, spaceIdx);
                    String[] parts = verseRef.split(":");
                    // The first line taken must contain a colon, or the search moves on to the
                    // next line.
                    if (parts.length > 1) {
                        verseStart = parts[0];
                        result.add(line);
                    }
                } else if (spaceIdx >= 0 && verseStart != null) {
                    if (!line.startsWith(verseStart)) {
                        this.endIndex = idx;
                        break;
                    } else {
                        result.add(line);
                    }
                }
            }
            ++idx;
        }
        return result;
    }

    /**
     * True once endIndex is at or past the line count. It assumes lines is loaded.
     */
    public boolean isAtEnd() {
        return this.endIndex >= this.lines.size();
    }

    /* Load the entire book of the Bible */
    public void loadBook(ZoomableActivity activity) {
        this.activity = activity;
        if (this.bookCode == null || this.bookCode.trim().equalsIgnoreCase("")) {
            this.bookCode = "01";
        }
        if (this.bookCode != null) {
            List result = new ArrayList();
            BufferedReader bufferedReader = null;
            InputStreamReader inputStreamReader = null;
            InputStream inputStream = null;
            try {
                inputStream = activity.getAssets().open(this.bookCode + ".txt");
                inputStreamReader = new InputStreamReader(inputStream, this.activity.getResources().getString(
                        R.string.encoding));
                bufferedReader = new BufferedReader(inputStreamReader, 10240);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                }
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (result.size() > 2) {
                this.lines = result;
            }
        }
    }

    /**
     * Seeks verse 1 of the given chapter. Any exception from the search, such as a null lines,
     * resets verseIndex to 0.
     */
    public void goToChapter(ActivityMain activityMain, int chapter) {
        try {
            this.seekVerse(chapter, 1);
        } catch (Exception ignored) {
            this.verseIndex = 0;
        }

    }

    public void nextChapter() {
        // Once endIndex reaches the end of the book, the chapter count is advanced without a
        // search and verseIndex resets to 0. The chapter changes only when the seek finds it.
        if (this.endIndex < this.lines.size()) {
            try {
                this.seekVerse(this.chapter + 1, 1);
            } catch (Exception ignored) {
                this.verseIndex = 0;
            }
        } else if (this.chapter != 66) {
            ++this.chapter;
            this.verseIndex = 0;
        }
    }

    public void previousChapter() {
        if (this.verseIndex > 0) {
            try {
                this.seekVerse(this.chapter - 1, 1);
            } catch (Exception ignored) {
                this.verseIndex = 0;
            }
        } else if (this.chapter != 1) {
            --this.chapter;
            this.verseIndex = this.lines.size() - 1;
        }
    }

    /**
     * The text is trimmed before parsing, so " 12 " seeks chapter 12.
     */
    public void goToChapterFromText(ActivityMain activityMain, String chapterString) {
        int chapter;
        try {
            // An unparsable or unknown chapter leaves the chapter and its position unchanged.
            chapter = Integer.parseInt(chapterString.trim());
        } catch (Exception e) {
            return;
        }
        try {
            this.seekVerse(chapter, 1);
        } catch (Exception ignored) {
            this.verseIndex = 0;
        }
    }
}

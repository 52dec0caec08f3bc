/*
 * Holds one parsed verse reference and turns it back into display text. classify sorts a raw
 * string into a ReferenceType by testing patterns in a fixed order. toString rebuilds a short form
 * from the book name and the chapter and verse bounds, where -1 marks an end that was not given
 * and a start verse of 1 stays implicit.
 */
package app.plan2;

/**
 * Holds a parsed reference.
 */
public class VerseReference {
    public enum ReferenceType {
        WHOLE_BOOK,
        WHOLE_CHAPTER,
        MULTIPLE_WHOLE_CHAPTERS,
        CHAPTER_VERSE_TO_CHAPTER_VERSE,
        SINGLE_CHAPTER_VERSE_RANGE, // chapter:verse-verse
        SINGLE_VERSE
    }
    /**
     * Book number as text: VerseReferenceParser sets it to one plus the name's index in
     * BibleBooks.bookNames, so a name not in that list gives "0".
     */
    private String book;
    /**
     * The string exactly as passed to the parser, untrimmed, separate from the text toString
     * builds.
     */
    private final String fullReference;

    public String getFullReference() {
        return fullReference;
    }

    private String bookName;
    private int chapter;
    private int endChapter;
    private int startVerse;
    private int endVerse;

    public VerseReference(String bookNumber, String bookName, int chapter, int endChapter, int startVerse, int endVerse, String fullReference) {
        this.book = bookNumber;
        this.bookName = bookName;
        this.chapter = chapter;
        this.endChapter = endChapter;
        this.startVerse = startVerse;
        this.endVerse = endVerse;
        this.fullReference = fullReference;
    }

    /**
     * Order matters, since each test runs only if the earlier ones failed. "Genesis 1:1-5" is a
     * single-chapter range, "1 John" a whole book, "1 John 3" a whole chapter, "Genesis 2-3"
     * several chapters and "Genesis 1:2-2:16" a range across chapters. Anything else, "Genesis
     * 1:1" or an empty string included, counts as a single verse.
     */
    public static ReferenceType classify(String reference) {
        if (reference.matches("^[A-Za-z0-9 ]+ \\d+:\\d+-\\d+$")) {
            return ReferenceType.SINGLE_CHAPTER_VERSE_RANGE;
        } else if (reference.matches("^[A-Za-z0-9 ]*[A-Za-z]$")) {
            return ReferenceType.WHOLE_BOOK;
        } else if (reference.matches("^[A-Za-z0-9 ]+ \\d+$")) {
            return ReferenceType.WHOLE_CHAPTER;
        } else if (reference.matches("^[A-Za-z0-9 ]+ \\d+-\\d+$")) {
            return ReferenceType.MULTIPLE_WHOLE_CHAPTERS;
        } else if (reference.matches("^[A-Za-z0-9 ]+ \\d+:\\d+-\\d+:\\d+$")) {
            return ReferenceType.CHAPTER_VERSE_TO_CHAPTER_VERSE;
        } else {
            return ReferenceType.SINGLE_VERSE;
        }
    }

    public String getBook() {
        return book;
    }

    public int getChapter() {
        return chapter;
    }

    public int getStartVerse() {
        return startVerse;
    }

    public int getEndChapter() {
        return endChapter;
    }

    public int getEndVerse() {
        return endVerse;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(bookName);

        // endChapter equal to chapter or -1 marks a single-chapter reference.
        if (this.endChapter == -1 || this.endChapter == this.chapter) {
            // Reference within a single chapter
            sb.append(" ").append(this.chapter);

            // A whole chapter, as "Genesis 2", stops here.
            if (this.endVerse == -1 && this.startVerse == 1) {
                return sb.toString();
            }
            // Equal start and end verses print one verse, as "Genesis 1:1"; otherwise a range, as
            // "Genesis 1:1-5".
            if (this.startVerse == this.endVerse) {
                sb.append(":").append(this.startVerse);
            } else {
                sb.append(":").append(this.startVerse).append("-").append(this.endVerse);
            }
        } else {
            // Range spanning chapters
            sb.append(" ").append(this.chapter);

            // Chapters 2 to 3 print as "Genesis 2-3", while 1:2 to 2:16 prints as "Genesis
            // 1:2-2:16".
            if (this.startVerse != 1) {
                sb.append(":").append(this.startVerse);
            }

            sb.append("-").append(this.endChapter);

            if (this.endVerse != -1) {
                sb.append(":").append(this.endVerse);
            }
        }

        return sb.toString();
    }
}

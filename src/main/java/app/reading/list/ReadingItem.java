package app.reading.list;

/**
 * A row of a reading list: type 0 is a reference label, type 1 the verse text.
 */
public interface ReadingItem {
    /**
     * Only 0 and 1 have a meaning; see the class comment.
     */
    int getType();
}

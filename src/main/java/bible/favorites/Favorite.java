/*
 * Holds one saved verse reference (volume, chapter, subchapter) with its row id, display book name
 * and free-text tags, and renders it as text in several layouts. Equality and hashing use only the
 * three reference fields.
 */
package bible.favorites;

public class Favorite {
    private long id;
    /**
     * Book number kept as text. FavoritesDbHelper parses it as a 1-based index into its book names
     * and compares it as a string in range queries.
     */
    private String volume;
    private String bookName;
    private int chapter;
    private int subchapter;
    private String tags;

    public int getChapter() {
        return chapter;
    }

    public String getTags() {
        return tags;
    }

    public long getId() {
        return id;
    }

    public int getSubchapter() {
        return subchapter;
    }

    public String getVolume() {
        return volume;
    }

    @Override
    public boolean equals(Object o) {
        // Id, book name and tags are ignored, so two rows saved for the same verse compare equal.
        // This object's volume must be non-null.
        if (!(o instanceof Favorite)) {
            return false;
        }
        Favorite other = (Favorite) o;
        return volume.equals(other.volume)
                && chapter == other.chapter && subchapter == other.subchapter;

    }

    public String getBookName() {
        return bookName;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    @Override
    public int hashCode() {
        // The same fields as equals, so equal favorites hash alike whatever their tags.
        return (volume + " " + chapter + ":" + subchapter).hashCode();
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSubchapter(int subchapter) {
        this.subchapter = subchapter;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    /**
     * For example "Genesis 1:3 light". A null tags value prints as "null". FavoriteHighlighter
     * splits this layout back into book, reference and text.
     */
    public String formatWithBookAndTags() {
        return String.format("%s %d:%d %s", bookName, chapter, subchapter, tags);
    }

    public String formatReference() {
        return String.format("%s %d:%d", bookName, chapter, subchapter);
    }

    public String formatChapterTags() {
        return String.format("%d:%d %s", chapter, subchapter, tags);
    }

    @Override
    public String toString() {
        // Unlike the format methods, this shows the raw volume text rather than the book name.
        return String.format("%s %d:%d %s", volume, chapter, subchapter, tags);
    }

}

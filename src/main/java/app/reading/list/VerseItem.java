/*
 * A label row; the constructor takes the text before the reference. Type 0 makes
 * ReadingListAdapter show its reference centred.
 */
package app.reading.list;

public class VerseItem implements ReadingItem {
    private String reference;
    private String text;

    public VerseItem(String text, String reference) {
        this.reference = reference;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getReference() {
        return reference;
    }

    @Override
    public int getType() {
        return 0;
    }
}

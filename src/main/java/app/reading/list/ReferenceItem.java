/*
 * A passage row holding a reference and its text. Its type 1 makes ReadingListAdapter bind it as a
 * text row whose verse numbers are coloured.
 */
package app.reading.list;

public class ReferenceItem implements ReadingItem {
    private final String reference;
    private String text;

    public ReferenceItem(String reference, String text) {
        this.text = text;
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getType() {
        return 1;
    }
}

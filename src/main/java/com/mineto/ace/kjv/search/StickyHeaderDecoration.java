package com.mineto.ace.kjv.search;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a copy of the current section header over the top of the list, pushed up when the next
 * header reaches it.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final HeaderAdapter callbacks;
    /**
     * Set in measureAndLayout on each draw and not read elsewhere in this class.
     */
    private int headerHeight;

    public StickyHeaderDecoration(HeaderAdapter pResult) {
        callbacks = pResult;
    }

    /**
     * Draws the header at the specified position on the canvas.
     *
     * @param c The canvas on which to draw the header.
     * @param header The view representing the header.
     */
    private void drawHeader(Canvas c, View header) {
        // Save the canvas state before making changes
        c.save();

        // Move the canvas to the correct position
        // Assuming the header starts at the top of the screen
        c.translate(0, 0);
        // Draw the header on the canvas
        header.draw(c);

        // Restore the canvas to the previous state
        c.restore();
    }

    /**
     * Measures and lays out the header view within the given parent ViewGroup.
     *
     * @param parent The ViewGroup within which the header is to be measured and laid out.
     * @param header The View representing the header to be measured and laid out.
     */
    private void measureAndLayout(ViewGroup parent, View header) {
        // Create a MeasureSpec for the width of the parent layout
        int widthSpec =
                View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // Create a MeasureSpec for the height of the parent layout
        int heightSpec =
                View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // Measure the header view
        header.measure(ViewGroup.getChildMeasureSpec(
                widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width), ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height));

        // Layout the header view within its measured dimensions
        header.layout(0, 0, header.getMeasuredWidth(), (headerHeight = header.getMeasuredHeight()));
    }

    /**
     * Finds the next header view in the given RecyclerView after the specified header position.
     *
     * @param recyclerView The RecyclerView to search for the next header view.
     * @param headerBottom The bottom position of the current header view.
     * @param headerPos The position of the current header view.
     * @return The next header view, or null if no such view is found.
     */
    private View findNextHeader(RecyclerView recyclerView, int headerBottom, int headerPos) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View nextChild = recyclerView.getChildAt(i);
            int nextChildPos = recyclerView.getChildAdapterPosition(nextChild);

            // A header touches the sticky one when its top is at or above the sticky bottom and
            // its bottom is below it; only rows after headerPos count.
            if (nextChildPos != RecyclerView.NO_POSITION
                    && nextChildPos > headerPos
                    && nextChild.getTop() <= headerBottom
                    && nextChild.getBottom() > headerBottom) {
                return nextChild;
            }
        }
        return null;
    }

    /**
     * Inflates and binds a header view for the given position and parent RecyclerView.
     *
     * @param headerPos The position of the header in the adapter.
     * @param parent The parent RecyclerView.
     * @return The inflated and bound header view.
     */
    private View getHeaderView(int headerPos, RecyclerView parent) {
        int layoutResId = callbacks.getHeaderLayoutId(headerPos);
        // A new view is inflated and bound on every draw call; none is cached between frames.
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        callbacks.bindHeader(header, headerPos);
        return header;
    }

    /**
     * Draws a pushed header on the canvas.
     *
     * @param c The canvas on which to draw the header.
     * @param currentHeader The current header view to be pushed.
     * @param nextHeader The next header view that determines the push offset.
     */
    private void drawPushedHeader(Canvas c, View currentHeader, View nextHeader) {
        // Save the current state of the canvas
        c.save();

        // Calculate the translation offset for the current header
        int header_top = (int) (nextHeader.getTop() - currentHeader.getHeight());

        // Translate the canvas to the calculated position
        c.translate(0, header_top);

        // Draw the current header on the adjusted canvas position
        currentHeader.draw(c);

        // Restore the canvas to its original state
        c.restore();
    }

    /**
     * Draws sticky headers for a RecyclerView.
     *
     * It determines the header position for the first visible
     * item, gets the corresponding header view, measures and lays out the header,
     * and checks for the presence of a pushed header.
     *
     * @param c The Canvas to draw the headers on.
     * @param recyclerView The RecyclerView to draw the headers for.
     * @param state The current state of the RecyclerView.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(c, recyclerView, state);

        // Get the first visible child
        View topChild = recyclerView.getChildAt(0);
        // An empty list has no child, so nothing is drawn.
        if (topChild == null) return;

        // Determine the header position for the first visible item
        int pos = recyclerView.getChildAdapterPosition(topChild);
        // A child with no adapter position, such as one being removed, skips this frame.
        if (pos == RecyclerView.NO_POSITION) return;

        int headerPos = callbacks.getHeaderPosition(pos);

        // Get the header view and measure/layout it
        View currentHeader = getHeaderView(headerPos, recyclerView);
        measureAndLayout(recyclerView, currentHeader);

        // Check for a pushed header
        View childInContact =
                findNextHeader(recyclerView, currentHeader.getBottom(), headerPos);

        if (childInContact != null
                && callbacks.isHeader(recyclerView.getChildAdapterPosition(childInContact))) {
            drawPushedHeader(c, currentHeader, childInContact);
        } else {
            drawHeader(c, currentHeader);
        }
    }

    /**
     * Callbacks that provide and bind the header views for the decoration.
     */
    public interface HeaderAdapter {

        /**
         * Binds the header view for the specified header position.
         *
         * @param view The header view to bind.
         * @param s The position of the header.
         */
        void bindHeader(View view, int s);

        /**
         * Returns the layout id for the header at the specified position.
         *
         * @param headerPosition The position of the header to retrieve the layout id for.
         * @return The layout id for the header.
         */
        int getHeaderLayoutId(int headerPosition);

        /**
         * Checks if the item at the specified position is a header.
         *
         * @param pos The position of the item to check.
         * @return True if the item is a header, false otherwise.
         */
        boolean isHeader(int pos);

        /**
         * Returns the position of the header for the given position.
         *
         * @param pos The position for which to find the header.
         * @return The position of the header.
         */
        int getHeaderPosition(int pos);
    }
}

/*
 * Copies an array into a new list, throwing NullPointerException at the first null element, and
 * returns a read-only view of that copy.
 */
package app.bible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class CollectionUtils {
    public static <T> List<T> asUnmodifiableList(T[] items) {
        List<T> safeList = new ArrayList<>(items.length);
        for(T item : items)
        {
            Objects.requireNonNull(item);
            safeList.add(item);
        }
        return Collections.unmodifiableList(safeList);
    }
}

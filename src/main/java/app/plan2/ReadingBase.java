/*
 * Empty abstract base for reading screens that adds nothing to ZoomableActivity.
 */
package app.plan2;

import app.bible.ZoomableActivity;

public abstract class ReadingBase extends ZoomableActivity {
}

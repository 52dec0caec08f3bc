/*
 * Holds one row's title and bullet lines plus a checked flag that starts false.
 */
package app.bible;

import java.util.List;

public class ExpandableItem {
  public String title;
  public List<String> bullets;

  public boolean checked;

  public ExpandableItem(String title, List<String> bullets) {
    this.title = title;
    this.bullets = bullets;
    checked = false;
  }
}

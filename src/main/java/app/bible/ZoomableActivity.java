/*
 * Base screen that picks its theme from a saved font-color preference and keeps the display awake
 * while it lives. It also provides helpers for speed-dial buttons, immersive full screen and list
 * scrollbars. Zoom state is one flag that PinchZoomListener sets through beginZoom and clears
 * through endZoom; the swipe hooks are empty here. The listener copies zoomEnabled when it is
 * constructed, so that flag must be set first.
 */
package app.bible;

import com.mineto.ace.kjv.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

public abstract class ZoomableActivity extends AppCompatActivity {
  public boolean zoomEnabled;
  public int counter;
  /**
   * Replaced in onCreate, so this value only holds before onCreate.
   */
  public int themeResId = R.style.BibleOneMedium;
  /** The process's handler of uncaught exceptions, taken before any screen sets its own. */
  protected static final Thread.UncaughtExceptionHandler systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

  private boolean zooming = false;

  /**
   * optionTextResId goes through getString, so it must be a string resource.
   */
  public SpeedDialActionItem buildSpeedDialOption(int id, int menuResId, int optionTextResId) {

    return new SpeedDialActionItem.Builder(id, menuResId)
      .setFabSize(1)
      .setFabBackgroundColor(BibleConstants.accentColor)
      .setFabImageTintColor(Color.BLACK)
      .setLabel(getString(optionTextResId))
      .setLabelColor(Color.DKGRAY)
      .setLabelBackgroundColor(Color.WHITE)
      .setLabelClickable(true)
      .create();
  }

  /**
   * Returns null when no view has this id, and only a found view gets its open and closed colors.
   */
  protected SpeedDialView setupSpeedDialView(final int id) {
    SpeedDialView speedDialView = findViewById(id);
    if (speedDialView != null) {
      speedDialView.setMainFabOpenedIconColor(Color.WHITE);
      speedDialView.setMainFabOpenedBackgroundColor(BibleConstants.skyColor);
      speedDialView.setMainFabClosedIconColor(Color.BLACK);
      speedDialView.setMainFabClosedBackgroundColor(BibleConstants.accentColor);
      Log.d("ActionBarThemeActivity", "SpeedDialView found with id: " + id);
    }

    return speedDialView;
  }

  protected void enterFullScreen() {
    Log.d("ActionBarThemeActivity", "fullScreenEnter: Entering full screen mode");
    View decorView = getWindow().getDecorView();
    // Hides the status and navigation bars, and the layout flags let content draw where the bars
    // were.
    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);
    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
      }
    });
  }

  protected void exitFullScreen() {
    View decorView = getWindow().getDecorView();
    // Drops the hide and immersive flags so the bars return, but keeps the layout flags so content
    // still lays out under them.
    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The preference is stored as a string. Only "1" (any case) selects BibleOneMedium; the
    // default "0" and any other value select BibleOneMediumBlack.
    String fontColor = this.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
      .getString("pref_font_color_int_value", "0");

    if (fontColor.equalsIgnoreCase("1")) {
      themeResId = R.style.BibleOneMedium;
    } else {
      themeResId = R.style.BibleOneMediumBlack;
    }
    // Set before super.onCreate so the theme is in effect when the activity's views are created.
    this.setTheme(themeResId);

    super.onCreate(savedInstanceState);
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onDestroy() {
    try {
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // No platform release has reached 3500, so this block does not run.
    if (Build.VERSION.SDK_INT >= 3500) {
      Log.d("ActionBarThemeActivity", "onStart: Memory usage: " + Runtime.getRuntime().totalMemory() / 1024L + " KB");

      getSupportActionBar();
    }
    // From API 30 on, content extends under the system bars. onWindowFocusChanged applies this
    // again on each focus change.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { getWindow().setDecorFitsSystemWindows(false); }
   }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    Log.d("ActionBarThemeActivity", "onWindowFocusChanged: hasFocus = " + hasFocus);
    if (hasFocus) {
      if (Build.VERSION.SDK_INT >= 3500) {
        getSupportActionBar();
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { getWindow().setDecorFitsSystemWindows(false); }
  }

  public boolean isZooming() {
    return zooming;
  }

  public void setZooming(boolean zooming) {
    this.zooming = zooming;
  }

  /**
   * The ratio from PinchZoomListener is ignored; only the flag is set.
   */
  public void beginZoom(float newSpan) {
    this.setZooming(true);
  }

  public void onSwipeLeft() {
  }

  public void onSwipeRight() {
  }

  public void endZoom() {
    this.setZooming(false);
  }

  /**
   * Fast scroll and its always-visible mode both follow the auto-hide preference (default false),
   * so they switch together. The scrollbar sits on the left only when that preference is true.
   * When the scrollbar preference (default true) is off, all three list settings are turned off.
   */
  public void applyScrollBarSettings(final ListView listView) {
    SharedPreferences prefs_ = this.getSharedPreferences(this.getString(R.string.prefs_name), MODE_PRIVATE);
    boolean autoHide =  prefs_.getBoolean("pref_auto_scroll_bar_visible", false);
    boolean scrollbarEnabled  = prefs_.getBoolean(BibleConstants.prefScrollbarEnabled, true);
    boolean scrollbarOnLeft = prefs_.getBoolean("listview_scrollbar_on_left", false);

    if (scrollbarEnabled) {
      listView.setVerticalScrollBarEnabled(true);
      listView.setFastScrollEnabled(autoHide);
      listView.setFastScrollAlwaysVisible(autoHide);

      if (scrollbarOnLeft) {
        listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
      } else {
        listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_RIGHT);
      }
    } else {
      listView.setVerticalScrollBarEnabled(false);
      listView.setFastScrollEnabled(false);
      listView.setFastScrollAlwaysVisible(false);
    }
  }
}

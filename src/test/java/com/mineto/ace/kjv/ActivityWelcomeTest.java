/*
 * Robolectric tests of the welcome screen. They cover each button's target screen, the reader
 * extras, the overflow menu actions, backup and restore of the app's databases through MediaStore,
 * the auto-start alarm set when the screen is destroyed, and the two home-screen widgets. The
 * tests share the app's own preferences file through prefs(), so settings written there are read
 * by the code under test. Started activities are popped from the shadow one intent at a time, so
 * each check consumes the intent from the action just before it.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import android.app.AlertDialog;

import com.mineto.ace.kjv.alarm.AlarmReceiver;
import com.mineto.ace.kjv.bookmark.ActivityBookMarkList;
import com.mineto.ace.kjv.daily.ActivityDailyReading;
import com.mineto.ace.kjv.daily.ActivityDailyReadingForActivatedPlan;
import com.mineto.ace.kjv.favorite.ActivityFavorite;
import com.mineto.ace.kjv.locator.ActivityLocator;
import com.mineto.ace.kjv.main.ActivityMain;
import com.mineto.ace.kjv.search.ActivitySearch;
import com.mineto.ace.kjv.settings.xnew.ModernActivitySettings;
import com.mineto.ace.kjv.slide.ScreenSlidePagerActivity;
import com.mineto.ace.kjv.words.OldWordsActivity;

import app.bible.LabelUtils;
import bible.favorites.FavoritesDbHelper;
import com.mineto.ace.kjv.run.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityWelcomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // Uses the same file name the app reads, so values put here change the activity's
        // behavior.
        return app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    private ActivityWelcome start(Intent intent) {
        // setup runs create, start, resume and the first layout. Idling the main looper then runs
        // anything the activity posted during startup.
        ActivityWelcome activity = Robolectric.buildActivity(ActivityWelcome.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String startedClass(ActivityWelcome activity) {
        // Consumes the next started intent, so calls must follow the order in which screens were
        // opened.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachButtonOpensItsScreen() {
        ActivityWelcome activity = start(new Intent());
        TextView continueButton = activity.findViewById(R.id.buttonContinue);
        // On a first start the continue button reads Start.
        assertEquals("Start", continueButton.getText().toString());
        // buttons and screens are parallel arrays: the button at index i must open the screen at
        // the same index.
        int[] buttons = {R.id.buttonContinue, R.id.buttonLocate, R.id.buttonSearch, R.id.buttonFavorite, R.id.buttonBookmark,
                R.id.buttonDaily, R.id.buttonSlide, R.id.buttonSettings, R.id.buttonHelp, R.id.buttonWords};
        Class<?>[] screens = {ActivityMain.class, ActivityLocator.class, ActivitySearch.class, ActivityFavorite.class,
                ActivityBookMarkList.class, ActivityDailyReadingForActivatedPlan.class, ScreenSlidePagerActivity.class,
                ModernActivitySettings.class, ActivityHelp.class, OldWordsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), startedClass(activity));
        }
        // With the old daily reading preference on, the daily button opens ActivityDailyReading
        // instead of the activated-plan screen.
        prefs().edit().putBoolean("pref_show_old_daily_reading", true).apply();
        activity.findViewById(R.id.buttonDaily).performClick();
        assertEquals(ActivityDailyReading.class.getName(), startedClass(activity));
    }

    @Test
    public void extrasOpenTheReaderAtThatVerse() {
        // Book, chapter and verse extras given to the welcome screen are forwarded to the reader
        // when it starts.
        ActivityWelcome activity = start(new Intent().putExtra("key", "43").putExtra("chapter", 3).putExtra("subchapter", 16));
        TestDevice.assertOpensReader(shadowOf(activity).getNextStartedActivity(), "43", 3, 16);
    }

    @Test
    public void menuSharesRatesMailsAndShowsNews() {
        ActivityWelcome activity = start(new Intent());
        shadowOf(activity).clickMenuItem(R.id.menu_welcome_share);
        // Share and contact start choosers, so the real intent is read from EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text carries a link built around the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.mineto.ace.kjv"));
        shadowOf(activity).clickMenuItem(R.id.menu_welcome_rate);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.menu_welcome_contact_us);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The contact mail body includes versionName.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("versionName"));
        shadowOf(activity).clickMenuItem(R.id.menu_welcome_whats_news);
        assertEquals(OldWordsActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void privacyPopupShowsAndItsItemRuns() {
        ActivityWelcome activity = start(new Intent());
        shadowOf(activity).clickMenuItem(R.id.menu_welcome_privacy_settings);
        // The privacy item shows a popup menu. Invoking its listener with the first item checks
        // that the handler runs without throwing.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popup_item1));
    }

    @Test
    public void backupWritesEachDatabaseAndRestoreChecksTheName() {
        TestDevice.sqliteMimeType();
        // A favorite and a bookmark are inserted so that their databases exist and the backup has
        // rows to write.
        new FavoritesDbHelper(app).insertFavorite("43", 3, 16, "For God so loved the world");
        new com.mineto.ace.kjv.bookmark.BookmarksDbHelper(app).insert("43", 3, 16, "For God so loved the world", "note");
        ActivityWelcome activity = start(new Intent());
        shadowOf(activity).clickMenuItem(R.id.menu_welcome_backup_db);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) TestDevice.find(dialog.getWindow().getDecorView(), EditText.class)).setText("t1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation toast names t1 once the main looper has run the write.
        assertEquals(activity.getString(R.string.msg_backup_safe, "t1"), ShadowToast.getTextOfLatestToast());

        List<String> names = new ArrayList<>();
        Uri favorites = null;
        // Lists every file in external MediaStore storage, collecting the names and keeping the
        // favorites backup's Uri for the restore step.
        try (Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
                if (c.getString(1).startsWith("BibleFavorites_")) {
                    favorites = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), c.getString(0));
                }
            }
        }
        // Exactly three files are written, one for each prefix below, and each name contains _t1.
        assertEquals(names.toString(), 3, names.size());
        for (String name : new String[]{"BibleMarks_", "DailyMarks_", "BibleFavorites_"}) {
            assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith(name) && n.contains("_t1")));
        }

        shadowOf(activity).clickMenuItem(R.id.menu_welcome_restore_db);
        // Restore opens a document picker and waits for its result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The favorites database is deleted first, so the single row found afterward can only come
        // from the restored file.
        app.deleteDatabase("BibleFavorites");
        // The picker result is fed back as though the favorites backup had been chosen.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(favorites));
        assertEquals("the database file restored successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new FavoritesDbHelper(app).listAllFormatted().size());

        ContentValues other = new ContentValues();
        other.put(MediaStore.MediaColumns.DISPLAY_NAME, "notes.txt");
        other.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
        Uri notes = app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), other);
        // A file whose name matches no backup prefix is rejected with this message.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(notes));
        assertEquals("The file is empty or something that is not our backup files", ShadowToast.getTextOfLatestToast());

        // A backup name whose file cannot be read is reported, not taken for a restore.
        other.put(MediaStore.MediaColumns.DISPLAY_NAME, "BibleMarks_lost");
        // The same values are reused with only the display name changed to a backup prefix, and no
        // content is ever written to this entry.
        Uri lost = app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), other);
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(lost));
        assertEquals("something goes wrong!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingSchedulesTomorrowsStartAtTheSettingsTime() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The settings time of 7:30 should be used for tomorrow's alarm.
        prefs().edit().putInt("auto_start_hour", 7).putInt("auto_start_minute", 30).apply();
        ActivityController<ActivityWelcome> controller = Robolectric.buildActivity(ActivityWelcome.class).setup();
        // Leaving the screen through destroy is what schedules the alarm.
        controller.pause().stop().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The trigger falls on tomorrow's day of the year, at 7:30 local time.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), when.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
        // The alarm's PendingIntent targets AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Calling onReceive with the saved intent runs what the alarm delivers. The receiver opens
        // the welcome screen with FLAG_ACTIVITY_NEW_TASK, which starting an activity from a
        // receiver's context requires.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityWelcome.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With autoStartTomorrow off, destroying a new instance leaves no alarm scheduled.
        prefs().edit().putBoolean("autoStartTomorrow", false).apply();
        Robolectric.buildActivity(ActivityWelcome.class).setup().pause().stop().destroy();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void widgetShowsAQuoteOrAFavoriteAndOpensItsVerse() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creating the widget runs its update, which fills the verse view.
        int id = shadowOf(manager).createWidget(DailyWidget.class, R.layout.mk11_a_widget);
        TextView verse = shadowOf(manager).getViewFor(id).findViewById(R.id.the_verse);
        // The plain widget shows one of the lines from the quotes.txt asset.
        assertTrue(LabelUtils.readAssetLines(app, "quotes.txt", "utf-8").contains(verse.getText().toString()));
        // The text size is read in pixels and divided by scaledDensity to compare in sp: it must
        // be 22 sp, within 0.1.
        assertEquals(22f, verse.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.1f);

        // With a favorite stored and the favorites preference on, the white-text widget shows that
        // favorite with its reference first.
        new FavoritesDbHelper(app).insertFavorite("62", 4, 8, "He that loveth not knoweth not God; for God is love.");
        prefs().edit().putBoolean("pref_widget_use_favorites", true).apply();
        int white = shadowOf(manager).createWidget(DailyWidgetWhiteText.class, R.layout.mk11_a_widget_white);
        TextView favorite = shadowOf(manager).getViewFor(white).findViewById(R.id.the_verse_white_text);
        assertTrue(favorite.getText().toString().startsWith("1 John 4:8"));
        // Tapping the verse reopens the welcome screen, carrying the favorite's book, chapter and
        // verse as extras.
        favorite.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityWelcome.class.getName(), opened.getComponent().getClassName());
        assertEquals("62", opened.getStringExtra("key"));
        assertEquals(4, opened.getIntExtra("chapter", 0));
        assertEquals(8, opened.getIntExtra("subchapter", 0));
    }
}

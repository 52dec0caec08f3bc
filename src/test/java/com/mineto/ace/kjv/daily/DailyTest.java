/*
 * Robolectric tests that drive the reading-plan screens and check the plan model classes directly.
 * The longest test walks from the plan list to the plan details, the run list and today's reading,
 * feeding each Intent that one screen started into the next buildActivity call. It then checks the
 * stored completion and the run status through ReadingPlanDb. The other tests cover the fallback
 * when no run is active, the plan-list choice dialog, the older daily-reading screen, day-number
 * arithmetic, plan file loading and reference parsing. The preferences file named by
 * R.string.pref_file_name is where the tests read the active run id and the old-reading flags.
 */
package com.mineto.ace.kjv.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.daily.model.ActivityReadingPlanDetails;
import com.mineto.ace.kjv.daily.model.ActivityReadingPlanList;
import com.mineto.ace.kjv.daily.model.ActivityReadingPlanProgressDetails;
import com.mineto.ace.kjv.daily.model.ActivityReadingPlanProgressList;

import app.db.ReadingPlanDb;
import app.plan2.Day;
import app.plan2.PlanInfo;
import app.plan2.PlanJsonReader;
import app.plan2.PlanListLoader;
import app.plan2.PlanProgress;
import app.plan2.VerseReference;
import app.plan2.VerseReferenceParser;
import app.reading.list.ReadingListAdapter;
import app.reading.list.ReferenceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DailyTest {
    /**
     * Plan file key that the tests expect first in the plan list, as the file-name extra, and as
     * the loaded plan's key.
     */
    private static final String PLAN = "plan_three_year_sequential_plan.json";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the same named private preferences file for every call, so values that one screen
     * writes can be read back by the test.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    /**
     * Clicks a button of the newest AlertDialog, then runs the main looper so that work the click
     * posted has run before the test asks which activity was started.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the view a fixed size of 480 by 4000 pixels and lays it out, so that a RecyclerView
     * binds holders for its first rows; without a layout pass, findViewHolderForAdapterPosition
     * returns null.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    @Test
    public void aPlanIsChosenStartedAndTodaysReadingMarkedDone() {
        ActivityReadingPlanList list = Robolectric.buildActivity(ActivityReadingPlanList.class).setup().get();
        ListView plans = list.findViewById(R.id.plan_list_view);
        assertEquals("Three Year Sequential Plan", ((PlanInfo) plans.getAdapter().getItem(0)).getSubtitle());
        // Clicking row 0 must start the details screen, with the plan file carried in the
        // pref_reading_plan_file_name extra.
        plans.performItemClick(null, 0, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(PLAN, details.getStringExtra("pref_reading_plan_file_name"));

        ActivityReadingPlanDetails detail = Robolectric.buildActivity(ActivityReadingPlanDetails.class, details).setup().get();
        RecyclerView days = detail.findViewById(R.id.plan_details_days);
        // The first day's row must show "Genesis 1-2" once the list is laid out.
        layout(days);
        assertEquals("Genesis 1-2", ((TextView) days.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.day_item_references)).getText().toString().trim());
        detail.findViewById(R.id.plan_details_fab).performClick();
        // The details fab asks for confirmation, and the positive button leads to the run list
        // screen.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent runs = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityReadingPlanProgressList.class.getName(), runs.getComponent().getClassName());

        // The controller is kept rather than only its activity, because the same run-list screen
        // is sent a new intent later on.
        ActivityController<ActivityReadingPlanProgressList> runsScreen = Robolectric.buildActivity(ActivityReadingPlanProgressList.class, runs).setup();
        ActivityReadingPlanProgressList progressList = runsScreen.get();
        progressList.findViewById(R.id.progress_list_fab).performClick();
        // Confirming on the run list creates a run and starts today's reading, with the run id as
        // a long extra.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent reading = shadowOf(progressList).getNextStartedActivity();
        assertEquals(ActivityDailyReadingForActivatedPlan.class.getName(), reading.getComponent().getClassName());
        // The default is -1 when the extra is absent; the int read from the preferences is widened
        // to long, so both values must name the same run.
        long runId = reading.getLongExtra("pref_reading_plan_progress_id", -1);
        assertEquals(runId, prefs().getInt("pref_active_plan_progress_id", -1));

        ActivityDailyReadingForActivatedPlan today = Robolectric.buildActivity(ActivityDailyReadingForActivatedPlan.class, reading).setup().get();
        RecyclerView rows = today.findViewById(R.id.daily_plan_readings);
        ReadingListAdapter adapter = (ReadingListAdapter) rows.getAdapter();
        // Two rows are expected; only item 1 is inspected, and its text must run from Genesis 1:1
        // through 2:25.
        assertEquals(2, adapter.getItemCount());
        String text = ((ReferenceItem) adapter.getItem(1)).getText();
        assertTrue(text.startsWith("1:1 In the beginning God created the heaven and the earth."));
        assertTrue(text.endsWith("2:25 And they were both naked, the man and his wife, and were not ashamed."));
        // Marking the reading done must store a completion under day index 0 for this run.
        today.findViewById(R.id.daily_plan_done).performClick();

        ReadingPlanDb db = new ReadingPlanDb(app);
        Map<Integer, Date> done = db.getCompletions(runId);
        assertTrue(done.containsKey(0));
        // With one day done out of the whole plan, the run must still be "in_progress".
        assertEquals("in_progress", db.getProgressById(runId).getStatus());

        shadowOf(today).clickMenuItem(R.id.daily_plan_progress);
        Intent progress = shadowOf(today).getNextStartedActivity();
        ActivityReadingPlanProgressDetails run = Robolectric.buildActivity(ActivityReadingPlanProgressDetails.class, progress).setup().get();
        // The progress details must show the plan_days_line string formatted with 1, for the one
        // day that has been done.
        assertEquals(run.getString(R.string.plan_days_line, 1),
                ((TextView) run.findViewById(R.id.progress_details_schedule)).getText().toString());

        // Redelivers the run-list intent to the existing screen and runs the looper, so the screen
        // reloads and must now list exactly one run.
        runsScreen.newIntent(runs);
        shadowOf(Looper.getMainLooper()).idle();
        ListView runList = runsScreen.get().findViewById(R.id.progress_list_view);
        assertEquals(1, runList.getAdapter().getCount());
        // Asking for a new run and then backing out leaves the current run going.
        runsScreen.get().findViewById(R.id.progress_list_fab).performClick();
        // Cancelling the dialog instead of confirming it must not end or replace the active run.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("in_progress", db.getProgressById(runId).getStatus());

        // No run id extra is given, so the reading screen must find the run through the stored
        // preference and stay open.
        Intent resumed = new Intent(app, ActivityDailyReadingForActivatedPlan.class);
        ActivityDailyReadingForActivatedPlan fromPrefs = Robolectric.buildActivity(ActivityDailyReadingForActivatedPlan.class, resumed).setup().get();
        assertFalse(fromPrefs.isFinishing());

        // Calling onUpgrade directly from version 1 to 2 must leave no run stored for the plan.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertTrue(db.getProgressForPlan(PLAN).isEmpty());
    }

    @Test
    public void withoutARunTheReadingOpensThePlanList() {
        ActivityDailyReadingForActivatedPlan today = Robolectric.buildActivity(ActivityDailyReadingForActivatedPlan.class).setup().get();
        // Each test starts with an empty preferences file, so there is no active run; the screen
        // finishes itself and opens the plan list instead.
        assertTrue(today.isFinishing());
        assertEquals(ActivityReadingPlanList.class.getName(), shadowOf(today).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePlanListChoiceOpensTheActivePlansDetails() {
        ActivityReadingPlanList list = Robolectric.buildActivity(ActivityReadingPlanList.class).setup().get();
        // The fab opens a list dialog: choice 1 must start the details of the active plan for a
        // result, and choice 0 must start today's reading for a result.
        list.findViewById(R.id.plan_list_fab).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 1);
        Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ActivityReadingPlanDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(PLAN, details.getStringExtra("pref_reading_plan_file_name"));
        choices.performItemClick(null, 0, 0);
        assertEquals(ActivityDailyReadingForActivatedPlan.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void todaysMarkIsSetAndClearedAndTheWayBackClearsTheFlags() {
        // Both flags are set to true before the screen starts; the later asserts read with a
        // default of true, so only a stored false makes them pass.
        prefs().edit().putBoolean("pref_show_old_daily_reading", true).putBoolean("pref_show_old_daily_reading_by_error", true).apply();
        ActivityDailyReading activity = Robolectric.buildActivity(ActivityDailyReading.class).setup().get();
        TextView status = activity.findViewById(R.id.daily_status);
        ListView month = activity.findViewById(R.id.daily_month);
        assertEquals(activity.getString(R.string.daily_not_marked), status.getText().toString());
        activity.findViewById(R.id.daily_toggle).performClick();
        assertEquals(activity.getString(R.string.daily_marked), status.getText().toString());
        // The month list holds one entry after marking today and none after clearing the mark.
        assertEquals(1, month.getAdapter().getCount());
        activity.findViewById(R.id.daily_toggle).performClick();
        assertEquals(activity.getString(R.string.daily_not_marked), status.getText().toString());
        assertEquals(0, month.getAdapter().getCount());

        activity.findViewById(R.id.daily_plans).performClick();
        assertFalse(prefs().getBoolean("pref_show_old_daily_reading", true));
        assertFalse(prefs().getBoolean("pref_show_old_daily_reading_by_error", true));
        assertEquals(ActivityReadingPlanList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDayNumberRunsFromTheStartToTheLastDay() {
        PlanInfo plan = PlanJsonReader.loadPlan(app, PLAN);
        PlanProgress run = new PlanProgress();
        // Each pair is {days since the start, expected day number}: 0 to 1094 map to themselves,
        // 1095 is past the 1095-day plan and gives -2, and a start one day ahead gives -1.
        int[][] cases = {{0, 0}, {10, 10}, {1094, 1094}, {1095, -2}, {-1, -1}};
        for (int[] c : cases) {
            Calendar start = Calendar.getInstance();
            // Subtracting days of the year rolls over into earlier years, so a start 1094 days
            // back lands about three years earlier.
            start.add(Calendar.DAY_OF_YEAR, -c[0]);
            run.setStartDate(start.getTime());
            assertEquals("started " + c[0] + " days ago", c[1], run.getDayNumber(plan, Calendar.getInstance()));
        }
    }

    @Test
    public void planFilesAreReadWithEveryDay() {
        PlanInfo plan = PlanJsonReader.loadPlan(app, PLAN);
        assertEquals(PLAN, plan.getKey());
        assertEquals(1095, plan.getDayCount());
        assertEquals(1095, plan.getDays().size());
        int chapters = 0;
        for (Object o : plan.getDays()) {
            for (Object r : ((Day) o).getReferences()) {
                VerseReference ref = (VerseReference) r;
                // Counts chapters from the start chapter to the end chapter inclusive; for
                // example, "Genesis 1-2" adds 2 - 1 + 1 = 2. The sum over every day must be 1189.
                chapters += ref.getEndChapter() - ref.getChapter() + 1;
            }
        }
        assertEquals(1189, chapters);
        assertEquals(PLAN, ((PlanInfo) PlanListLoader.getInstance(app).getPlans().get(0)).getKey());
        // A plan file that does not exist loads as null, and the run list built for such a file
        // must still get through setup without throwing.
        assertNull(PlanJsonReader.loadPlan(app, "plan_missing.json"));
        Robolectric.buildActivity(ActivityReadingPlanProgressList.class, new Intent(app, ActivityReadingPlanProgressList.class)
                .putExtra("pref_reading_plan_file_name", "plan_missing.json")).setup();
    }

    @Test
    public void referencesAreParsedInEachForm() {
        // Columns are the text, book code, chapter, start verse, end chapter and end verse; ranges
        // of whole chapters start at verse 1 and have an end verse of -1.
        String[][] cases = {
                {"Genesis 1-2", "1", "1", "1", "2", "-1"},
                {"Genesis 3:1-24", "1", "3", "1", "3", "24"},
                {"Song of Solomon 1:2-2:16", "22", "1", "2", "2", "16"},
                {"John 3:16", "43", "3", "16", "3", "16"},
                {"1 John 4", "62", "4", "1", "4", "-1"},
        };
        for (String[] c : cases) {
            VerseReference ref = VerseReferenceParser.parse(c[0]);
            assertEquals(c[0], c[1], ref.getBook());
            assertEquals(c[0], Integer.parseInt(c[2]), ref.getChapter());
            assertEquals(c[0], Integer.parseInt(c[3]), ref.getStartVerse());
            assertEquals(c[0], Integer.parseInt(c[4]), ref.getEndChapter());
            assertEquals(c[0], Integer.parseInt(c[5]), ref.getEndVerse());
        }
        // A book name with no chapter gives no reference at all.
        assertNull(VerseReferenceParser.parse("Obadiah"));
        assertEquals(VerseReference.ReferenceType.WHOLE_CHAPTER, VerseReference.classify("1 John 4"));
    }
}

/*
 * Decides which plan file and progress run to show, taking them from intent extras or else from
 * the active-plan preferences, and loads both. It asks the run for today's day index, then lists
 * each reference of that day as a VerseItem carrying the label followed by a ReferenceItem
 * carrying the verse text read from the book's asset file. A tap toggles a row's selection, a long
 * press copies the selected rows, and the done button records a completion and updates the run.
 */
package com.mineto.ace.kjv.daily;

import app.plan2.Day;
import app.plan2.PlanInfo;
import app.plan2.PlanJsonReader;
import app.plan2.PlanProgress;
import app.plan2.ReadingBase;
import app.plan2.VerseReference;
import app.db.ReadingPlanDb;
import app.reading.list.ReadingItem;
import app.reading.list.ReadingListAdapter;
import app.reading.list.ReferenceItem;
import app.reading.list.VerseItem;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.daily.model.ActivityReadingPlanList;
import com.mineto.ace.kjv.daily.model.ActivityReadingPlanProgressDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Today's reading of the active plan run, as verse rows, with "day done".
 */
public class ActivityDailyReadingForActivatedPlan extends ReadingBase {
    private ReadingPlanDb db;
    private PlanInfo plan;
    private PlanProgress progress;
    private String planFile;
    /**
     * Zero-based index into plan.getDays(). A value outside that range means there is no reading
     * today, and markDayDone then does nothing.
     */
    private int dayIndex;
    private ReadingListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_plan_reading);
        db = new ReadingPlanDb(this);
        RecyclerView list = findViewById(R.id.daily_plan_readings);
        list.setLayoutManager(new LinearLayoutManager(this));
        FloatingActionButton done = findViewById(R.id.daily_plan_done);
        done.setOnClickListener(v -> markDayDone());
        load(list);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that load reads the new extras rather than those the activity
        // was created with.
        setIntent(intent);
        load(findViewById(R.id.daily_plan_readings));
    }

    private void load(RecyclerView list) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
        Intent intent = getIntent();
        planFile = intent.getStringExtra("pref_reading_plan_file_name");
        // Intent extras win. Only when no plan file is passed do both the file and the run id come
        // from preferences, where the id is stored as an int and widened to long.
        long progressId = intent.getLongExtra("pref_reading_plan_progress_id", -1);
        if (planFile == null) {
            planFile = prefs.getString("pref_active_plan", "plan_three_year_sequential_plan.json");
            progressId = prefs.getInt("pref_active_plan_progress_id", -1);
        }
        // A path such as "plans/three_year.json" is reduced to its last segment and prefixed,
        // giving "plan_three_year.json".
        if (planFile.startsWith("plans/")) {
            String[] parts = planFile.split("/");
            planFile = "plan_" + parts[parts.length - 1];
        }
        plan = PlanJsonReader.loadPlan(this, planFile);
        progress = db.getProgressById(progressId);
        if (plan == null || progress == null) {
            // No run to read: the plan list lets the user pick and start one.
            startActivity(new Intent(this, ActivityReadingPlanList.class));
            finish();
            // Returning here keeps plan and progress from being used below while null.
            return;
        }
        // The saved completions are attached to the run before it is asked for today's day number.
        progress.setDayReadings(db.getCompletions(progress.getId()));
        dayIndex = progress.getDayNumber(plan, Calendar.getInstance());
        List<ReadingItem> items = new ArrayList<>();
        TextView header = findViewById(R.id.daily_plan_header);
        // The range check also covers a negative day number; that case shows "no reading today"
        // over an empty list.
        if (dayIndex >= 0 && dayIndex < plan.getDays().size()) {
            Day day = (Day) plan.getDays().get(dayIndex);
            // The header uses the day's own getDay value, which need not equal dayIndex.
            header.setText(plan.getSubtitle() + "\nDay " + day.getDay());
            for (Object o : day.getReferences()) {
                VerseReference reference = (VerseReference) o;
                // Each reference adds two rows, label then text, so the k-th reference fills
                // positions 2k and 2k+1.
                items.add(new VerseItem(reference.toString(), reference.toString()));
                items.add(new ReferenceItem(reference.toString(), readVerses(reference)));
            }
        } else {
            header.setText(plan.getSubtitle() + "\n" + getString(R.string.no_reading_today));
        }
        adapter = new ReadingListAdapter(this, items);
        adapter.setTextSize(prefs.getInt("listTextSize", 22));
        adapter.setOnItemClickListener(new ReadingListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The selection lives in the adapter. A tap flips one position, and only that row
                // is redrawn.
                if (adapter.getSelected().contains(position)) {
                    adapter.deselect(position);
                } else {
                    adapter.select(position);
                }
                adapter.notifyItemChanged(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                copySelection(position);
            }
        });
        list.setAdapter(adapter);
    }

    /** The verses of one reference as "C:V text" lines; its end chapter and verse are read swapped. */
    private String readVerses(VerseReference reference) {
        // A line is kept when its (chapter, verse) lies between the start pair and the end pair,
        // inclusive, compared chapter first. A negative end verse means the whole end chapter. For
        // example, start 3:16 with end chapter 4 and end verse -1 keeps 3:16 onward and all of
        // chapter 4, and drops 5:1.
        int fromChapter = reference.getChapter();
        int fromVerse = reference.getStartVerse();
        int toChapter = reference.getEndChapter();
        int toVerse = reference.getEndVerse();
        StringBuilder text = new StringBuilder();
        // The asset is named by the two-digit book number, so book "5" opens "05.txt". A book
        // value that is not numeric throws NumberFormatException here.
        String asset = String.format("%02d.txt", Integer.parseInt(reference.getBook()));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(asset), getString(R.string.encoding)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                int space = line.indexOf(' ');
                // A line is skipped if it has no colon, or if its first space comes before the
                // colon or is missing (index -1). A line such as "3:16 For God" parses as chapter
                // 3, verse 16.
                if (colon < 0 || space < colon) {
                    continue;
                }
                int chapter = Integer.parseInt(line.substring(0, colon));
                int verse = Integer.parseInt(line.substring(colon + 1, space));
                boolean afterStart = chapter > fromChapter || (chapter == fromChapter && verse >= fromVerse);
                boolean beforeEnd = chapter < toChapter || (chapter == toChapter && (toVerse < 0 || verse <= toVerse));
                if (afterStart && beforeEnd) {
                    // Kept lines are joined by newlines, with no trailing newline.
                    text.append(text.length() > 0 ? "\n" : "").append(line.trim());
                }
            }
        } catch (IOException e) {
            // On a missing or unreadable asset, whatever verses were already read are returned,
            // possibly none.
            e.printStackTrace();
        }
        return text.toString();
    }

    private void copySelection(int position) {
        // The long-pressed row joins the selection if it is not already in it, so a long press on
        // its own copies that row.
        if (!adapter.getSelected().contains(position)) {
            adapter.getSelected().add(position);
        }
        StringBuilder text = new StringBuilder();
        // Rows are copied in the iteration order of the adapter's selection collection. A
        // ReferenceItem gives its verse text, a VerseItem its reference label.
        for (Object o : adapter.getSelected()) {
            ReadingItem item = adapter.getItem((Integer) o);
            text.append(item instanceof ReferenceItem ? ((ReferenceItem) item).getText() : ((VerseItem) item).getReference()).append("\n");
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("verses", text.toString().trim()));
        Toast.makeText(this, R.string.verse_text_copied, Toast.LENGTH_SHORT).show();
        adapter.clearSelection();
    }

    private void markDayDone() {
        // Without a loaded run or a valid day index, nothing is stored.
        if (progress == null || dayIndex < 0 || dayIndex >= plan.getDays().size()) {
            return;
        }
        // A completion row is written first. Then the run's current day, last-read date and status
        // are set and the whole run is saved.
        db.saveCompletion((int) progress.getId(), dayIndex, new Date());
        progress.setCurrentDay(dayIndex);
        progress.setLastReadDate(new Date());
        // Marking the last day, for example index 364 of 365 days, sets "finished". Any other day
        // sets "in_progress", even if the last day was marked earlier.
        progress.setStatus(dayIndex == plan.getDays().size() - 1 ? "finished" : "in_progress");
        db.updateProgress(progress);
        Toast.makeText(this, R.string.day_done, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_daily_plan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.daily_plan_list) {
            startActivity(new Intent(this, ActivityReadingPlanList.class));
        } else if (item.getItemId() == R.id.daily_plan_progress && progress != null) {
            Intent intent = new Intent(this, ActivityReadingPlanProgressDetails.class);
            // The normalised file name and the run id go under the same extra keys that load
            // reads.
            intent.putExtra("pref_reading_plan_file_name", planFile);
            intent.putExtra("pref_reading_plan_progress_id", progress.getId());
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The plan database is closed with the activity.
        db.close();
        super.onDestroy();
    }
}

/*
 * Lists the saved runs of one plan and lets the user resume a run or start a new one. onCreate
 * loads the plan named in the extras and its runs from ReadingPlanDb. Tapping a row toggles a
 * single selection, kept in selectedProgress, and swaps the floating button's icon. The button
 * pauses the plan's unfinished runs and marks the chosen run, or a newly inserted one, as
 * "started". It stores the plan file and run id as active in shared preferences and opens
 * ActivityDailyReadingForActivatedPlan. The database is closed in onDestroy.
 */
package com.mineto.ace.kjv.daily.model;

import com.mineto.ace.kjv.R;

import app.bible.BibleConstants;
import app.bible.ZoomableActivity;

import app.db.ReadingPlanDb;

import app.plan2.PlanInfo;
import app.plan2.PlanJsonReader;
import app.plan2.PlanProgress;
import app.plan2.PlanProgressAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mineto.ace.kjv.daily.ActivityDailyReading;
import com.mineto.ace.kjv.daily.ActivityDailyReadingForActivatedPlan;

import java.util.Date;
import java.util.List;

public class ActivityReadingPlanProgressList extends ZoomableActivity {

    ReadingPlanDb db;
    /**
     * Null means that no row is selected, so the floating button takes the new-run path.
     */
    public PlanProgress selectedProgress;

    /**
     * Brought forward by CLEAR_TOP|SINGLE_TOP, the screen is built again so the runs list shows
     * the runs started since.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // recreate() runs onCreate again with the new intent, so the plan and its runs are
        // reloaded from the extras.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a crash, fall back to the old daily reading screen
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e("GlobalException", "Uncaught exception", e);
            SharedPreferences.Editor ed = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();
            ed.putBoolean("pref_show_old_daily_reading", true);
            ed.putBoolean(BibleConstants.prefShowOldReadingByError, true);
            // commit() stores the flags synchronously, before the crash is passed to the process
            // handler.
            ed.commit();
            Intent intent = new Intent(this, ActivityDailyReading.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
            this.finish();
            systemExceptionHandler.uncaughtException(t, e);
        });

        // Opened on each creation and closed in onDestroy, so a recreate() gets a fresh database
        // object.
        db = new ReadingPlanDb(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_reading_plan_progress_list);

        Bundle bundle = this.getIntent().getExtras();

        String filename = bundle.getString("pref_reading_plan_file_name");

        // A null file name is left as null and passed to loadPlan; no default plan is used here.
        if (filename != null) {
            if (filename.startsWith("plans/")) {
                String[] parts = filename.split("/");
                filename = "plan_" + parts[parts.length-1];
            }
        }
        Log.d("ActivityReadingPlanProgressList", "Reading plan filename: " + filename);

        ListView listView = findViewById(R.id.progress_list_view);
        final FloatingActionButton addBtn = findViewById(R.id.progress_list_fab);
        final PlanInfo planInfo = PlanJsonReader.loadPlan(this, filename);
        // With no plan, the list stays empty and the floating button gets no click listener.
        if (planInfo == null)
            return;
        TextView title = findViewById(R.id.progress_list_title);
        title.setText(planInfo.getSubtitle());

        final List<PlanProgress> progressList = db.getProgressForPlan(planInfo.getKey());
        // With no runs, no adapter is set and the button stays enabled, so the only action is
        // creating a new run.
        if (null == progressList || progressList.size() <= 0) {
            selectedProgress = null;
            addBtn.setEnabled(true);
        } else {
            final PlanProgressAdapter adapter = new PlanProgressAdapter(this, progressList);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the selected row again clears the selection (position -1) and
                    // selectedProgress. Tapping another row moves the selection there and shows
                    // the resume icon.
                    if (adapter.getSelectedPosition() == position) {
                        adapter.setSelectedPosition(-1);
                        adapter.notifyDataSetChanged();
                        selectedProgress = null;
                        addBtn.setEnabled(false);
                        Drawable addButtonIcon = getDrawable(R.drawable.ic_plan_run_add);
                        addButtonIcon.setTint(0xFF00FF00);
                        addBtn.setImageDrawable(addButtonIcon);
                    } else {
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                        // The position indexes progressList directly because the adapter was built
                        // from that same list.
                        selectedProgress = progressList.get(position);
                        addBtn.setEnabled(true);
                        Drawable addButtonIcon = getDrawable(R.drawable.ic_plan_run_resume);
                        addButtonIcon.setTint(0xFF00FF00);
                        addBtn.setImageDrawable(addButtonIcon);
                    }
                }
            });
        }

        // The effectively final copy lets the click listener and dialog lambdas use the normalized
        // file name.
        final String planFilename = filename;
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The runs are read again at click time, so runs added since the list was built
                // are paused too.
                List<PlanProgress> currentProgress = db.getProgressForPlan(planInfo.getKey());
                Date today = new Date();
                // Every run not marked "finished" is first set to "paused", once a run is chosen or
                // a new one confirmed, so at most one run is "started" after this click.
                Runnable pauseRuns = () -> {
                    if (null != currentProgress && !currentProgress.isEmpty()) {
                        for (PlanProgress item : currentProgress) {
                            // Runs with a null status are skipped, and "finished" is matched
                            // without regard to case. Each paused run also has its title set to
                            // the plan key before it is saved.
                            if (null != item.getStatus() && !item.getStatus().equalsIgnoreCase("finished")) {
                                item.setStatus("paused");
                                item.setTitle(planInfo.getKey());
                                db.updateProgress(item);
                            }
                        }
                    }
                };

                // The selected run is written as "started" only after the pause pass, so its row
                // ends up started even though the pass also paused it.
                if (null != selectedProgress) {
                    pauseRuns.run();
                    // The selected run was just paused above and is restarted here, along with
                    // today's date.
                    selectedProgress.setStatus("started");
                    selectedProgress.setLastReadDate(today);
                    db.updateProgress(selectedProgress);
                    // switch to active plan
                    SharedPreferences.Editor ed = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();
                    ed.putString("pref_active_plan", planFilename);
                    ed.putBoolean("pref_show_old_daily_reading", false);
                    // The long id is stored narrowed to int, so the stored value matches the run
                    // only while ids fit in an int. The intent extra below carries the full long.
                    ed.putInt("pref_active_plan_progress_id", (int) selectedProgress.getId());
                    ed.apply();
                    // Start Activity
                    Intent intent = new Intent(ActivityReadingPlanProgressList.this, ActivityDailyReadingForActivatedPlan.class);
                    intent.putExtra("pref_reading_plan_file_name", planFilename);
                    intent.putExtra("pref_reading_plan_progress_id", selectedProgress.getId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // Returning here keeps the new-run dialog from opening when a run was resumed.
                    return;
                }

                // Create a new progress for the plan
                new AlertDialog.Builder(ActivityReadingPlanProgressList.this)
                .setTitle(R.string.plan_new_run_title)
                .setMessage(R.string.plan_new_run_message)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    pauseRuns.run();
                    PlanProgress newProgress = new PlanProgress();
                    newProgress.setTitle(planInfo.getKey());
                    newProgress.setStartDate(today);
                    newProgress.setLastReadDate(today);
                    newProgress.setCurrentDay(-1);
                    newProgress.setStatus("started");
                    // The id returned by the insert becomes both the stored active run id and the
                    // extra for the daily reading screen.
                    long newProgressId = db.insertProgress(newProgress);
                    // switch to active plan
                    SharedPreferences.Editor ed = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();
                    ed.putString("pref_active_plan", planFilename);
                    ed.putInt("pref_active_plan_progress_id", (int) newProgressId);
                    ed.putBoolean("pref_show_old_daily_reading", false);
                    ed.apply();
                    // Start Activity
                    Intent intent = new Intent(ActivityReadingPlanProgressList.this, ActivityDailyReadingForActivatedPlan.class);
                    intent.putExtra("pref_reading_plan_file_name", planFilename);
                    intent.putExtra("pref_reading_plan_progress_id", newProgressId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Unlike the resume path's flags, this list is not finished here, so it stays
                    // on the back stack under the daily reading screen.
                    startActivity(intent);
                })
                .show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The database is closed before super.onDestroy(), and the field is nulled so it is not
        // closed twice.
        if (db != null) {
            db.close();
            db = null;
        }
        super.onDestroy();
    }
}

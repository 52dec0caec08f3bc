/*
 * Shows one run of a reading plan: the plan loaded from its JSON file and the run's saved record.
 * onCreate reads the plan file name and run id from the extras and loads the plan and then the run
 * from ReadingPlanDb. It attaches the run's completions from the same database and uses them for
 * the progress bar, the schedule line and a DayListAdapter that pairs plan days with completions.
 * The floating button is hidden but still wired to a confirmation dialog that opens the progress
 * list. onDestroy closes the database and clears the fields.
 */
package com.mineto.ace.kjv.daily.model;

import com.mineto.ace.kjv.R;

import app.bible.BibleConstants;
import app.bible.ZoomableActivity;

import app.db.ReadingPlanDb;

import app.plan2.DayListAdapter;
import app.plan2.PlanInfo;
import app.plan2.PlanJsonReader;
import app.plan2.PlanProgress;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mineto.ace.kjv.daily.ActivityDailyReading;

import java.text.SimpleDateFormat;

public class ActivityReadingPlanProgressDetails extends ZoomableActivity {

    PlanInfo plan;
    /**
     * Filled from the database by id, and the completions are attached to it afterwards.
     */
    PlanProgress progress;
    /**
     * Opened in onCreate and closed in onDestroy; this screen owns it.
     */
    ReadingPlanDb db;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a crash, fall back to the old daily reading screen
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e("GlobalException", "Uncaught exception", e);
            SharedPreferences.Editor ed = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();
            ed.putBoolean("pref_show_old_daily_reading", true);
            ed.putBoolean(BibleConstants.prefShowOldReadingByError, true);
            ed.commit();
            Intent intent = new Intent(this, ActivityDailyReading.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
            this.finish();
            systemExceptionHandler.uncaughtException(t, e);
        });

        // The database opens before any early return, so onDestroy always has it to close.
        db = new ReadingPlanDb(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_reading_plan_progress_details);

        // Extract bundle
        Bundle bundle = getIntent().getExtras();

        // Retrieve bundle data
        String planFilename = bundle.getString("pref_reading_plan_file_name");
        // Bundle.getLong returns 0 when the extra is missing, so a missing id is looked up as run
        // 0.
        long progressId = bundle.getLong("pref_reading_plan_progress_id");
        Log.d("ActivityReadingPlanProgressDetails", "Reading Plan Progress Details: filename=" + planFilename + ", progressId=" + progressId);

        // Handle special case for filenames starting with "plans/"
        if (planFilename.startsWith("plans/")) {
            String[] parts = planFilename.split("/");
            planFilename = "plan_" + parts[parts.length - 1];
        }

        // Load the reading plan
        plan = PlanJsonReader.loadPlan(this, planFilename);
        // Like a failed run lookup below, this leaves the layout empty and the button with no
        // listener.
        if (plan == null) {
            Log.e("ActivityReadingPlanProgressDetails", "Failed to load reading plan from filename: " + planFilename);
            return; // Exit early if the reading plan cannot be loaded
        }

        progress = db.getProgressById(progressId);
        if (progress == null) {
            Log.e("ActivityReadingPlanProgressDetails", "Failed to load reading plan progress with ID: " + progressId);
            return; // Exit early if the progress cannot be loaded
        }
        // Get and Set Day Readings
        progress.setDayReadings(db.getCompletions(progress.getId()));

        ProgressBar progressBar = findViewById(R.id.progress_details_progress);
        progressBar.setMax(plan.getDayCount());
        // Each completion entry counts as one step; for example, 40 entries against a 365-day plan
        // fill the bar to 40 of 365.
        progressBar.setProgress(progress.getDayReadings().size());

        TextView titleTextView = findViewById(R.id.progress_details_title);
        TextView planNameTextView = findViewById(R.id.progress_details_name);
        TextView planCommentTextView = findViewById(R.id.progress_details_comment);
        TextView scheduleTextView = findViewById(R.id.progress_details_schedule);

        // Populate UI
        titleTextView.setText(plan.getSubtitle());
        planNameTextView.setText(plan.getName());
        // This text is built in code rather than taken from a string resource.
        planCommentTextView.setText("Plan Duartion " + plan.getDayCount() + " days");

        // Unlike the details screen, this line counts completions instead of the plan's days.
        scheduleTextView.setText(getString(R.string.plan_days_line, progress.getDayReadings().size()));
        RecyclerView recyclerView = findViewById(R.id.progress_details_days);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DayListAdapter(plan.getDays(), progress.getDayReadings(), this));

        FloatingActionButton addBtn = findViewById(R.id.progress_details_fab);
        // INVISIBLE keeps the button's space in the layout; the listener set next only fires once
        // the button is shown.
        addBtn.setVisibility(View.INVISIBLE);
        addBtn.setOnClickListener(view -> showConfirmDialog());
    }

    /**
     * Confirming opens the progress list with the plan's key and finishes this screen, as on the
     * details screen.
     */
    private void showConfirmDialog() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.plan_activate)
        .setMessage(getString(R.string.plan_start_confirm, plan.getSubtitle()))
        .setPositiveButton(R.string.plan_start, (dialog, whichButton) -> {
            if (plan == null) {
                return;
            }

            Intent intent = new Intent(this, ActivityReadingPlanProgressList.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("pref_reading_plan_file_name", plan.getKey());
            intent.putExtras(bundle);
            this.startActivity(intent);
            this.finish();
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
    }

    /**
     * Closes the database after super.onDestroy() and nulls the fields so the plan and run data
     * are not held past the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (db != null) {
            db.close();
            db = null;
        }

        plan = null;
        progress = null;
    }
}

/*
 * Shows a reading plan's summary and its list of days before the user starts it. onCreate reads
 * the plan file name from the intent extras, rewrites a "plans/" path into the "plan_" file form
 * and loads the plan through PlanJsonReader. It then fills the header views and gives the day list
 * to a DayAdapter. The floating button opens a confirmation dialog that passes the plan's key on
 * to ActivityReadingPlanProgressList. The plan field carries the loaded plan from onCreate to that
 * dialog.
 */
package com.mineto.ace.kjv.daily.model;

import com.mineto.ace.kjv.R;

import app.bible.BibleConstants;
import app.bible.ZoomableActivity;

import app.plan2.DayAdapter;
import app.plan2.PlanInfo;
import app.plan2.PlanJsonReader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mineto.ace.kjv.daily.ActivityDailyReading;

public class ActivityReadingPlanDetails extends ZoomableActivity {

    /**
     * Holds the plan loaded in onCreate and read again by the confirmation dialog. It stays null
     * when loading fails.
     */
    PlanInfo plan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a crash, fall back to the old daily reading screen
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e("GlobalException", "Uncaught exception", e);
            // The handler replaces the process-wide default, so it also catches crashes outside
            // this screen; it flags the old daily reading view in shared preferences and opens it,
            // then hands the crash on to the process's own handler.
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
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_reading_plan_details);

        Bundle bundle = this.getIntent().getExtras();

        // Uses the same extra key that the plan list and the progress screens use, so any of them
        // can open this one.
        String filename = bundle.getString("pref_reading_plan_file_name");

        // With no file name in the extras, the screen falls back to the default sequential plan
        // file.
        if (filename == null) {
            filename = "plan_three_year_sequential_plan.json";
        } else {
            // A path such as "plans/abc.json" becomes "plan_abc.json"; only the text after the
            // last "/" is kept, so "plans/x/abc.json" also gives "plan_abc.json".
            if (filename.startsWith("plans/")) {
                String[] parts = filename.split("/");
                filename = "plan_" + parts[parts.length-1];
            }
        }

        plan = PlanJsonReader.loadPlan(this, filename);

        // Returning here leaves the layout unfilled and sets no listener on the floating button,
        // so the dialog cannot be opened without a plan.
        if (plan == null)
            return;

        TextView titleTextView = findViewById(R.id.plan_details_title);
        TextView planNameTextView = findViewById(R.id.plan_details_name);
        ProgressBar progressBar = findViewById(R.id.plan_details_progress);
        TextView sizeTextView = findViewById(R.id.plan_details_size);
        TextView completionTextView = findViewById(R.id.plan_details_circular);
        TextView scheduleTextView = findViewById(R.id.plan_details_schedule);

        titleTextView.setText(plan.getSubtitle());
        planNameTextView.setText(plan.getName());

        int totalDays = plan.getDayCount();
        // The bar's maximum is the plan's day count and its value is fixed at zero, because this
        // screen reads no run of the plan.
        progressBar.setMax(totalDays);
        progressBar.setProgress(0);
        sizeTextView.setText(getString(R.string.plan_days_count, totalDays));
        // The boolean from isCompleted chooses which of the two fixed strings is shown.
        completionTextView.setText(plan.isCompleted() ? R.string.plan_circular : R.string.plan_not_circular);
        // This line counts the entries in the days list, while the size line above uses
        // getDayCount.
        scheduleTextView.setText(getString(R.string.plan_days_line, plan.getDays().size()));

        RecyclerView recyclerView = findViewById(R.id.plan_details_days);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DayAdapter(plan.getDays(), this));

        FloatingActionButton addBtn = findViewById(R.id.plan_details_fab);
        addBtn.setOnClickListener(view -> showConfirmDialog());
    }

    /**
     * On confirm it opens the progress list with the plan's key under the shared extra key, so
     * that screen loads the same plan. CLEAR_TOP|SINGLE_TOP brings back an existing progress list,
     * which rebuilds itself in onNewIntent. finish() takes this screen off the back stack.
     */
    private void showConfirmDialog() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.plan_activate)
        .setMessage(getString(R.string.plan_start_confirm, plan.getSubtitle()))
        .setPositiveButton(R.string.plan_start, (dialog, whichButton) -> {
            // Guards the button callback, which can still run if the plan field is cleared.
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
}

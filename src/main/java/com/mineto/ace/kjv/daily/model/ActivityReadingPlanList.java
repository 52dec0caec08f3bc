/*
 * Lists every plan that PlanListLoader provides and highlights the active one. The active plan's
 * file name comes from the "pref_active_plan" shared preference. An old "plans/" value is
 * rewritten to the "plan_" form and saved back before it is loaded and handed to PlanItemAdapter.
 * Tapping a row, or choosing the single option of its long-press dialog, opens
 * ActivityReadingPlanDetails with that plan's key and closes this list. The floating button offers
 * a choice between today's reading and the details of the active plan.
 */
package com.mineto.ace.kjv.daily.model;

import com.mineto.ace.kjv.R;

import app.bible.BibleConstants;
import app.bible.ZoomableActivity;

import app.plan2.PlanInfo;
import app.plan2.PlanItemAdapter;
import app.plan2.PlanJsonReader;
import app.plan2.PlanListLoader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mineto.ace.kjv.daily.ActivityDailyReading;
import com.mineto.ace.kjv.daily.ActivityDailyReadingForActivatedPlan;

import java.util.List;

public class ActivityReadingPlanList extends ZoomableActivity {

    private ListView listView;
    private PlanItemAdapter adapter;
    /**
     * The loader is taken from getInstance rather than built here, and it supplies the plan list
     * for the adapter.
     */
    private PlanListLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a crash, fall back to the old daily reading screen
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e("GlobalException", "Uncaught exception", e);
            // commit() writes the flags at once rather than in the background, so they are stored
            // before the crash goes on to the process handler.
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

        setContentView(R.layout.activity_reading_plan_list);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_reading_plans);
        }

        loader = PlanListLoader.getInstance(this);

        // Set up ListView and adapter
        listView = findViewById(R.id.plan_list_view);
        FloatingActionButton addBtn = findViewById(R.id.plan_list_fab);
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // When no active plan has been stored, the default sequential plan is shown as active.
        String planFilename = sharedPref.getString("pref_active_plan", "plan_three_year_sequential_plan.json");

        // The rewritten name is saved back so that later reads of the preference, including the
        // choice dialog, get the "plan_" form. apply() stores it in the background.
        if (planFilename.startsWith("plans/")) {
            String[] parts = planFilename.split("/");
            planFilename = "plan_" + parts[parts.length-1];

            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putString("pref_active_plan", planFilename);
            ed.apply();
        }

        // This may be null if the file cannot be loaded; it is passed to the adapter as it is.
        PlanInfo activePlan = PlanJsonReader.loadPlan(this, planFilename);

        List<PlanInfo> planList = loader.getPlans();
        adapter = new PlanItemAdapter(this, planList, activePlan);
        listView.setAdapter(adapter);

        // The list is finished after the details screen opens, so going back from the details
        // screen does not return to this list.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Retrieve the PlanInfo using the adapter's getter
            PlanInfo planInfo = (PlanInfo) adapter.getItem(position);

            if (planInfo != null) {
                Intent intent = new Intent(this.getApplicationContext(), ActivityReadingPlanDetails.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle b = new Bundle();
                b.putString("pref_reading_plan_file_name", planInfo.getKey());
                intent.putExtras(b);
                this.startActivity(intent);
                this.finish();
            }
        });

        // Returning true consumes the long press, so the item click listener does not also open
        // the details screen.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            PlanInfo planInfo = (PlanInfo) adapter.getItem(position);
            if (planInfo != null) {
                showPlanOptionsDialog(planInfo);
                return true;
            }

            // Rows with no plan item leave the long press unhandled.
            return false;
        });

        addBtn.setOnClickListener(view -> showPlanChoiceDialog());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow only closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both options act on the plan stored in "pref_active_plan" rather than on a row of the list.
     * The details option passes the stored value unchanged; ActivityReadingPlanDetails rewrites
     * any "plans/" form itself.
     */
    private void showPlanChoiceDialog() {
        String[] options = {
                getString(R.string.plan_choice_reading),
                getString(R.string.plan_choice_details)
        };

        new AlertDialog.Builder(this)
                .setTitle(R.string.plan_choice_title)
                .setItems(options, (dialog, which) -> {
                    // Index 0 starts today's reading of the active plan with request code 101 and
                    // index 1 starts that plan's details with 102; no onActivityResult appears here.
                    switch (which) {
                        case 0:
                            Intent curatedIntent = new Intent(this, ActivityDailyReadingForActivatedPlan.class);
                            startActivityForResult(curatedIntent, 101);
                            break;
                        case 1:
                            Intent editIntent = new Intent(this, ActivityReadingPlanDetails.class);
                            editIntent.putExtra("pref_reading_plan_file_name", getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE)
                                    .getString("pref_active_plan", "plan_three_year_sequential_plan.json"));
                            startActivityForResult(editIntent, 102);
                            break;
                    }
                })
                .show();
    }

    /**
     * Activating opens the same details screen as a plain tap, with the same flags and extra, and
     * adds a toast naming the plan. The only option is at index 0, so no other index is handled.
     */
    private void showPlanOptionsDialog(PlanInfo planInfo) {
        String[] options = {
                getString(R.string.plan_activate)
        };

        new AlertDialog.Builder(this)
                .setTitle(planInfo.getSubtitle())
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            Toast.makeText(this, getString(R.string.plan_selected, planInfo.getSubtitle()), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(this.getApplicationContext(), ActivityReadingPlanDetails.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            Bundle b = new Bundle();
                            b.putString("pref_reading_plan_file_name", planInfo.getKey());
                            intent.putExtras(b);
                            this.startActivity(intent);
                            this.finish();
                            break;
                    }
                })
                .show();
    }
}

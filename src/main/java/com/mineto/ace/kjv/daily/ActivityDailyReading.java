/*
 * Keeps at most one mark per calendar day in DailyMarksDb. The toggle adds today's mark when none
 * is found and removes it otherwise. After each change, refresh redraws today's date, the marked
 * status, the button label and the marked days of the current month. The plans button sets both
 * old-daily-reading preference flags to false, opens the plan list and finishes.
 */
package com.mineto.ace.kjv.daily;

import app.bible.BibleConstants;
import app.bible.ZoomableActivity;
import app.db.DailyMarksDb;
import app.db.MarkDate;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.daily.model.ActivityReadingPlanList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Daily reading marked by date: today's mark, this month's marked days, and the way back to the
 * reading plans.
 */
public class ActivityDailyReading extends ZoomableActivity {
    private DailyMarksDb db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_reading);
        db = new DailyMarksDb(this);
        // Whether today is marked is read again from the database on each tap, so the toggle
        // follows what is stored rather than what is on screen.
        findViewById(R.id.daily_toggle).setOnClickListener(v -> {
            MarkDate today = new MarkDate(new Date());
            if (isMarked(today)) {
                db.removeMarkFor(today);
            } else {
                db.insertMarkFor(today);
            }
            refresh();
        });
        findViewById(R.id.daily_plans).setOnClickListener(v -> {
            getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE).edit()
                    .putBoolean("pref_show_old_daily_reading", false)
                    .putBoolean(BibleConstants.prefShowOldReadingByError, false).apply();
            startActivity(new Intent(this, ActivityReadingPlanList.class));
            // Finishing here means Back from the plan list does not return to this screen.
            finish();
        });
        refresh();
    }

    private boolean isMarked(MarkDate date) {
        return !db.findMarks(date).isEmpty();
    }

    private void refresh() {
        // A fresh date on each refresh, so a screen left open past midnight shows the new day
        // after the next tap.
        MarkDate today = new MarkDate(new Date());
        boolean marked = isMarked(today);
        ((TextView) findViewById(R.id.daily_today)).setText(today.toString());
        ((TextView) findViewById(R.id.daily_status)).setText(marked ? R.string.daily_marked : R.string.daily_not_marked);
        ((Button) findViewById(R.id.daily_toggle)).setText(marked ? R.string.daily_unmark : R.string.daily_mark);
        List<String> month = new ArrayList<>();
        // One list row per stored mark in this month, shown with the mark's toString.
        for (Object mark : db.findMarksInMonth(today.getYear(), today.getMonth())) {
            month.add(mark.toString());
        }
        ((ListView) findViewById(R.id.daily_month)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, month));
    }

    @Override
    protected void onDestroy() {
        // The database helper lives as long as the activity and is closed here.
        db.close();
        super.onDestroy();
    }
}

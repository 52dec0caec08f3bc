package com.mineto.ace.kjv.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mineto.ace.kjv.ActivityWelcome;

/**
 * The daily auto-start alarm: opens the start screen in a new task.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver's context has no task of its own, so NEW_TASK is needed to start an activity
        // from it.
        context.startActivity(new Intent(context, ActivityWelcome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

package com.rensabex.exposurecalculator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.util.PrefUtil

/** Reached by startTimer's alarm when a countdown ends while the app is away. */
class TimerExpiredReceiver : BroadcastReceiver() {
    /**
     * Runs without the activity. It leaves the timer Stopped, so on return the full countdown is
     * shown.
     */
    override fun onReceive(context: Context, intent: Intent) {
        PrefUtil.setTimerState(MainActivity.TimerState.Stopped, context)
        // 0 is also what getAlarmSetTime returns when nothing was stored.
        PrefUtil.setAlarmSetTime(0, context)
    }
}

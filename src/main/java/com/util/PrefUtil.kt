/*
 * Keeps the countdown's state in the default shared preferences, so that MainActivity and
 * TimerExpiredReceiver can share it while the app is away. Each setter writes with apply, which
 * updates the in-memory values at once and writes to disk in the background. Each getter returns 0
 * when its key is absent.
 */
package com.util

import android.content.Context
import android.preference.PreferenceManager
import com.rensabex.exposurecalculator.MainActivity

/** The countdown's state, kept in the app's shared preferences while the app is away. */
object PrefUtil {
    private const val TIMER_STATE = "timer_state"
    private const val SECONDS_REMAINING = "seconds_remaining"
    private const val ALARM_SET_TIME = "alarm_set_time"
    private const val PREVIOUS_TIMER_LENGTH = "previous_timer_length_seconds"

    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The state is stored as its ordinal, so reordering TimerState changes what saved values mean.
     * With nothing saved, index 0 picks the first constant.
     */
    fun getTimerState(context: Context): MainActivity.TimerState =
        MainActivity.TimerState.values()[prefs(context).getInt(TIMER_STATE, 0)]

    fun setTimerState(state: MainActivity.TimerState, context: Context) =
        prefs(context).edit().putInt(TIMER_STATE, state.ordinal).apply()

    fun getSecondsRemaining(context: Context): Long = prefs(context).getLong(SECONDS_REMAINING, 0)

    fun setSecondsRemaining(seconds: Long, context: Context) =
        prefs(context).edit().putLong(SECONDS_REMAINING, seconds).apply()

    fun getAlarmSetTime(context: Context): Long = prefs(context).getLong(ALARM_SET_TIME, 0)

    fun setAlarmSetTime(time: Long, context: Context) =
        prefs(context).edit().putLong(ALARM_SET_TIME, time).apply()

    fun setPreviousTimerLengthSeconds(seconds: Long, context: Context) =
        prefs(context).edit().putLong(PREVIOUS_TIMER_LENGTH, seconds).apply()
}

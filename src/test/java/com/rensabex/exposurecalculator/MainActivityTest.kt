/*
 * Robolectric tests that drive MainActivity only through its views: they click buttons, pick
 * labels from the roller list, move the main looper's clock on and read the texts back. click and
 * pick idle the looper after acting, so posted work has run before any assertion. choose opens a
 * setting's roller and picks from it. longExposure starts from the defaults with ND1000, so the
 * timer is in use. The screen is read as the six chosen values, then the stop header and the
 * result.
 */
package com.rensabex.exposurecalculator

import android.app.AlarmManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.AppConstants
import com.util.PrefUtil
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * values, settings, labels and tables are parallel: index i names one setting's display, its
     * button, its roller header and its table.
     */
    private val values = listOf(R.id.tvshutter, R.id.tvaperture, R.id.tviso, R.id.avfilter, R.id.avaperture, R.id.aviso)
    private val settings = listOf(R.id.fab_shutter, R.id.fab_aperture, R.id.fab_iso, R.id.fab_filter_aj,
        R.id.fab_aperture_aj, R.id.fab_iso_aj)
    private val labels = listOf("Shutter", "Aperture", "ISO", "ND filter", "Shoot at aperture", "Shoot at ISO")
    private val tables = listOf(AppConstants.shutterSpeeds, AppConstants.apertureSpeeds, AppConstants.isoSpeeds,
        AppConstants.filterSpeeds, AppConstants.apertureSpeeds, AppConstants.isoSpeeds)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The defaults with ND1000: a 4:22 countdown. */
    private fun longExposure() = launch().also { it.get().choose(R.id.fab_filter_aj, "ND1000") }

    /**
     * Runs the main looper's due tasks and moves its clock on by the given seconds; with the
     * default 0 it only runs what is due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.screen() = (values + R.id.header3 + R.id.expDisplay).map { text(it) }

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun MainActivity.rollerLabels() = findViewById<LinearLayout>(R.id.rollerButtonsContainer).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as Button).text.toString() }
    }

    private fun MainActivity.pick(label: String) {
        // Expects the roller to be open and to list the label; otherwise indexOf gives -1 and
        // there is no button to click.
        findViewById<LinearLayout>(R.id.rollerButtonsContainer).getChildAt(rollerLabels().indexOf(label)).performClick()
        idle()
    }

    private fun MainActivity.choose(setting: Int, label: String) {
        click(setting)
        pick(label)
    }

    private fun MainActivity.enabled(vararg ids: Int) = ids.map { findViewById<View>(it).isEnabled }

    private fun MainActivity.assertTimerButtons(start: Boolean, pause: Boolean, stop: Boolean, others: Boolean) {
        assertEquals(listOf(start, pause, stop), enabled(R.id.fab_start, R.id.fab_pause, R.id.fab_stop))
        // others covers every setting button and both ten-second buttons, which must all share one
        // enabled state.
        assertTrue(enabled(*(settings + R.id.minusTen + R.id.plusTen).toIntArray()).all { it == others })
    }

    /** The full 4:22 countdown, stopped. */
    private fun MainActivity.assertReset() {
        assertEquals("4:22", text(R.id.expDisplay))
        assertTimerButtons(start = true, pause = false, stop = false, others = true)
    }

    /**
     * null when no alarm is scheduled, as after pause or stop.
     */
    private fun MainActivity.alarm() = shadowOf(getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()

    @Test
    fun startShowsDefaults() {
        val activity = launch().get()
        // ISO 6400 against 100 is 18 thirds, six stops, so 1/250 at table index 15 moves 18 places
        // to 1/4.
        assertEquals(listOf("1/250", "f/5.6", "6400", "None", "f/5.6", "100", "Exposure time 6 stops", "1/4"),
            activity.screen())
        for (id in listOf(R.id.timerDisplay, R.id.minusTen, R.id.plusTen)) {
            assertTrue(activity.findViewById<View>(id).visibility != View.VISIBLE)
        }
    }

    @Test
    fun rollerChoiceSetsResultClosesAndSaves() {
        val activity = launch().get()
        activity.click(R.id.fab_filter_aj)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.roller_button_layout).visibility)
        assertTrue(activity.enabled(*(settings + R.id.fab_start).toIntArray()).none { it })
        activity.pick("ND1000")
        // ND1000 adds 30 thirds to the 18, making 16 stops and running past the table's end, so
        // the time is 1/250 × 2^16 = 262.144 s, shown as 4:22.
        assertEquals(listOf("1/250", "f/5.6", "6400", "ND1000", "f/5.6", "100", "Exposure time 16 stops", "4:22"),
            activity.screen())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.roller_button_layout).visibility)
        assertEquals(listOf<String>(), activity.rollerLabels())
        assertTrue(activity.enabled(*(settings + R.id.fab_start).toIntArray()).all { it })
        // The saved line is the six 1-based indices: 1/250 is 16, f/5.6 is 16, 6400 is 21, ND1000
        // is 11 and ISO 100 is 3.
        assertEquals("16, 16, 21, 11, 16, 3", activity.openFileInput("savedsettings.txt").reader().readText())
    }

    @Test
    fun eachRollerListsItsTableAndCloseLeavesTheScreenAsItWas() {
        val activity = launch().get()
        val before = activity.screen()
        for (i in settings.indices) {
            activity.click(settings[i])
            assertEquals(labels[i], activity.text(R.id.rollerHeaderText))
            assertEquals(tables[i].toList(), activity.rollerLabels())
            activity.click(R.id.closeRoller)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.roller_button_layout).visibility)
            assertEquals(before, activity.screen())
        }
    }

    @Test
    fun rollerReopensWhereItsLastChoiceWasMade() {
        val activity = launch().get()
        val scroller = activity.findViewById<ScrollView>(R.id.dynamicBtnContainer)
        activity.click(R.id.fab_shutter)
        // The scroll must happen before the pick, which keeps the position for this setting;
        // opening the filter roller in between must not overwrite it.
        scroller.scrollTo(0, 1500)
        activity.pick("1.3\"")
        activity.choose(R.id.fab_filter_aj, "ND2")
        activity.click(R.id.fab_shutter)
        assertEquals(1500, scroller.scrollY)
    }

    @Test
    fun nextStartShowsSavedSettings() {
        launch().get().choose(R.id.fab_iso_aj, "125")
        // ISO 125 is 17 thirds below 6400, 5⅔ stops, so index 15 + 17 = 32 gives 1/5.
        assertEquals(listOf("1/250", "f/5.6", "6400", "None", "f/5.6", "125", "Exposure time 5\u2154 stops", "1/5"),
            launch().get().screen())
    }

    @Test
    fun headerAndResultFollowTheShift() {
        val activity = launch().get()
        fun result(vararg exposure: Int): String {
            // exposureTime takes the six 1-based indices in the saved order: shutter, aperture,
            // ISO, filter, shoot-at aperture, shoot-at ISO.
            activity.exposureTime(exposure.toMutableList())
            return activity.text(R.id.header3) + " | " + activity.text(R.id.expDisplay) + " | " +
                (activity.findViewById<View>(R.id.timerDisplay).visibility == View.VISIBLE)
        }
        assertEquals("Exposure time 15\u2154 stops | 3:38 | true", result(16, 16, 21, 11, 16, 4))
        // 30" with ND2 and ISO 6400 to 100 is 3 + 18 = 21 thirds, 7 stops: 30 × 128 = 3840 s,
        // shown with hours as 1:04:00.
        assertEquals("Exposure time 7 stops | 1:04:00 | true", result(55, 16, 21, 2, 16, 3))
        // ISO 5000 is one third below 6400, so 1/250 moves one place to 1/200 and no timer shows.
        assertEquals("Exposure time \u2153 stop | 1/200 | false", result(16, 16, 21, 1, 16, 20))
        assertEquals("Exposure time 1 stop | 1/125 | false", result(16, 16, 21, 1, 16, 18))
        assertEquals("Exposure time -2 stops | 1/1000 | false", result(16, 16, 21, 1, 16, 27))
        assertEquals("Exposure time -2 stops | < 1/8000 | false", result(1, 16, 21, 1, 16, 27))
        // ND32000 adds 45 thirds, for 63 in all: 30" × 2^21 seconds is past a day, so the timer
        // stays hidden.
        assertEquals("Exposure time 21 stops | > 24 hours | false", result(55, 16, 21, 16, 16, 3))
    }

    @Test
    fun tenSecondButtonsChangeTheCountdownAndItsLength() {
        val activity = longExposure().get()
        // Each button moves the countdown by ten seconds: 262 + 10 shows 4:32.
        activity.click(R.id.plusTen)
        assertEquals("4:32", activity.text(R.id.expDisplay))
        activity.click(R.id.minusTen)
        activity.click(R.id.minusTen)
        activity.click(R.id.fab_start)
        activity.click(R.id.fab_stop)
        // Stop returns to 4:12, not 4:22, so the buttons also change the length that stop resets
        // to.
        assertEquals("4:12", activity.text(R.id.expDisplay))
    }

    @Test
    fun tenSecondButtonsKeepWithinBounds() {
        val activity = longExposure().get()
        // Chosen so that one step would land at -1 or at 86401 s; both steps are refused.
        activity.secondsRemaining = 9
        activity.click(R.id.minusTen)
        assertEquals(9L, activity.secondsRemaining)
        activity.secondsRemaining = 86391
        activity.click(R.id.plusTen)
        assertEquals(86391L, activity.secondsRemaining)
    }

    @Test
    fun startPauseAndStopDriveTheCountdown() {
        val activity = longExposure().get()
        activity.click(R.id.fab_start)
        activity.assertTimerButtons(start = false, pause = true, stop = true, others = false)
        val alarm = activity.alarm()!!
        assertEquals(TimerExpiredReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // The alarm is due 262 s from now, in milliseconds, within a second of rounding.
        assertTrue(abs(MainActivity.nowSeconds + 262 - alarm.triggerAtMs / 1000) <= 1)
        idle(3)
        assertEquals("4:18", activity.text(R.id.expDisplay))
        activity.click(R.id.fab_pause)
        activity.assertTimerButtons(start = true, pause = false, stop = true, others = true)
        assertNull(activity.alarm())
        idle(5)
        assertEquals("4:18", activity.text(R.id.expDisplay))
        activity.click(R.id.fab_start)
        // Goes on from 4:18, less the part-second that each tick floors away.
        assertEquals("4:17", activity.text(R.id.expDisplay))
        activity.click(R.id.fab_stop)
        activity.assertReset()
        assertNull(activity.alarm())
        activity.click(R.id.fab_start)
        // Running out by itself resets the display to the full length, as stop does.
        idle(263)
        activity.assertReset()
    }

    @Test
    fun countdownGoesOnWhileAwayAndResetsWhenItRanOut() {
        val controller = longExposure()
        val activity = controller.get()
        activity.click(R.id.fab_start)
        controller.pause()
        // Backdates the alarm set time by 100 s while away; on resume the countdown goes on from
        // 262 − 100 = 162, or 161 after a part-second.
        PrefUtil.setAlarmSetTime(MainActivity.nowSeconds - 100, activity)
        controller.resume()
        idle()
        assertTrue(activity.secondsRemaining in 161L..162L)
        controller.pause()
        // 1000 s away is more than remains, so resume shows the timer reset.
        PrefUtil.setAlarmSetTime(MainActivity.nowSeconds - 1000, activity)
        controller.resume()
        activity.assertReset()
    }

    @Test
    fun alarmWhileAwayShowsTheTimerResetOnReturn() {
        val controller = longExposure()
        val activity = controller.get()
        activity.click(R.id.fab_start)
        idle(5)
        controller.pause()
        // Fires the alarm's pending intent as the system would; the receiver marks the timer
        // Stopped.
        activity.alarm()!!.operation!!.send()
        idle()
        assertEquals(MainActivity.TimerState.Stopped, PrefUtil.getTimerState(activity))
        controller.resume()
        activity.assertReset()
    }

    @Test
    fun stopResetsAPausedTimerAfterRecreate() {
        val controller = longExposure()
        controller.get().click(R.id.fab_start)
        idle(2)
        controller.get().click(R.id.fab_pause)
        // The paused time survives recreate, and stop still goes back to the full 4:22.
        controller.recreate()
        assertEquals("4:19", controller.get().text(R.id.expDisplay))
        controller.get().click(R.id.fab_stop)
        controller.get().assertReset()
    }
}

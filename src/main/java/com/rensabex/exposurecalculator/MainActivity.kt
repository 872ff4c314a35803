/*
 * Runs an exposure calculator screen: six settings, each kept as a 1-based index into tables from
 * AppConstants, are combined into a shift in thirds of a stop and turned into a shutter-speed
 * label or a countdown length in seconds. onCreate loads the saved indexes, fills the fields and
 * wires pop-up rollers that rebuild their buttons from exposureStops on each open; picking a value
 * recomputes through exposureTime and writes the list back with saveSettings. The countdown pairs
 * a CountDownTimer with an exact wake-up alarm to TimerExpiredReceiver, and they share
 * secondsRemaining, timerLengthSeconds and timerState, which updateButtons turns into enabled
 * states. onPause stores that state through PrefUtil with the time it left, and onResume rebuilds
 * the countdown through initTimer, taking off the time spent away.
 */
package com.rensabex.exposurecalculator

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.AppConstants
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.util.FormatTime
import com.util.PrefUtil
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.roundToLong

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only by startTimer; the pause handler uses it unchecked and relies on pause being
     * enabled only while Running.
     */
    private lateinit var timer: CountDownTimer
    /**
     * Full length the countdown returns to on stop or finish; set by exposureTime in its seconds
     * branch and by a roller pick, and moved by the ten-second buttons.
     */
    internal var timerLengthSeconds: Long = 0
    private var timerState = TimerState.Stopped
    /**
     * Seconds shown in the countdown; changed by each tick, by the ten-second buttons, by
     * initTimer and reset by onTimerFinished.
     */
    internal var secondsRemaining: Long = 0
    /**
     * Both this and pendingIntent are first set in startTimer, so the pause and stop handlers may
     * only cancel after a start.
     */
    private lateinit var alarmManager: AlarmManager
    private lateinit var pendingIntent: PendingIntent

    private val shutter = mutableListOf(
        AppConstants.shutterSpeeds,
        AppConstants.shutterSpeedStops,
        AppConstants.shutterSpeedTimes
    )
    private val aperture = mutableListOf(
        AppConstants.apertureSpeeds,
        AppConstants.apertureStops
    )
    private val iso = mutableListOf(
        AppConstants.isoSpeeds,
        AppConstants.isoStops
    )
    private val nd = mutableListOf(
        AppConstants.filterSpeeds,
        AppConstants.filterStops
    )

    /**
     * Positions 0 to 3 are the tableIndex values the roller picks; of each group only element 0,
     * the labels shown on roller buttons, is read here.
     */
    internal val exposureStops = mutableListOf(
        shutter,
        aperture,
        iso,
        nd
    )

    /**
     * Saved and restored through PrefUtil so a countdown survives the screen being paused.
     */
    enum class TimerState {
        Stopped, Paused, Running
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        /*
        Exposure values 1-...
        1=shutter index
        2=aperture stop index
        3=iso stop index
        4=nd filter stop index
        5=Aj aperture stop index
        6=Aj iso stop index
         */
        var exposureValue = mutableListOf(16, 16, 21, 1, 16, 3)
        // Kept per button index, so the Aj aperture roller keeps its own scroll position apart
        // from the aperture roller though both list the same table; reset to zeros whenever
        // onCreate runs again.
        val rollerScrollOffsets = mutableListOf(0, 0, 0, 0, 0, 0)

        // Load previous settings
        if (baseContext.getFileStreamPath("savedsettings.txt").exists()) {
            // The file holds the comma-separated list that saveSettings writes, with the same six
            // indexes in the same order as the defaults.
            val fileInputStream = openFileInput("savedsettings.txt")

            val bufferedReader = BufferedReader(InputStreamReader(fileInputStream))
            val stringBuilder = StringBuilder()
            var text: String? = null
            // The lambda runs at once so readLine can be assigned and tested in one condition;
            // lines are appended with no separator.
            while ({ text = bufferedReader.readLine(); text }() != null) {
                stringBuilder.append(text)
            }
            // joinToString separates with ", ", so the trim strips the space before each toInt.
            exposureValue = stringBuilder
                .toString()
                .split(",")
                .map { it.trim().toInt() }
                .toMutableList()
            fileInputStream.close()
        }

        // Preset settings
        findViewById<EditText>(R.id.tvshutter).setText(AppConstants.shutterSpeeds[exposureValue[0] - 1])
        // Stored indexes are 1-based, hence the minus one; the two Aj fields read the same
        // aperture and ISO label tables as their main fields.
        findViewById<EditText>(R.id.tvaperture).setText(AppConstants.apertureSpeeds[exposureValue[1] - 1])
        findViewById<EditText>(R.id.tviso).setText(AppConstants.isoSpeeds[exposureValue[2] - 1])
        findViewById<EditText>(R.id.avfilter).setText(AppConstants.filterSpeeds[exposureValue[3] - 1])
        findViewById<EditText>(R.id.avaperture).setText(AppConstants.apertureSpeeds[exposureValue[4] - 1])
        findViewById<EditText>(R.id.aviso).setText(AppConstants.isoSpeeds[exposureValue[5] - 1])
        // Fills the header and result from the loaded values before any roller is opened.
        exposureTime(exposureValue)

        // Exposure setting buttons
        expFabButtons = arrayOf(
            findViewById(R.id.fab_shutter),
            findViewById(R.id.fab_aperture),
            findViewById(R.id.fab_iso),
            findViewById(R.id.fab_filter_aj),
            findViewById(R.id.fab_aperture_aj),
            findViewById(R.id.fab_iso_aj)
        )

        // Both this array and valueFields follow the order of expFabButtons, so one index picks
        // the header, the field and the exposureValue slot together.
        val rollerHeaders = arrayOf(
            findViewById<TextView>(R.id.fabtext_shutter).text,
            findViewById<TextView>(R.id.fabtext_aperture).text,
            findViewById<TextView>(R.id.fabtext_iso).text,
            findViewById<TextView>(R.id.fabtext_filter).text,
            findViewById<TextView>(R.id.fabtext_aperture_aj).text,
            findViewById<TextView>(R.id.fabtext_iso_aj).text
        )

        val valueFields = arrayOf(
            findViewById<EditText>(R.id.tvshutter),
            findViewById<EditText>(R.id.tvaperture),
            findViewById<EditText>(R.id.tviso),
            findViewById<EditText>(R.id.avfilter),
            findViewById<EditText>(R.id.avaperture),
            findViewById<EditText>(R.id.aviso)
        )

        val scale: Float = resources.displayMetrics.density
        // Converts 56 dp to pixels, the 0.5 rounding to nearest; at density 2.0 this gives 112.5,
        // truncated to 112.
        val dpAsPixels = (56 * scale + 0.5f).toInt()

        // Listener for pop-up exposure buttons
        val rollerListener = View.OnClickListener {
            // Opening a roller resets any paused countdown to the full length before a value can
            // change; the result on screen stays as it is.
            if (timerState == TimerState.Paused) onTimerFinished()
            // All exposure buttons and Start stay off while the roller is open; the closeRoller
            // handler turns them back on.
            for (btn in expFabButtons) {
                btn.isEnabled = false
                btn.isClickable = false
            }
            findViewById<FloatingActionButton>(R.id.fab_start).isEnabled = false

            val expIndex = expFabButtons.indexOf(it)
            // Maps the two Aj buttons onto shared tables: 4 becomes 1 (aperture) and 5 becomes 2
            // (ISO), while 0 to 3 map to themselves.
            val tableIndex = if (expIndex > 3) expIndex - 3 else expIndex

            findViewById<EditText>(R.id.rollerHeaderText).setText(rollerHeaders[expIndex])
            findViewById<View>(R.id.roller_button_layout).visibility = View.VISIBLE

            // One button per label, so the position i of a button is the table position of its
            // value.
            for (i in exposureStops[tableIndex][0].indices) {

                // Create the burst dynamic buttons
                val btn = Button(this)
                btn.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                btn.text = exposureStops[tableIndex][0][i].toString()
                btn.isAllCaps = false
                btn.textSize = 15F
                btn.setTextColor(ContextCompat.getColor(btn.context, R.color.colorTxtMainButton))
                btn.setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(btn.context, R.color.colorTextShadow))
                btn.height = dpAsPixels
                btn.setBackgroundResource(R.drawable.rollerbuttons)
                btn.setOnClickListener {
                    // Stored as i + 1 to keep the 1-based form the rest of the code subtracts one
                    // from.
                    exposureValue[expIndex] = i + 1
                    val scroller = findViewById<ScrollView>(R.id.dynamicBtnContainer)
                    // Saved before closing so the next open of this same roller returns to this
                    // spot.
                    rollerScrollOffsets[expIndex] = scroller.scrollY
                    exposureTime(exposureValue)
                    valueFields[expIndex].setText(btn.text)
                    // Reuses the close handler to hide the roller, drop these buttons and
                    // re-enable the others.
                    findViewById<Button>(R.id.closeRoller).performClick()
                    saveSettings("savedsettings.txt", exposureValue.joinToString())
                    // Keeps the reset length equal to what exposureTime left in secondsRemaining,
                    // so a later Stop returns to the newly chosen exposure.
                    timerLengthSeconds = secondsRemaining
                }

                // The container is emptied on close, so each open starts from no buttons and never
                // piles up duplicates.
                findViewById<LinearLayout>(R.id.rollerButtonsContainer).addView(btn)
            }
            // Scroll the list to the last used button when opened, once its buttons are laid out
            val scroller = findViewById<ScrollView>(R.id.dynamicBtnContainer)
            scroller.post { scroller.scrollTo(0, rollerScrollOffsets[expIndex]) }
        }

        for (btn in expFabButtons) {
            btn.setOnClickListener(rollerListener)
        }

        findViewById<Button>(R.id.closeRoller).setOnClickListener {
            findViewById<View>(R.id.roller_button_layout).visibility = View.GONE
            // remove dynamically created roller buttons
            findViewById<LinearLayout>(R.id.rollerButtonsContainer).removeAllViews()

            // reactivate buttons
            for (btn in expFabButtons) {
                btn.isEnabled = true
                btn.isClickable = true
            }
            findViewById<FloatingActionButton>(R.id.fab_start).isEnabled = true
        }

        // Increase/decrease ten sec buttons
        findViewById<Button>(R.id.minusTen).setOnClickListener {
            // Both values move together so Stop later resets to the adjusted length; at 5 seconds
            // left nothing changes, keeping the count from going below zero.
            if (secondsRemaining >= 10) {
                secondsRemaining -= 10
                timerLengthSeconds -= 10
                updateExposureDisplay()
            }
        }

        findViewById<Button>(R.id.plusTen).setOnClickListener {
            // Caps the count at 86400 seconds, the same 24-hour limit exposureTime shows as an
            // error; at 86395 the press does nothing.
            if (secondsRemaining <= 86400 - 10) {
                secondsRemaining += 10
                timerLengthSeconds += 10
                updateExposureDisplay()
            }
        }

        // Timer button listeners
        findViewById<FloatingActionButton>(R.id.fab_start).setOnClickListener {
            // startTimer sets Running itself and schedules the alarm; updateButtons then locks the
            // inputs.
            startTimer()
            timerState = TimerState.Running
            updateButtons()
        }

        findViewById<FloatingActionButton>(R.id.fab_pause).setOnClickListener {
            // Cancelling the alarm stops the receiver firing while paused; secondsRemaining keeps
            // the last tick, and Start resumes from it.
            timer.cancel()
            alarmManager.cancel(pendingIntent)
            timerState = TimerState.Paused
            updateButtons()
        }

        findViewById<FloatingActionButton>(R.id.fab_stop).setOnClickListener {
            // A recreated screen has no timer until Start; a paused one has no alarm left.
            if (::timer.isInitialized) {
                timer.cancel()
                alarmManager.cancel(pendingIntent)
            }
            onTimerFinished()
        }
    }

    /**
     * Turns the six indexes into a header in stops and a result: a table label when the shifted
     * index lands in the shutter table, or a countdown in seconds when it runs past the end.
     */
    internal fun exposureTime(newExposures: MutableList<Int>) {
        timerState = TimerState.Stopped
        val iShutter: Int = newExposures[0]
        // The filter adds its stop value from the table, while aperture and ISO add the difference
        // of their indexes, each step counted as a third of a stop.
        val iFilter: Int = AppConstants.filterStops[newExposures[3] - 1]

        // Calculate Aj in stops
        val apertureAdd: Int = newExposures[1] - newExposures[4]
        // For example, aperture 16 against Aj 13 adds 3, one whole stop, before the ISO difference
        // and filter stops are summed.
        val isoAdd: Int = newExposures[2] - newExposures[5]

        // Calculate final time in stops
        val iStops: Int = apertureAdd + isoAdd + iFilter

        // Whole stops exponent
        val iWholeStops: Int = abs(iStops / 3)

        // Non-exponent thirds of stops
        val remainderStops: Int = if (abs(iStops) > 2) abs(iStops % 3) else abs(iStops)

        // Final table index
        val iTotal: Int = iStops + iShutter

        // Set text of iWholeStops with accurate modifiers and stops/stop
        // iWholeStops display string
        var displayString: String =
        if (iWholeStops != 0 || remainderStops <= 0)
            // For iStops = -4, integer division gives -1, so iWholeStops is 1, and -4 % 3 is -1,
            // so remainderStops is 1, giving "-1⅓ stops"; for 2 the whole part is left out, giving
            // "⅔ stop", and 0 prints "0 stops".
            abs(iWholeStops).toString()
        else
            ""

        // Remainder stops display string
        displayString += when {
            abs(remainderStops) == 1 -> "\u2153"
            abs(remainderStops) == 2 -> "\u2154"
            else -> ""
        }

        // "Stop" if whole stop==1 and remainder stop==0 or if only remainder stop is 1 or 2
        displayString += if (abs(iWholeStops) == 1 && remainderStops == 0 || iWholeStops == 0 && remainderStops > 0) " stop" else " stops"

        // Minus sign if negative exponent
        displayString = if (iStops < 0) "-$displayString" else displayString
        // Both the sign and the header text are added after the unit, so the sign comes first.
        displayString = "Exposure time $displayString"

        // Display exposure in header
        findViewById<EditText>(R.id.header3).setText(displayString)

        // Calculate exposure TIMES here
        // Exposure shorter than the fastest preset, set text to <1/8000
        if (iTotal <= 0) {
            // A total at or below zero falls before the first shutter entry, so no label or
            // countdown applies and the timer controls are hidden.
            findViewById<EditText>(R.id.expDisplay).setText(
                HtmlCompat.fromHtml(
                    "<span style='color:red;'>< 1/8000</span>",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            )
            // Hide timer
            findViewById<LinearLayout>(R.id.timerDisplay).visibility = View.INVISIBLE
            findViewById<Button>(R.id.minusTen).visibility = View.INVISIBLE
            findViewById<Button>(R.id.plusTen).visibility = View.INVISIBLE
        }
        // Check if index is within table size, if shorter exposure set exposure to faster preset
        else if (iTotal <= AppConstants.shutterSpeeds.size) {
            // The shutter index moved by the stop count is read directly, e.g. shutter 16 with
            // iStops 4 shows entry 20, at position 19.
            findViewById<EditText>(R.id.expDisplay)
                .setText(AppConstants.shutterSpeeds[iTotal - 1])
            // Hide timer
            findViewById<LinearLayout>(R.id.timerDisplay).visibility = View.INVISIBLE
            findViewById<Button>(R.id.minusTen).visibility = View.INVISIBLE
            findViewById<Button>(R.id.plusTen).visibility = View.INVISIBLE
        }
        /*  "iTotal" is greater than exposure preset table, so calculate the exposure in seconds manually
            from the shutter speed times, using "iShutter - 1" as the index.
         */
        else {
            // Here iTotal is past the table while iShutter is within it, so iStops is positive;
            // the base shutter time is scaled up from there.
            var dExposureTime: Double = AppConstants.shutterSpeedTimes[iShutter - 1]

            // Stops multiplier for values in seconds
            for (i in 0 until iWholeStops) {
                dExposureTime *= 2
            }
            if (remainderStops > 0) {
                // Thirds scale linearly, by 1⅓ or 1⅔: a 30-second base with iStops 4 becomes 30 ×
                // 2 × 1⅓ = 80 seconds.
                dExposureTime *= (1 + (remainderStops.toDouble() / 3))
            }

            // Rounded to whole seconds, the unit the countdown, the ten-second buttons and the
            // alarm all work in.
            secondsRemaining = dExposureTime.roundToLong()
            timerLengthSeconds = secondsRemaining

            // Also sets the timer length, so a later roller pick carries this value even when the
            // error text is shown.
            if (secondsRemaining >= 86400) { // set text to err message
                findViewById<EditText>(R.id.expDisplay).setText(
                    HtmlCompat.fromHtml(
                        "<span style='color:red;'>> 24 hours</span>",
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                )
                // Hide timer
                findViewById<LinearLayout>(R.id.timerDisplay).visibility = View.INVISIBLE
                findViewById<Button>(R.id.minusTen).visibility = View.INVISIBLE
                findViewById<Button>(R.id.plusTen).visibility = View.INVISIBLE
            } else {
                // Replaces the label with the formatted countdown of the new length.
                updateExposureDisplay()
                // Unhide timer.
                findViewById<LinearLayout>(R.id.timerDisplay).visibility = View.VISIBLE
                findViewById<Button>(R.id.minusTen).visibility = View.VISIBLE
                findViewById<Button>(R.id.plusTen).visibility = View.VISIBLE
            }
        }
    }

    // Save preset stop values to internal storage
    internal fun saveSettings(fileName: String?, settings: String) {
        try {
            // use closes the stream on both success and failure; MODE_PRIVATE replaces any earlier
            // contents.
            openFileOutput(fileName, MODE_PRIVATE).use { it.write(settings.toByteArray()) }
        } catch (e: Exception){
            // A failed write would leave a partial file for the next start to read, so it is removed
            deleteFile(fileName)
        }
    }

    override fun onResume() {
        super.onResume()
        // The timer display is visible only when exposureTime chose the seconds branch, so label
        // results never restore a countdown.
        if (findViewById<LinearLayout>(R.id.timerDisplay).visibility == View.VISIBLE) {
            initTimer()
        }
    }

    companion object {
        /**
         * Wall-clock seconds, the same clock the RTC_WAKEUP alarm is set against, so saved times
         * and alarm times compare directly.
         */
        val nowSeconds: Long
            get() = Calendar.getInstance().timeInMillis / 1000
    } //companion object

    override fun onPause() {
        super.onPause()

        // The ticking stops but the alarm stays set, so expiry is still signalled while the screen
        // is away; the time recorded here lets initTimer subtract the gap.
        if (timerState == TimerState.Running) {
            timer.cancel()
            PrefUtil.setAlarmSetTime(nowSeconds, this)
        }
        // Saved in every state so initTimer can tell a paused count from a stopped one.
        PrefUtil.setPreviousTimerLengthSeconds(timerLengthSeconds, this)
        PrefUtil.setSecondsRemaining(secondsRemaining, this)
        PrefUtil.setTimerState(timerState, this)
    }

    private fun initTimer() {
        // Runs from onResume only; a saved Running or Paused state brings back the saved count,
        // otherwise the full length is used.
        timerState = PrefUtil.getTimerState(this)

        secondsRemaining = if (timerState == TimerState.Running || timerState == TimerState.Paused)
            PrefUtil.getSecondsRemaining(this)
        else
            timerLengthSeconds

        if (timerState == TimerState.Running) {
            val alarmSetTime = PrefUtil.getAlarmSetTime(this)
            if (alarmSetTime > 0)
                // E.g. 100 seconds saved and 30 seconds away leaves 70 to count.
                secondsRemaining -= nowSeconds - alarmSetTime
        }

        // A countdown that ran out while away resets to the full length instead of restarting.
        if (secondsRemaining <= 0)
            onTimerFinished()
        else if (timerState == TimerState.Running)
            startTimer()

        updateButtons()
        updateExposureDisplay()
    }

    internal fun onTimerFinished() {
        timerState = TimerState.Stopped

        // Persisted at once so a resume after the finish reads Stopped, not a stale Running.
        PrefUtil.setTimerState(timerState, this)

        // The display shows the full length again, ready for the next start.
        secondsRemaining = timerLengthSeconds
        PrefUtil.setSecondsRemaining(timerLengthSeconds, this)

        updateButtons()
        updateExposureDisplay()
    }

    private fun startTimer() {
        timerState = TimerState.Running

        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, TimerExpiredReceiver::class.java)
        pendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            intent,
            0
        )
        // Alarm time in milliseconds: now plus the remaining seconds, e.g. 80 seconds left gives
        // now + 80000.
        val wakeUpTime = (nowSeconds + secondsRemaining) * 1000
        alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            wakeUpTime,
            pendingIntent
        )

        // Counts from the current remaining time, so a resumed pause or restored countdown
        // continues rather than restarting.
        timer = object : CountDownTimer(secondsRemaining * 1000, 1000) {
            override fun onFinish() = onTimerFinished()

            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors, so 9999 ms left shows 9 seconds.
                secondsRemaining = millisUntilFinished / 1000
                updateExposureDisplay()
            }
        }.start()
    }

    private fun updateExposureDisplay() {
        // Called on every tick and change, so the field always shows secondsRemaining, not a table
        // label.
        findViewById<EditText>(R.id.expDisplay).setText(FormatTime.formatCountdown(secondsRemaining))
    }

    /**
     * Running locks every input but Pause and Stop; Stopped allows only Start and inputs; Paused
     * allows Start, Stop and inputs.
     */
    private fun updateButtons() {
        when (timerState) {
            TimerState.Running -> {
                findViewById<FloatingActionButton>(R.id.fab_start).isEnabled = false
                findViewById<FloatingActionButton>(R.id.fab_pause).isEnabled = true
                findViewById<FloatingActionButton>(R.id.fab_stop).isEnabled = true
                for (btn in expFabButtons) {
                    btn.isEnabled = false
                }
                findViewById<Button>(R.id.minusTen).isEnabled = false
                findViewById<Button>(R.id.plusTen).isEnabled = false
            }
            TimerState.Stopped -> {
                findViewById<FloatingActionButton>(R.id.fab_start).isEnabled = true
                findViewById<FloatingActionButton>(R.id.fab_pause).isEnabled = false
                findViewById<FloatingActionButton>(R.id.fab_stop).isEnabled = false
                for (btn in expFabButtons) {
                    btn.isEnabled = true
                }
                findViewById<Button>(R.id.minusTen).isEnabled = true
                findViewById<Button>(R.id.plusTen).isEnabled = true
            }
            TimerState.Paused -> {
                findViewById<FloatingActionButton>(R.id.fab_start).isEnabled = true
                findViewById<FloatingActionButton>(R.id.fab_pause).isEnabled = false
                findViewById<FloatingActionButton>(R.id.fab_stop).isEnabled = true
                for (btn in expFabButtons) {
                    btn.isEnabled = true
                }
                findViewById<Button>(R.id.minusTen).isEnabled = true
                findViewById<Button>(R.id.plusTen).isEnabled = true
            }
        }
    }

    /**
     * Empty until onCreate fills it; its order sets the exposureValue slot, header and field each
     * button controls, and loops over it do nothing before then.
     */
    internal var expFabButtons: Array<FloatingActionButton> = arrayOf()

}

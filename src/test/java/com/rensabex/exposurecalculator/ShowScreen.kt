package com.rensabex.exposurecalculator

import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start with Robolectric as its host: launches MainActivity and prints what the screen
 * shows. Its name keeps it out of the plain test run; `mvn test -Dtest=ShowScreen` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {
    /**
     * This test only prints values and asserts nothing.
     */
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The same views, in the same order, as MainActivityTest.screen(): six values, the header,
        // then the result.
        for (id in listOf(R.id.tvshutter, R.id.tvaperture, R.id.tviso, R.id.avfilter, R.id.avaperture,
                R.id.aviso, R.id.header3, R.id.expDisplay)) {
            println(activity.findViewById<EditText>(id).text)
        }
    }
}

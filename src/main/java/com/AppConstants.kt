package com

/**
 * The exposure tables, each in the order of its labels. MainActivity reads them with 1-based
 * indices; a stop value counts thirds of a stop, and a higher index gathers more light.
 */
object AppConstants {
    /**
     * Fastest first, one third of a stop apart, so index 16 (1-based) is 1/250 and index 55 is
     * 30".
     */
    val shutterSpeeds = arrayOf(
        "1/8000", "1/6400", "1/5000", "1/4000", "1/3200", "1/2500", "1/2000", "1/1600", "1/1250",
        "1/1000", "1/800", "1/640", "1/500", "1/400", "1/320", "1/250", "1/200", "1/160", "1/125",
        "1/100", "1/80", "1/60", "1/50", "1/40", "1/30", "1/25", "1/20", "1/15", "1/13", "1/10",
        "1/8", "1/6", "1/5", "1/4", "0.3\"", "0.4\"", "0.5\"", "0.6\"", "0.8\"", "1\"", "1.3\"",
        "1.6\"", "2\"", "2.5\"", "3.2\"", "4\"", "5\"", "6\"", "8\"", "10\"", "13\"", "15\"", "20\"",
        "25\"", "30\""
    )

    /** Each shutter speed in seconds. */
    val shutterSpeedTimes = arrayOf(
        1.0 / 8000, 1.0 / 6400, 1.0 / 5000, 1.0 / 4000, 1.0 / 3200, 1.0 / 2500, 1.0 / 2000,
        1.0 / 1600, 1.0 / 1250, 1.0 / 1000, 1.0 / 800, 1.0 / 640, 1.0 / 500, 1.0 / 400, 1.0 / 320,
        1.0 / 250, 1.0 / 200, 1.0 / 160, 1.0 / 125, 1.0 / 100, 1.0 / 80, 1.0 / 60, 1.0 / 50,
        1.0 / 40, 1.0 / 30, 1.0 / 25, 1.0 / 20, 1.0 / 15, 1.0 / 13, 1.0 / 10, 1.0 / 8, 1.0 / 6,
        1.0 / 5, 1.0 / 4, 0.3, 0.4, 0.5, 0.6, 0.8, 1.0, 1.3, 1.6, 2.0, 2.5, 3.2, 4.0, 5.0, 6.0, 8.0,
        10.0, 13.0, 15.0, 20.0, 25.0, 30.0
    )
    /**
     * A stop value equals the 0-based index, so one entry up adds a third of a stop.
     * shutterSpeedTimes must keep this array's length and order.
     */
    val shutterSpeedStops = Array(shutterSpeeds.size) { it }

    /**
     * f/32 comes first, so a wider aperture sits at a higher index, as the stop rule above
     * requires.
     */
    val apertureSpeeds = arrayOf(
        "f/32", "f/29", "f/25", "f/22", "f/20", "f/18", "f/16", "f/14", "f/13", "f/11", "f/10", "f/9",
        "f/8", "f/7.1", "f/6.3", "f/5.6", "f/5", "f/4.5", "f/4", "f/3.5", "f/3.2", "f/2.8", "f/2.5",
        "f/2.2", "f/2", "f/1.8", "f/1.6", "f/1.4", "f/1.2", "f/1.1", "f/1"
    )
    val apertureStops = Array(apertureSpeeds.size) { it }

    /**
     * Lowest ISO comes first; each entry is a third of a stop more sensitive than the one before.
     */
    val isoSpeeds = arrayOf(
        "64", "80", "100", "125", "160", "200", "250", "320", "400", "500", "640", "800", "1000",
        "1250", "1600", "2000", "2500", "3200", "4000", "5000", "6400", "8000", "10000", "12800",
        "16000", "20000", "25600"
    )
    val isoStops = Array(isoSpeeds.size) { it }

    /**
     * Each label doubles the loss of the one before. ND1000 is counted as ten doublings (30
     * thirds), and ND32000 as 45 thirds.
     */
    val filterSpeeds = arrayOf(
        "None", "ND2", "ND4", "ND8", "ND16", "ND32", "ND64", "ND128", "ND256", "ND512", "ND1000",
        "ND2000", "ND4000", "ND8000", "ND16000", "ND32000"
    )

    /** Each filter's loss: one stop (three thirds) per doubling. */
    val filterStops = Array(filterSpeeds.size) { it * 3 }
}

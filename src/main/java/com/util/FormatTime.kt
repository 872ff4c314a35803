package com.util

object FormatTime {
    /** A countdown as M:SS under an hour and H:MM:SS from an hour. */
    fun formatCountdown(seconds: Long): String {
        // For example, 262 gives "4:22" and 3840 gives "1:04:00".
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val rest = seconds % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, rest)
        else "%d:%02d".format(minutes, rest)
    }
}

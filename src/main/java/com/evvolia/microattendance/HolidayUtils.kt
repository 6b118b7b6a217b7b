/*
 * Parses "yyyy-MM-dd" strings strictly in UTC into a Calendar and answers weekday questions about
 * them. calendarOf is the shared parser. isHoliday and getHolidayRemark test the parsed weekday.
 * getDatesInRange steps a calendar forward one day at a time and formats each day back into the
 * same pattern.
 */
package com.evvolia.microattendance

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Calendar rules on "yyyy-MM-dd" dates. Sunday, the weekly off, is the only holiday known here;
 * other holidays come from the public_holidays table.
 */
object HolidayUtils {
    private val utc = TimeZone.getTimeZone("UTC")

    /**
     * A new formatter is built on each call because SimpleDateFormat keeps mutable state.
     * Non-lenient parsing makes a day 30 in February fail instead of rolling into March.
     */
    private fun formatter() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = utc
        isLenient = false
    }

    /**
     * Text that does not parse gives null, so isHoliday reports false and getDatesInRange returns
     * an empty list.
     */
    private fun calendarOf(date: String): Calendar? = try {
        Calendar.getInstance(utc).apply { time = formatter().parse(date)!! }
    } catch (e: ParseException) {
        null
    }

    fun isHoliday(date: String): Boolean =
        calendarOf(date)?.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY

    fun getHolidayRemark(date: String): String = if (isHoliday(date)) "Sunday" else ""

    /** Every date from start to end inclusive; empty when end is before start or a date does not parse. */
    fun getDatesInRange(start: String, end: String): List<String> {
        val current = calendarOf(start) ?: return emptyList()
        val last = calendarOf(end) ?: return emptyList()
        val format = formatter()
        val dates = mutableListOf<String>()
        // after() compares instants, so the end date itself is added. A start one day past the end
        // adds nothing.
        while (!current.after(last)) {
            dates.add(format.format(current.time))
            current.add(Calendar.DAY_OF_MONTH, 1)
        }
        return dates
    }
}

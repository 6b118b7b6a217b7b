/*
 * Immutable value for one attendance entry on a date; the holiday, leave and remark fields default
 * to false or empty.
 */
package com.evvolia.microattendance.ui

data class AttendanceRecord(
    val id: String,
    val name: String,
    val reached: Int,
    val left: Int,
    val reachedTime: String,
    val leftTime: String,
    val date: String,
    val isHoliday: Boolean = false,
    val isLeave: Boolean = false,
    val leaveType: String = "",
    val remark: String = ""
)

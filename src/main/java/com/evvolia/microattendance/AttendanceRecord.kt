/*
 * Holds one employee's attendance for a single date; attendance defaults to 1 only when reached
 * and left are both 1, and to 0 otherwise.
 */
package com.evvolia.microattendance

data class AttendanceRecord(
    val id: String,
    val name: String,
    val reached: Int,
    val left: Int,
    val reachedTime: String,
    val leftTime: String,
    val date: String,
    val attendance: Int = if (reached == 1 && left == 1) 1 else 0,
    val isHoliday: Boolean = false,
    val isLeave: Boolean = false,
    val leaveType: String = "",
    val remark: String = ""
)

/*
 * Holds one employee's attendance state for today, with nullable check-in and check-out times.
 */
package com.evvolia.microattendance.ui

data class TodayAttendanceData(
    val employeeName: String,
    val employeeId: String,
    val hasCheckedIn: Boolean,
    val hasCheckedOut: Boolean,
    val checkInTime: String?,
    val checkOutTime: String?,
)

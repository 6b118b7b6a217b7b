package com.evvolia.microattendance

/**
 * Outcome of DatabaseHelper.applyLeave. The day counts are given only when leave was applied.
 */
data class LeaveApplicationResult(
    val success: Boolean,
    val message: String,
    val appliedDays: Int = 0,
    val holidayDays: Int = 0,
    val skippedDays: Int = 0
)

/*
 * Holds one leave entry as immutable values, with dates and status kept as unparsed strings.
 */
package com.evvolia.microattendance

data class LeaveRecord(
    val id: Long,
    val employeeId: String,
    val name: String,
    val fromDate: String,
    val toDate: String,
    val leaveType: String,
    val remark: String,
    val appliedAt: String,
    val status: String
)

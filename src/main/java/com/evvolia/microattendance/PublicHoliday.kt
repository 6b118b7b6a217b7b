/*
 * Plain value holder for one holiday, whose id defaults to zero.
 */
package com.evvolia.microattendance

data class PublicHoliday(
    val id: Long = 0,
    val date: String,
    val description: String
)

/*
 * Wraps today's attendance section as lazy-list item content, placing the whole list in one item.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun TodayListItem(
    todayAttendanceList: List<TodayAttendanceData>,
): @Composable LazyItemScope.() -> Unit = {
    TodayAttendanceListSection(todayAttendanceList = todayAttendanceList)
}

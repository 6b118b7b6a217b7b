/*
 * Adds one lazy-list row per attendance record, each drawn as a table row followed by a 1 dp
 * tinted divider line.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class HistoryScreenRecordsList(
    private val attendanceRecords: List<AttendanceRecord>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The key joins id, date, reachedTime and leftTime so that rows keep their identity across
        // updates. Records matching on all four fields would share a key, which lazy lists reject.
        scope.items(
            items = attendanceRecords,
            key = { record -> "${record.id}-${record.date}-${record.reachedTime}-${record.leftTime}" }
        ) { record ->
            TableDataRow(record = record)
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFFFE3EC))
            )
        }
    }
}

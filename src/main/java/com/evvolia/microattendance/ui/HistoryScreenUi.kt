/*
 * Renders the attendance history screen as a stateless view: the caller supplies records,
 * employees, stats and flags, and gets clicks back through callbacks. HistoryScreen lays out a top
 * bar, an optional row of three StatCard tiles, an optional employee filter button, and then
 * either a spinner or a header row over a lazy list of TableDataRow entries. The only state it
 * owns is showFilterDialog. That state is handed to the filter button, the dialog actions and the
 * dialog's list content so they can open and close the employee picker, which is drawn outside the
 * Scaffold. TableDataRow must keep the same column weights as the header row so both line up.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A plain pair of an employee's id and display name, passed in as the list the filter dialog
 * offers.
 */
data class EmployeeItem(val id: String, val name: String)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    title: String,
    attendanceRecords: List<AttendanceRecord>,
    employees: List<EmployeeItem>,
    selectedEmployee: String,
    showEmployeeFilter: Boolean,
    onEmployeeFilterChange: (String) -> Unit,
    totalDays: Int,
    averageHours: String,
    presentCount: Int,
    isLoading: Boolean,
    showStats: Boolean,
    onExportClick: () -> Unit,
    onResetClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    /**
     * Remembered across recompositions so the dialog stays open while the screen redraws; the
     * state is dropped if HistoryScreen leaves the composition, so the dialog always starts
     * closed.
     */
    val showFilterDialog = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold, color = Color(0xFF0F172A)) },
                navigationIcon = { IconButton(onClick = onBackClick, content = HistoryScreenParts.backIcon) },
                actions = {
                    IconButton(onClick = onExportClick, content = HistoryScreenParts.exportIcon)
                    IconButton(onClick = onResetClick, content = HistoryScreenParts.resetIcon)
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The tiles render the values exactly as passed; averageHours is already a string, so
            // its formatting is up to the caller.
            if (showStats) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatCard("Total Days", totalDays.toString())
                    StatCard("Avg Hours", averageHours)
                    StatCard("Present Count", presentCount.toString())
                }
            }
            if (showEmployeeFilter) {
                OutlinedButton(onClick = ShowFilterDialogAction(showFilterDialog), modifier = Modifier.fillMaxWidth()) {
                    // "ALL" marks the unfiltered choice; any other value is shown verbatim, so the
                    // label shows whatever string the caller keeps as the selection.
                    Text("Employee: " + if (selectedEmployee == "ALL") "All Employees" else selectedEmployee)
                }
            }
            // While loading, the header and the list are replaced by a centred spinner rather than
            // shown empty.
            if (isLoading) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                Row(Modifier.fillMaxWidth().background(Color(0xFFFFE3EC)).padding(horizontal = 8.dp, vertical = 10.dp)) {
                    // The weights sum to 6.2, so Employee gets 1.6/6.2, about 26% of the row, and
                    // In and Out about 16% each. TableDataRow uses the same weights and the same
                    // 8dp horizontal padding, so changing one without the other misaligns the
                    // columns.
                    listOf("Employee" to 1.6f, "Date" to 1.3f, "In" to 1f, "Out" to 1f, "Status" to 1.3f).forEach { (label, w) ->
                        Text(label, Modifier.weight(w), fontWeight = FontWeight.Bold, fontSize = 12.sp, color = Color(0xFF0F172A))
                    }
                }
                // weight(1f) gives the list whatever height is left after the stats, the filter
                // button and the header, so only the records scroll.
                LazyColumn(Modifier.fillMaxWidth().weight(1f), content = HistoryScreenRecordsList(attendanceRecords))
            }
        }
    }

    /**
     * Placed after the Scaffold so the dialog draws above the whole screen; dismissing it and
     * pressing Close go through the same hide action.
     */
    if (showFilterDialog.value) {
        // The list is capped at 400dp tall so a long employee list scrolls inside the dialog;
        // EmployeeListContent receives the selection callback and the dialog state together.
        AlertDialog(
            onDismissRequest = HideFilterDialogAction(showFilterDialog),
            title = HistoryScreenParts.selectEmployeeTitle,
            text = {
                LazyColumn(
                    Modifier.heightIn(max = 400.dp),
                    content = EmployeeListContent(employees, selectedEmployee, onEmployeeFilterChange, showFilterDialog),
                )
            },
            confirmButton = {
                TextButton(onClick = HideFilterDialogAction(showFilterDialog), content = HistoryScreenParts.closeLabel)
            },
        )
    }
}

/**
 * Declared on RowScope so weight(1f) is available, and the three cards share the row width equally
 * whatever the length of their text.
 */
@Composable
private fun RowScope.StatCard(label: String, value: String) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.weight(1f),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = Color(0xFF0F172A))
            Text(label, color = Color(0xFF66739A), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The whole row is the click target. The RadioButton gets onClick = null so it only shows the
 * selection and takes no taps of its own. The selected entry is also shown in bold.
 */
@Composable
fun EmployeeFilterItem(name: String, id: String, isSelected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = isSelected, onClick = null)
        Column {
            Text(name, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
            Text(id, color = Color(0xFF66739A), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Maps one AttendanceRecord to a row of the history table, taking the status from the first
 * matching case: holiday, then leave, then reached and left both 1, then reached alone, else
 * Absent. For example, a record with isLeave true and reached 1 shows as Leave, not Checked In.
 */
@Composable
fun TableDataRow(record: AttendanceRecord) {
    val (status, statusColor) = when {
        // A blank remark or leave type drops the suffix, so the cell reads just Holiday or Leave.
        record.isHoliday -> (if (record.remark.isNotBlank()) "Holiday: ${record.remark}" else "Holiday") to Color(0xFF4F46E5)
        record.isLeave -> (if (record.leaveType.isNotBlank()) "Leave: ${record.leaveType}" else "Leave") to Color(0xFFA16207)
        // reached and left are compared with 1, so any other value, 0 included, counts as not
        // done.
        record.reached == 1 && record.left == 1 -> "Present" to Color(0xFF10B981)
        record.reached == 1 -> "Checked In" to Color(0xFF1A73E8)
        else -> "Absent" to Color(0xFFE91E63)
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1.6f)) {
            Text(record.name, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Color(0xFF0F172A))
            Text(record.id, fontSize = 11.sp, color = Color(0xFF66739A))
        }
        Text(record.date, Modifier.weight(1.3f), fontSize = 12.sp)
        // Times are stored as "yyyy-MM-dd HH:mm:ss"; the date has its own column, so only the time is shown.
        Text(record.reachedTime.substringAfter(" ").ifEmpty { "--" }, Modifier.weight(1f), fontSize = 12.sp)
        // The same rule applies to check-out. substringAfter returns the whole input when there is
        // no space, so such a value is shown unchanged, and only an empty value becomes --.
        Text(record.leftTime.substringAfter(" ").ifEmpty { "--" }, Modifier.weight(1f), fontSize = 12.sp)
        Text(status, Modifier.weight(1.3f), fontSize = 12.sp, color = statusColor, fontWeight = FontWeight.SemiBold)
    }
}

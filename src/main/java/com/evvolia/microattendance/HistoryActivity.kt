/*
 * Shows attendance records in a Compose screen, either the full history or, when the launching
 * intent sets the today-only extra, just today's records. onCreate reads that extra, starts a load
 * and passes the Compose state fields and callbacks to HistoryScreen. Each load runs on the IO
 * dispatcher: it fills missing attendance rows, pulls today's data from the backend in today-only
 * mode, reads employees and records from the local database, filters by the selected employee,
 * maps them to UI models and computes statistics. It then writes all state back on the main
 * thread. Filter changes and a confirmed reset start a new load, and export writes a file chosen
 * through a dialog.
 */
package com.evvolia.microattendance

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.evvolia.microattendance.ui.EmployeeItem
import com.evvolia.microattendance.ui.HistoryScreen
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryActivity : ComponentActivity() {
    
    private lateinit var databaseHelper: DatabaseHelper
    private lateinit var backendService: BackendService
    /**
     * Read once in onCreate from the intent; it chooses the data source, the title, and whether
     * the employee filter and statistics are shown.
     */
    private var todayOnlyMode = false
    
    // Compose state
    private var attendanceRecords by mutableStateOf<List<com.evvolia.microattendance.ui.AttendanceRecord>>(emptyList())
    private var employees by mutableStateOf<List<EmployeeItem>>(emptyList())
    /**
     * "ALL" means no filter; any other value is compared with each record's name, not its id.
     */
    private var selectedEmployee by mutableStateOf("ALL")
    private var totalDays by mutableStateOf(0)
    private var averageHours by mutableStateOf("0h 0m")
    private var presentCount by mutableStateOf(0)
    /**
     * Starts true so the screen shows loading until the first load started in onCreate completes.
     */
    private var isLoading by mutableStateOf(true)
    /** The latest load; a new one cancels it, so an older load never overwrites a newer one. */
    private var loadJob: Job? = null
    
    companion object {
        const val EXTRA_TODAY_ONLY = "today_only"
    }
    
    /**
     * Groups the three figures so calculateStatistics can hand them back together to the
     * background job.
     */
    private data class HistoryStats(
        val totalDays: Int,
        val averageHours: String,
        val presentCount: Int
    )
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        databaseHelper = DatabaseHelper(this)
        backendService = BackendService(this)
        
        // Check if we should show only today's data
        todayOnlyMode = intent.getBooleanExtra(EXTRA_TODAY_ONLY, false)
        
        /**
         * Started before setContent; the state it sets later recomposes the screen once the data
         * arrives.
         */
        loadHistoryData()
        
        setContent {
            MaterialTheme {
                HistoryScreen(
                    title = if (todayOnlyMode) "Today's Attendance" else "Attendance History",
                    attendanceRecords = attendanceRecords,
                    employees = employees,
                    selectedEmployee = selectedEmployee,
                    showEmployeeFilter = !todayOnlyMode,
                    onEmployeeFilterChange = { employee ->
                        selectedEmployee = employee
                        loadHistoryData()
                    },
                    totalDays = totalDays,
                    averageHours = averageHours,
                    presentCount = presentCount,
                    isLoading = isLoading,
                    showStats = !todayOnlyMode,
                    onExportClick = { handleExport() },
                    onResetClick = { handleReset() },
                    onBackClick = { finish() }
                )
            }
        }
    }
    
    private fun loadHistoryData() {
        // Set on the calling thread before the job launches, so the screen shows loading at once,
        // even while a cancelled load is still winding down.
        isLoading = true
        loadJob?.cancel()
        loadJob = lifecycleScope.launch(Dispatchers.IO) {
            // Runs first so the queries below see rows up to today.
            databaseHelper.ensureAttendanceRowsUpToToday()
            
            // Fetch attendance data from backend ONLY if in Today Only mode
            if (todayOnlyMode) {
                // A backend failure is only logged, and the load continues with whatever the local
                // database already holds.
                try {
                    backendService.fetchTodayAttendance(databaseHelper)
                } catch (e: Exception) {
                    Log.e("HistoryActivity", "Failed to fetch today's attendance", e)
                }
            }
            
            // Get all employees
            val allEmployees = databaseHelper.getAllEmployees()
            
            // Get attendance records
            val records = if (todayOnlyMode) {
                databaseHelper.getTodayAttendance()
            } else {
                databaseHelper.getAllAttendance()
            }
            
            // Filter by selected employee
            val filtered = if (selectedEmployee == "ALL") {
                records
            } else {
                records.filter { it.name == selectedEmployee }
            }
            
            // Map to Compose models
            val employeeList = allEmployees.map { EmployeeItem(it.id, it.name) }
            val recordList = filtered.map { 
                com.evvolia.microattendance.ui.AttendanceRecord(
                    id = it.id,
                    name = it.name,
                    reached = it.reached,
                    left = it.left,
                    reachedTime = it.reachedTime,
                    leftTime = it.leftTime,
                    date = it.date,
                    isHoliday = it.isHoliday,
                    isLeave = it.isLeave,
                    leaveType = it.leaveType,
                    remark = it.remark
                )
            }
            
            // Calculate statistics
            val stats = calculateStatistics(filtered)
            
            // All state fields are written in one main-thread block, so the screen is updated from
            // a single load's results.
            withContext(Dispatchers.Main) {
                employees = employeeList
                attendanceRecords = recordList
                totalDays = stats.totalDays
                averageHours = stats.averageHours
                presentCount = stats.presentCount
                isLoading = false
            }
        }
    }
    
    /**
     * Works on the database record type from this package, not the UI type of the same name. Dates
     * are counted as distinct strings, so several employees on the same day count once. Averaging
     * uses integer division: two complete records of 480 and 520 minutes give 1000 / 2 = 500
     * minutes, shown as "8h 20m".
     */
    private fun calculateStatistics(records: List<AttendanceRecord>): HistoryStats {
        // Calculate total days
        val totalDays = records.map { it.date }.distinct().size
        
        // Calculate present count (records with both reached and left)
        val presentCount = records.count { it.reached == 1 && it.left == 1 }
        
        // Calculate average hours
        val totalMinutes = records.filter { it.reached == 1 && it.left == 1 }
            .mapNotNull { record ->
                try {
                    val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    /**
                     * Only the text after the first space is parsed, which drops a leading date; a
                     * value without a space is parsed whole.
                     */
                    val reachedTime = format.parse(record.reachedTime.substringAfter(" "))
                    val leftTime = format.parse(record.leftTime.substringAfter(" "))
                    if (reachedTime != null && leftTime != null) {
                        // Both times are parsed relative to the same base day, so subtracting them
                        // gives the clock gap in milliseconds; dividing by 60000 truncates it to
                        // whole minutes.
                        val diff = leftTime.time - reachedTime.time
                        (diff / (1000 * 60)) // Minutes
                    } else null
                } catch (e: Exception) {
                    // A record whose times fail to parse adds nothing to totalMinutes, but it still
                    // counts in presentCount, the divisor below.
                    null
                }
            }.sum()
        
        // Prevents division by zero when no record has both reached and left set to 1.
        val avgHoursStr = if (presentCount > 0) {
            val avgMinutes = totalMinutes / presentCount
            val hours = avgMinutes / 60
            val minutes = avgMinutes % 60
            "${hours}h ${minutes}m"
        } else {
            "0h 0m"
        }
        return HistoryStats(totalDays, avgHoursStr, presentCount)
    }
    
    private fun handleExport() {
        val options = arrayOf("Export as JSON", "Export as CSV")
        AlertDialog.Builder(this)
            .setTitle("Select Export Format")
            .setItems(options) { _, which ->
                val filePath = if (which == 0) {
                    databaseHelper.exportToJsonFile()
                } else {
                    databaseHelper.exportToCsvFile()
                }
                
                if (filePath != null) {
                    Toast.makeText(this, "Exported successfully to:\n$filePath", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "Failed to export data", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }
    
    private fun handleReset() {
        AlertDialog.Builder(this)
            .setTitle("Reset All Data")
            .setMessage("Are you sure you want to delete all employees, attendance records, and face templates? This action cannot be undone.")
            .setPositiveButton("Reset") { _, _ ->
                databaseHelper.clearAllData()
                Toast.makeText(this, "All data has been reset", Toast.LENGTH_LONG).show()
                // Reloads so the screen matches the emptied database, cancelling any load still in
                // progress.
                loadHistoryData()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

}

/*
 * Main screen of the attendance app: it gates camera-dependent screens on the CAMERA permission,
 * checks that the backend is reachable before opening attendance, and holds the Compose state that
 * MainScreen shows. onCreate builds the database and backend helpers, binds the Compose content to
 * the mutableState fields, then calls beginInitialization, which either marks the app ready or
 * asks for the permission. A tap that arrives before the permission is settled is parked in
 * pendingAction and dispatched by launchPendingAction once access is granted. The result is
 * mirrored into MicroAttendanceApp.isInitialized and isInitializedState. Today's attendance is
 * read on the IO dispatcher and published on the main thread.
 */
package com.evvolia.microattendance

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.evvolia.microattendance.ui.MainScreen
import com.evvolia.microattendance.ui.TodayAttendanceData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private lateinit var dbHelper: DatabaseHelper
    lateinit var backendService: BackendService

    /**
     * A plain flag used for branching, while isInitializingState mirrors it for the UI, so every
     * path sets both together.
     */
    private var isInitializing = false
    /**
     * Holds at most one deferred action: a later tap overwrites an earlier one.
     */
    private var pendingAction: PendingAction? = null

    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which registerForActivityResult requires.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            isInitializing = false
            isInitializingState = false

            // Only a grant dispatches and clears pendingAction; on denial it stays set, so it runs
            // after a later successful grant unless overwritten.
            if (granted) {
                MicroAttendanceApp.isInitialized = true
                isInitializedState = true
                statusMessage = ""
                launchPendingAction()
            } else {
                MicroAttendanceApp.isInitialized = false
                isInitializedState = false
                statusMessage = "Camera permission required"
                Toast.makeText(
                    this,
                    "Camera permission is required to use this app.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    private val CAMERA_PERMISSION_REQUEST_CODE = 1001

    /**
     * Reading these state fields inside setContent recomposes MainScreen whenever they change;
     * private setters keep all writes inside this activity.
     */
    var statusMessage by mutableStateOf("")
        private set

    var isInitializedState by mutableStateOf(false)
        private set

    var isInitializingState by mutableStateOf(false)
        private set

    /**
     * Replaced as a whole list, and only from the main thread in loadTodayAttendance.
     */
    var todayAttendanceList by mutableStateOf<List<TodayAttendanceData>>(emptyList())
    var isAttendanceServerChecking by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws edge to edge behind a transparent status bar, and the light-appearance
        // flag makes the status bar icons dark.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true


        dbHelper = DatabaseHelper(this)
        backendService = BackendService(this)

        setContent {
            MaterialTheme {
                MainScreen(
                    isInitialized = isInitializedState,
                    isInitializing = isInitializingState,
                    statusMessage = statusMessage,
                    isCheckingConnection = isAttendanceServerChecking,
                    todayAttendanceList = todayAttendanceList,
                    onCheckInOut = { handleCheckInOut() },
                    onAdminSettings = { handleAdminSettings() }
                )
            }
        }

        // Runs with no pending action, so at launch it only shows the permission dialog when
        // access is missing.
        beginInitialization()

        // Load today's attendance
        loadTodayAttendance()
    }

    override fun onResume() {
        super.onResume()
        // Recheck camera permission and reload today's attendance
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        // Re-read here because permission can change in system settings while the activity is in
        // the background; isInitializing is left untouched.
        isInitializedState = hasCameraPermission
        MicroAttendanceApp.isInitialized = hasCameraPermission
        loadTodayAttendance()
    }

    private fun loadTodayAttendance() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Rows are ensured up to today first, so the query that follows finds a row for today.
            dbHelper.ensureAttendanceRowsUpToToday()
            val records = dbHelper.getTodayAttendance()
            val displayData = records.map {
                TodayAttendanceData(
                    employeeName = it.name,
                    employeeId = it.id,
                    hasCheckedIn = it.reached == 1,
                    hasCheckedOut = it.left == 1,
                    checkInTime = if (it.reachedTime.isNotEmpty()) {
                        // Keeps the text after the first space, for example "day 09:15" becomes
                        // "09:15"; with no space the whole string is kept.
                        it.reachedTime.substringAfter(" ")
                    } else null,
                    checkOutTime = if (it.leftTime.isNotEmpty()) {
                        it.leftTime.substringAfter(" ")
                    } else null
                )
            }

            // Compose state is written back on the main thread.
            withContext(Dispatchers.Main) {
                todayAttendanceList = displayData
            }
        }
    }

    fun handleCheckInOut() {
        // Both deferred branches record ATTENDANCE; they differ only in whether a new permission
        // request starts or one is already on screen.
        if (MicroAttendanceApp.isInitialized) {
            verifyServerAndOpenAttendance()
        } else {
            if (!isInitializing) {
                pendingAction = PendingAction.ATTENDANCE
                beginInitialization()
            } else {
                pendingAction = PendingAction.ATTENDANCE
                Toast.makeText(this, "Will open Attendance once camera is ready...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun verifyServerAndOpenAttendance() {
        // Ignores repeat taps while a check is in flight.
        if (isAttendanceServerChecking) return
        isAttendanceServerChecking = true
        statusMessage = "Checking server connection..."

        // lifecycleScope cancels this coroutine when the activity is destroyed, so no screen is
        // opened afterwards.
        lifecycleScope.launch {
            val connected = withContext(Dispatchers.IO) {
                // Waits at most 6000 ms, that is 6 seconds, on the IO dispatcher.
                backendService.testConnection(timeoutMs = 6000)
            }

            // The flag is cleared before branching, so a failed check can be retried at once.
            isAttendanceServerChecking = false
            if (connected) {
                statusMessage = ""
                openAttendance()
            } else {
                statusMessage = "Server is not reachable. Please check the network or backend settings."
                Toast.makeText(this@MainActivity, "Server is not reachable", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun handleAdminSettings() {
        val intent = Intent(this, AdminSettingsActivity::class.java)
        startActivity(intent)
    }

    private fun handleTodayAttendance() {
        val intent = Intent(this, HistoryActivity::class.java)
        // The boolean extra "today_only" set to true is passed to HistoryActivity.
        intent.putExtra("today_only", true)
        startActivity(intent)
    }

    private fun handleEnroll() {
        // Same deferral pattern as handleCheckInOut, but it records ENROLL and opens enrollment
        // without a server check.
        if (MicroAttendanceApp.isInitialized) {
            openEnroll()
        } else {
            if (!isInitializing) {
                pendingAction = PendingAction.ENROLL
                beginInitialization()
            } else {
                pendingAction = PendingAction.ENROLL
                Toast.makeText(this, "Will open Enroll once camera is ready...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * With permission already held, the pending action runs at once; otherwise the request result
     * arrives later in requestPermissionLauncher.
     */
    private fun beginInitialization() {
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        if (hasCameraPermission) {
            // Permission already granted, mark as initialized immediately
            isInitializing = false
            isInitializingState = false
            MicroAttendanceApp.isInitialized = true
            isInitializedState = true
            statusMessage = ""
            launchPendingAction()
        } else {
            // Request permission
            isInitializing = true
            isInitializingState = true
            statusMessage = "Requesting camera permission..."
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun initializeCamera() {
        beginInitialization()
    }

    /**
     * pendingAction is cleared after dispatch, even when verifyServerAndOpenAttendance returns
     * early because a check is already running, in which case that action is dropped.
     */
    private fun launchPendingAction() {
        when (pendingAction) {
            PendingAction.ENROLL -> {
                openEnroll()
            }

            PendingAction.ATTENDANCE -> {
                verifyServerAndOpenAttendance()
            }

            null -> {}
        }

        pendingAction = null
    }

    private fun openEnroll() {
        val intent = Intent(this, EnrollmentActivity::class.java)
        startActivity(intent)
    }

    private fun openAttendance() {
        val intent = Intent(this, AttendanceActivity::class.java)
        startActivity(intent)
    }

    private fun setIdleState() {
        statusMessage = ""
    }

    private fun setReadyState() {
        setIdleState()
    }

    private fun setFailedState(message: String) {
        statusMessage = message
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * These are the two screens that can wait for the camera permission.
     */
    private enum class PendingAction {
        ENROLL,
        ATTENDANCE
    }
}

/*
 * Runs a camera screen that recognises enrolled employees by face and records their arrival or
 * departure through the backend. Startup loads stored face templates from the local database. If
 * any exist, matching starts at once and the templates are refreshed from the server in the
 * background; if none exist, it waits on a server refresh. CameraX frames reach processImageProxy
 * on one camera thread, which hands a single frame at a time to a coroutine that detects a face,
 * compares its embedding with every template and, on a match, picks REACHED or LEFT from today's
 * attendance record. markAttendance then submits and shows a success modal, and resumeScanning
 * turns analysis back on; Compose state fields drive AttendanceScreen throughout.
 */
package com.evvolia.microattendance

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.evvolia.microattendance.ui.AttendanceScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lifecycle hooks only toggle isAnalysisEnabled and release the camera, while the camera use cases
 * themselves are bound to this activity's lifecycle.
 */
class AttendanceActivity : ComponentActivity() {

    companion object {
        /**
         * A match needs a best similarity of at least this value, compared with >=, so 0.74 passes
         * and 0.7399 fails; it is internal so other code in the module can read it.
         */
        internal const val SIMILARITY_THRESHOLD = 0.74f
        /**
         * Wait before scanning resumes after a success modal or an already-checked-out message;
         * the submission failure path uses its own 2000 ms delay instead.
         */
        private const val VERIFICATION_PAUSE_MS = 2500L
        private const val TAG = "AttendanceActivity"
    }

    /**
     * Single thread on which CameraX runs the analyzer, so processImageProxy never runs for two
     * frames at once; it is shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Kept so stopCamera can unbind the use cases; it stays null until the provider future
     * completes.
     */
    private var cameraProvider: ProcessCameraProvider? = null

    private lateinit var databaseHelper: DatabaseHelper
    private lateinit var backendService: BackendService

    /**
     * Compose state read by AttendanceScreen; assigning any of these fields recomposes the screen,
     * and they are written from the main thread.
     */
    private var statusMessage by mutableStateOf("")
    private var employeeInfo by mutableStateOf("")
    /**
     * Set just before markAttendance is called, which reads it to tell the backend which event to
     * record.
     */
    private var attendanceType by mutableStateOf("REACHED") // REACHED or LEFT
    /**
     * UI flag only; frame gating is done by isAnalysisEnabled, and isSubmitting also blocks new
     * frames in processImageProxy.
     */
    private var isScanning by mutableStateOf(true)
    private var isSubmitting by mutableStateOf(false)
    
    // Success Modals
    private var showSuccessModal by mutableStateOf(false)
    private var successEmployeeName by mutableStateOf("")
    private var successEmployeeId by mutableStateOf("")
    private var successTime by mutableStateOf("")

    // Early checkout confirmation warning
    private var showEarlyCheckoutWarning by mutableStateOf(false)
    /**
     * Plain field, not state: it is set before showEarlyCheckoutWarning, so the recomposition
     * triggered by that flag can read the employee's name, and both dialog buttons clear it.
     */
    private var matchedEmployeePendingCheckout: Employee? = null
    /** Closes the success modal after the pause; a newer modal drops an older modal's close. */
    private val successModalHandler = Handler(Looper.getMainLooper())

    /**
     * Registered at construction, since result launchers must be registered before the activity
     * starts; a denial shows a message and closes the screen.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                MicroAttendanceApp.isInitialized = true
                startLocalFirstVerification()
            } else {
                statusMessage = "Camera permission required"
                Toast.makeText(this, "Camera permission is required to use this feature.", Toast.LENGTH_LONG).show()
                finish()
            }
        }

    /**
     * Employee and decoded-embedding pairs compared against every analysed face. Each loader
     * replaces the whole list on the main thread and never edits it in place; while it is empty,
     * processImageProxy drops every frame.
     */
    private var enrolledFaces: List<Pair<Employee, FloatArray>> = emptyList()
    /**
     * Decides whether a detected face may be acted on; it is cleared on a match and in onPause and
     * set again by startVerification and resumeScanning.
     */
    private val isAnalysisEnabled = AtomicBoolean(true)
    /**
     * Set on the camera thread and cleared in the coroutine's finally block on another thread, so
     * it is volatile; it keeps at most one frame in matching at a time.
     */
    @Volatile
    private var isProcessingFrame = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws behind the system bars with a transparent status bar and dark status bar icons.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true

        cameraExecutor = Executors.newSingleThreadExecutor()
        databaseHelper = DatabaseHelper(this)
        backendService = BackendService(this)

        // Check camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            MicroAttendanceApp.isInitialized = true
            startLocalFirstVerification()
        } else {
            MicroAttendanceApp.isInitialized = false
            statusMessage = "Requesting camera permission..."
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        setContent {
            MaterialTheme {
                // onEarlyCheckoutConfirm hides the dialog before submitting, and markAttendance
                // then uses the LEFT type chosen when the match was found; cancelling resumes
                // scanning without any submission.
                AttendanceScreen(
                    statusMessage = statusMessage,
                    employeeInfo = employeeInfo,
                    isScanning = isScanning,
                    isSubmitting = isSubmitting,
                    showSuccessModal = showSuccessModal,
                    successEmployeeName = successEmployeeName,
                    successEmployeeId = successEmployeeId,
                    successTime = successTime,
                    attendanceType = attendanceType,
                    showEarlyCheckoutWarning = showEarlyCheckoutWarning,
                    pendingEmployeeName = matchedEmployeePendingCheckout?.name ?: "",
                    onCloseModal = {
                        showSuccessModal = false
                        resumeScanning()
                    },
                    onEarlyCheckoutConfirm = {
                        showEarlyCheckoutWarning = false
                        matchedEmployeePendingCheckout?.let { markAttendance(it) }
                        matchedEmployeePendingCheckout = null
                    },
                    onEarlyCheckoutCancel = {
                        showEarlyCheckoutWarning = false
                        matchedEmployeePendingCheckout = null
                        resumeScanning()
                    },
                    onBackClick = {
                        finish()
                    },
                    startCamera = { previewView ->
                        startCamera(previewView)
                    }
                )
            }
        }
    }

    /**
     * Decodes templates on the IO dispatcher and publishes them on the main thread. A template
     * whose decoding throws is logged and left out, so one bad record does not block the others.
     */
    private fun startLocalFirstVerification() {
        statusMessage = "Loading enrolled faces..."
        val loadStartedAt = System.currentTimeMillis()

        lifecycleScope.launch(Dispatchers.IO) {
            val employees = databaseHelper.getAllEmployees()
            val enrolledFacesToLoad = employees.mapNotNull { emp ->
                try {
                    val emb = MicroAttendanceApp.faceManager.byteArrayToFloatArray(emp.fingerprintTemplate)
                    emp to emb
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing template for ${emp.id}", e)
                    null
                }
            }

            withContext(Dispatchers.Main) {
                val elapsed = System.currentTimeMillis() - loadStartedAt
                Log.d(TAG, "Loaded ${enrolledFacesToLoad.size} face templates in ${elapsed}ms")
                enrolledFaces = enrolledFacesToLoad
                // With local templates, scanning starts at once and the server copy replaces the
                // list later; with none, scanning waits for the server.
                if (enrolledFaces.isNotEmpty()) {
                    startVerification()
                    refreshEmployeesInBackground()
                } else {
                    statusMessage = "No enrolled faces found. Syncing with server..."
                    refreshEmployeesBeforeVerification()
                }
            }
        }
    }

    /**
     * Used when no local templates exist: scanning starts only if the refreshed database yields at
     * least one template. A failed refresh leaves scanning off with a server message and makes no
     * further attempt here.
     */
    private fun refreshEmployeesBeforeVerification() {
        val refreshStartedAt = System.currentTimeMillis()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                backendService.refreshEmployees(databaseHelper)
                val employees = databaseHelper.getAllEmployees()
                val enrolledFacesToLoad = employees.mapNotNull { emp ->
                    try {
                        val emb = MicroAttendanceApp.faceManager.byteArrayToFloatArray(emp.fingerprintTemplate)
                        emp to emb
                    } catch (e: Exception) {
                        null
                    }
                }
                withContext(Dispatchers.Main) {
                    val elapsed = System.currentTimeMillis() - refreshStartedAt
                    Log.d(TAG, "Blocking refresh loaded ${enrolledFacesToLoad.size} templates in ${elapsed}ms")
                    enrolledFaces = enrolledFacesToLoad
                    if (enrolledFaces.isEmpty()) {
                        statusMessage = "No employee face data found on server. Please enroll employees."
                        return@withContext
                    }
                    startVerification()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Backend employee refresh failed", e)
                withContext(Dispatchers.Main) {
                    statusMessage = "Server unreachable. Please check backend settings."
                }
            }
        }
    }

    /**
     * Refreshes the local database while scanning continues on the current list. On success the
     * new list is swapped in on the main thread; on failure only a log entry is written and the
     * current list stays.
     */
    private fun refreshEmployeesInBackground() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                backendService.refreshEmployees(databaseHelper)
                val employees = databaseHelper.getAllEmployees()
                val enrolledFacesToLoad = employees.mapNotNull { emp ->
                    try {
                        val emb = MicroAttendanceApp.faceManager.byteArrayToFloatArray(emp.fingerprintTemplate)
                        emp to emb
                    } catch (e: Exception) {
                        null
                    }
                }
                withContext(Dispatchers.Main) {
                    enrolledFaces = enrolledFacesToLoad
                }
            } catch (e: Exception) {
                Log.e(TAG, "Background employee refresh failed", e)
            }
        }
    }

    /**
     * Enables frame analysis and resets the status text; it is called once templates are available
     * and from onResume.
     */
    private fun startVerification() {
        isScanning = true
        isSubmitting = false
        isAnalysisEnabled.set(true)
        updateReadyMessage()
    }

    private fun updateReadyMessage() {
        statusMessage = "Look at the camera to mark attendance"
        employeeInfo = ""
    }


    // ---------------- CAMERA SETUP ----------------
    private fun startCamera(previewView: PreviewView) {
        // The listener runs on the main executor, so the Toasts and bindToLifecycle below are
        // called on the main thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so a slow
                // match skips frames rather than queueing them.
                val imageAnalyzer = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                imageAnalyzer.setAnalyzer(cameraExecutor) { imageProxy ->
                    processImageProxy(imageProxy)
                }

                val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

                try {
                    // unbindAll before binding replaces any earlier binding, so calling
                    // startCamera again with a new PreviewView does not stack use cases.
                    cameraProvider?.unbindAll()
                    cameraProvider?.bindToLifecycle(
                        this,
                        cameraSelector,
                        preview,
                        imageAnalyzer
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to bind front camera, trying back camera", e)
                    try {
                        // Any exception from the front camera bind leads to the back camera with
                        // the same use cases; if that bind also fails, only a Toast and a log
                        // entry report it and no frames arrive.
                        val fallbackSelector = CameraSelector.DEFAULT_BACK_CAMERA
                        cameraProvider?.unbindAll()
                        cameraProvider?.bindToLifecycle(
                            this,
                            fallbackSelector,
                            preview,
                            imageAnalyzer
                        )
                    } catch (fallbackException: Exception) {
                        Log.e(TAG, "Failed to bind both front and back cameras", fallbackException)
                        Toast.makeText(this, "Failed to open camera: ${fallbackException.message}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize CameraX provider", e)
                Toast.makeText(this, "Failed to initialize camera: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Runs on cameraExecutor. Every path closes the ImageProxy, because CameraX delivers no
     * further frames until the current one is closed.
     */
    private fun processImageProxy(imageProxy: ImageProxy) {
        // Skip processing if there are no enrolled faces
        if (enrolledFaces.isEmpty()) {
            imageProxy.close()
            return
        }

        // Skip if verification paused or frame processing busy
        if (!isAnalysisEnabled.get() || isProcessingFrame || isSubmitting) {
            imageProxy.close()
            return
        }

        // Claimed before the bitmap is built, so later frames are dropped until the coroutine's
        // finally block clears it.
        isProcessingFrame = true
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        // The frame is copied into a bitmap before closing, because the proxy's buffers may not be
        // used after close.
        val bitmap = imageProxy.toBitmap()
        imageProxy.close()

        // rotationDegrees turns the image upright for detection; at 90 degrees a 640x480 frame
        // becomes 480x640.
        val rotatedBitmap = if (rotationDegrees != 0) {
            rotate(bitmap, rotationDegrees.toFloat())
        } else {
            bitmap
        }

        // Run face matching on a background coroutine
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                val faceManager = MicroAttendanceApp.faceManager
                val faces = faceManager.detectFaces(rotatedBitmap)
                
                // Checked again after detection so that a frame already in flight when a match
                // paused analysis gives no second result. Only the first detected face is matched.
                if (faces.isNotEmpty() && isAnalysisEnabled.get()) {
                    val face = faces[0]
                    val box = face.boundingBox
                    val cropped = faceManager.cropAndResizeFace(rotatedBitmap, box)
                    val embedding = MicroAttendanceApp.faceManager.extractEmbedding(cropped)
 
                    // Track the best local match by highest similarity
                    var bestMatch: Employee? = null
                    // Starting at 0 means a candidate needs a positive similarity to be chosen; on
                    // equal scores the earlier employee is kept, because the comparison is strict.
                    var maxSimilarity = 0f

                    for ((emp, empEmbedding) in enrolledFaces) {
                        val sim = MicroAttendanceApp.faceManager.calculateSimilarity(empEmbedding, embedding)
                        if (sim > maxSimilarity) {
                            maxSimilarity = sim
                            bestMatch = emp
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // Example: a best score of 0.812 passes and shows "Verified (81% match)",
                        // since toInt truncates 81.2.
                        if (bestMatch != null && maxSimilarity >= SIMILARITY_THRESHOLD) {
                            // Verified locally!
                            isAnalysisEnabled.set(false) // Freeze camera detection
                            statusMessage = "Verified (${(maxSimilarity * 100).toInt()}% match). Checking status..."
                            
                            // Today's record decides the event: no record or reached 0 gives
                            // REACHED, reached set with left 0 gives LEFT, and both set means the
                            // day is already complete.
                            val attendanceDate = databaseHelper.getCurrentKolkataDate()
                            val attendance = databaseHelper.getAttendanceRecord(bestMatch!!.id, attendanceDate)
                            
                            if (attendance == null || attendance.reached == 0) {
                                // First verification of the day => REACHED
                                attendanceType = "REACHED"
                                markAttendance(bestMatch!!)
                            } else if (attendance.left == 0) {
                                // Second verification of the day (clocked in, not clocked out) => LEFT
                                attendanceType = "LEFT"

                                // Reads the device clock in the default time zone.
                                if (isBefore6PM()) {
                                    // Early check-out: show confirmation dialog
                                    matchedEmployeePendingCheckout = bestMatch
                                    showEarlyCheckoutWarning = true
                                } else {
                                    // After 6 PM: proceed normally
                                    markAttendance(bestMatch!!)
                                }
                            } else {
                                // Already checked out fully => Pause/Reset
                                statusMessage = "${bestMatch!!.name} has already checked out today."
                                // Posted on a new Handler rather than successModalHandler, so
                                // removeCallbacksAndMessages in markAttendance does not cancel
                                // this resume.
                                Handler(mainLooper).postDelayed({
                                    resumeScanning()
                                }, VERIFICATION_PAUSE_MS)
                            }
                        } else {
                            // Face visible but no match above the local threshold — keep scanning
                            statusMessage = "Face not recognized. Keep looking at the camera..."
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error matching face frame", e)
            } finally {
                // Runs on every outcome, including no face, no match and exceptions, so the next
                // frame can be analysed.
                isProcessingFrame = false
            }
        }
    }

    /**
     * Called on the main thread with attendanceType already set. It hides the scan UI and marks a
     * submission in progress, which also stops processImageProxy from taking frames, then submits
     * in a lifecycle-scoped coroutine.
     */
    private fun markAttendance(employee: Employee) {
        isScanning = false
        isSubmitting = true
        employeeInfo = "${employee.name} (${employee.id})"
        
        // lifecycleScope runs on the main dispatcher, and this coroutine is cancelled if the
        // activity is destroyed before the backend call returns.
        lifecycleScope.launch {
            try {
                backendService.markAttendance(employee.id, attendanceType, databaseHelper)
                withContext(Dispatchers.Main) {
                    // Populate success modal details
                    successEmployeeName = employee.name
                    successEmployeeId = employee.id
                    successTime = getCurrentTime()
                    showSuccessModal = true
                    isSubmitting = false
                    
                    // Automatically close the success modal after VERIFICATION_PAUSE_MS
                    successModalHandler.removeCallbacksAndMessages(null)
                    successModalHandler.postDelayed({
                        // The check skips the resume when the user has already closed the modal
                        // through onCloseModal, which resumes scanning itself.
                        if (showSuccessModal) {
                            showSuccessModal = false
                            resumeScanning()
                        }
                    }, VERIFICATION_PAUSE_MS)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Backend attendance save failed", e)
                withContext(Dispatchers.Main) {
                    isSubmitting = false
                    // Shows the exception's message when one exists, otherwise text such as
                    // "Failed to mark LEFT"; scanning resumes after 2000 ms.
                    statusMessage = e.message ?: "Failed to mark $attendanceType"
                    Handler(mainLooper).postDelayed({
                        resumeScanning()
                    }, 2000)
                }
            }
        }
    }

    /**
     * HOUR_OF_DAY runs from 0 to 23, so 17:59 counts as early and 18:00 does not.
     */
    private fun isBefore6PM(): Boolean {
        val now = Calendar.getInstance()
        return now.get(Calendar.HOUR_OF_DAY) < 18
    }

    /**
     * Applies the same reset as startVerification; it runs after a modal closes, a dialog is
     * cancelled or a pause ends.
     */
    private fun resumeScanning() {
        isScanning = true
        isSubmitting = false
        isAnalysisEnabled.set(true)
        updateReadyMessage()
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker in the device locale, for example 05:07 PM.
     */
    private fun getCurrentTime(): String {
        val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Unbinding stops both preview and analysis; it is called from onDestroy.
     */
    private fun stopCamera() {
        cameraProvider?.unbindAll()
    }

    /**
     * filter=true smooths the rotated image; the result is a new bitmap and the input is not
     * modified.
     */
    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun onResume() {
        super.onResume()
        // Verification is not restarted while a success modal, a submission or the early-checkout
        // dialog is active, so returning to the screen does not cut one short or let a new match
        // replace the employee awaiting confirmation.
        if (MicroAttendanceApp.isInitialized && enrolledFaces.isNotEmpty() && !showSuccessModal && !isSubmitting &&
            !showEarlyCheckoutWarning
        ) {
            startVerification()
        }
    }

    /**
     * Only analysis is stopped here; a detection already in flight is dropped by the second
     * isAnalysisEnabled check in processImageProxy.
     */
    override fun onPause() {
        super.onPause()
        isAnalysisEnabled.set(false)
    }

    /**
     * The camera is unbound before the analyzer's executor is shut down.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopCamera()
        cameraExecutor.shutdown()
    }
}

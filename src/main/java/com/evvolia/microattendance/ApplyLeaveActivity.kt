/*
 * Verifies an employee by face from the front camera, then lets that employee submit leave and
 * view their leave history. The Compose screen calls startCamera to bind preview and analysis, and
 * onScanFace to load the enrolled embeddings and open the analysis gate. Each frame goes through
 * processImageProxy: it is rotated upright, the first detected face is cropped and embedded off
 * the main thread, and the embedding is compared against every enrolled face. A match at or above
 * the shared threshold sets the verified state, unbinds the camera and loads history. All Compose
 * state fields are written on the main thread.
 */
package com.evvolia.microattendance

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

class ApplyLeaveActivity : ComponentActivity() {
    private lateinit var dbHelper: DatabaseHelper
    private lateinit var backendService: BackendService
    private var cameraProvider: ProcessCameraProvider? = null
    /** Set on the main thread by the analyzer and cleared by the matching coroutine's thread. */
    @Volatile
    private var isProcessingFrame = false

    // Stage: Face Verification
    private var isVerified by mutableStateOf(false)
    /**
     * True from the moment a scan starts until a frame matches; it is not cleared when no face is
     * ever recognized.
     */
    private var isVerifying by mutableStateOf(false)
    private var faceBitmap by mutableStateOf<Bitmap?>(null)

    // Employee data
    private var verifiedEmployeeId by mutableStateOf("")
    private var verifiedEmployeeName by mutableStateOf("")

    // Status
    private var statusMessage by mutableStateOf("")
    /**
     * Replaced as a whole list, either from the backend or, if the backend fails, from the local
     * database.
     */
    private var leaveHistory by mutableStateOf<List<LeaveRecord>>(emptyList())
    private var isLeaveHistoryLoading by mutableStateOf(false)
        private set
    /**
     * Raised before the background submission starts and cleared on both its success and failure
     * paths.
     */
    private var isLeaveSubmitting by mutableStateOf(false)

    // Enrolled faces for matching
    private var enrolledFaces: List<Pair<Employee, FloatArray>> = emptyList()
    /**
     * Frame gate opened by startFaceVerification and closed on a match. It is checked again after
     * detection, so a frame whose detection finishes after a match is dropped before matching.
     */
    private val isAnalysisEnabled = AtomicBoolean(false)

    // Theme colors
    private val accentPink = Color(0xFFE91E63)
    private val accentNavy = Color(0xFF0F1F52)

    /**
     * Faces are loaded here only when the face system is ready. startFaceVerification reloads them
     * anyway, so a later scan still picks them up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dbHelper = DatabaseHelper(this)
        backendService = BackendService(this)

        // Load enrolled faces if the face system is already initialized
        if (MicroAttendanceApp.isInitialized) {
            loadEmployeesToMemory()
        }

        setContent {
            MaterialTheme {
                ApplyLeaveScreen(
                    isVerified = isVerified,
                    isVerifying = isVerifying,
                    faceBitmap = faceBitmap,
                    verifiedEmployeeName = verifiedEmployeeName,
                    statusMessage = statusMessage,
                    leaveHistory = leaveHistory,
                    isLeaveHistoryLoading = isLeaveHistoryLoading,
                    isLeaveSubmitting = isLeaveSubmitting,
                    onBackPress = { finish() },
                    onScanFace = { startFaceVerification() },
                    onInitCamera = { pv -> startCamera(pv) },
                    onSubmitLeave = { dates, type, reason ->
                        submitLeave(verifiedEmployeeId, verifiedEmployeeName, dates, type, reason)
                    }
                )
            }
        }
    }

    /**
     * Each stored fingerprintTemplate is converted into a float embedding. An employee whose
     * conversion throws is dropped by mapNotNull. If getAllEmployees itself throws, enrolledFaces
     * keeps whatever it held before.
     */
    private fun loadEmployeesToMemory() {
        try {
            val employees = dbHelper.getAllEmployees()
            enrolledFaces = employees.mapNotNull { emp ->
                try {
                    val embedding = MicroAttendanceApp.faceManager
                        .byteArrayToFloatArray(emp.fingerprintTemplate)
                    emp to embedding
                } catch (e: Exception) { null }
            }
        } catch (e: Exception) {
            Log.e("ApplyLeaveActivity", "Error loading templates", e)
        }
    }

    /**
     * Reloads the templates on every scan so newly enrolled employees are included. It returns
     * without opening the gate if the face system is not ready or nothing is enrolled.
     */
    private fun startFaceVerification() {
        if (!MicroAttendanceApp.isInitialized) {
            Toast.makeText(this, "Camera/Face system not initialized", Toast.LENGTH_SHORT).show()
            return
        }

        loadEmployeesToMemory()
        if (enrolledFaces.isEmpty()) {
            Toast.makeText(this, "No enrolled faces found. Please enroll first.", Toast.LENGTH_LONG).show()
            return
        }

        isVerifying = true
        faceBitmap = null
        statusMessage = "Look at the camera to verify..."
        // The gate opens only after the status and bitmap have been reset, so the first analysed
        // frame sees clean state.
        isAnalysisEnabled.set(true)
    }

    /**
     * Binding happens later, when the provider future completes on the main executor. The analyzer
     * also runs on the main executor, so the gate checks in processImageProxy always run on the
     * main thread.
     */
    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    private fun startCamera(previewView: PreviewView) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                val analysisExecutor = ContextCompat.getMainExecutor(this)
                imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy ->
                    processImageProxy(imageProxy)
                }

                val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
                // Unbinding first means a repeated call replaces the use cases rather than adding
                // a second preview and analysis.
                cameraProvider?.unbindAll()
                cameraProvider?.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
            } catch (e: Exception) {
                Log.e("ApplyLeaveActivity", "Failed to bind camera preview", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Every path closes the proxy, either at once when gated or right after conversion to a
     * bitmap. Closing it lets CameraX deliver the next frame. isProcessingFrame keeps the
     * background matching to one coroutine at a time.
     */
    private fun processImageProxy(imageProxy: ImageProxy) {
        if (!isAnalysisEnabled.get() || isProcessingFrame || isVerified) {
            imageProxy.close()
            return
        }

        isProcessingFrame = true

        // The rotation is read before close because the proxy's metadata is not valid afterwards.
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        var bitmap = imageProxy.toBitmap()
        imageProxy.close()

        // For example, a 640x480 frame with rotation 270 becomes a 480x640 upright bitmap before
        // detection.
        if (rotationDegrees != 0) {
            bitmap = rotate(bitmap, rotationDegrees.toFloat())
        }

        lifecycleScope.launch(Dispatchers.Default) {
            try {
                val faces = MicroAttendanceApp.faceManager.detectFaces(bitmap)
                if (faces.isNotEmpty() && isAnalysisEnabled.get()) {
                    // Only the first face the detector returns is matched; any other faces in the
                    // frame are ignored.
                    val firstFace = faces[0]
                    val cropped = MicroAttendanceApp.faceManager.cropAndResizeFace(bitmap, firstFace.boundingBox)
                    val currentEmbedding = MicroAttendanceApp.faceManager.extractEmbedding(cropped)

                    var bestMatch: Employee? = null
                    // Starting at 0 means a non-positive similarity never selects anyone. The
                    // strict > keeps the earliest employee on ties: scores 0.4, 0.7 and 0.7 select
                    // the second employee.
                    var maxSimilarity = 0f
                    for (pair in enrolledFaces) {
                        val sim = MicroAttendanceApp.faceManager.calculateSimilarity(pair.second, currentEmbedding)
                        if (sim > maxSimilarity) {
                            maxSimilarity = sim
                            bestMatch = pair.first
                        }
                    }

                    val matched = bestMatch
                    val conf = maxSimilarity
                    // Compose state and Toast are touched on Main. The threshold is the same
                    // constant AttendanceActivity uses.
                    withContext(Dispatchers.Main) {
                        if (matched != null && conf >= AttendanceActivity.SIMILARITY_THRESHOLD) {
                            faceBitmap = cropped
                            isAnalysisEnabled.set(false)
                            verifiedEmployeeId = matched.id
                            verifiedEmployeeName = matched.name
                            isVerified = true
                            isVerifying = false
                            statusMessage = ""
                            // After a match the camera stays unbound until startCamera is called
                            // again.
                            stopCamera()
                            // Load leave history
                            refreshLeaveHistory(matched.id)
                            Toast.makeText(this@ApplyLeaveActivity, "Verified: ${matched.name}", Toast.LENGTH_SHORT).show()
                        } else {
                            // The gate stays open, so the next frame is tried. A frame with no
                            // detected face leaves the status unchanged.
                            statusMessage = "Face not recognized. Keep looking..."
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("ApplyLeaveActivity", "Error matching face", e)
            } finally {
                // This is cleared even when detection or matching throws; otherwise every later
                // frame would be closed unanalysed.
                isProcessingFrame = false
            }
        }
    }

    /**
     * Returns a new bitmap rotated about the origin and resized to fit. Filtering is on to smooth
     * the resampled pixels.
     */
    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Called both after a match and from onDestroy. Exceptions from unbinding are ignored, and a
     * null provider skips the call.
     */
    private fun stopCamera() {
        try { cameraProvider?.unbindAll() } catch (_: Exception) { }
    }

    /**
     * Each date is sent as its own single-day request, in ascending string order. If one request
     * throws, the remaining dates are not sent, the ones already sent stay, and history is not
     * refetched. An empty list sends nothing but still refetches and reports 0 day(s).
     */
    private fun submitLeave(
        employeeId: String,
        employeeName: String,
        selectedDates: List<String>,
        leaveType: String,
        remark: String
    ) {
        isLeaveSubmitting = true
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Submit each selected date as a single-day leave
                for (date in selectedDates.sorted()) {
                    backendService.applyLeave(
                        employeeId,
                        employeeName,
                        date,
                        date,
                        leaveType,
                        remark
                    )
                }
                // Refresh history
                val freshHistory = backendService.fetchLeaves(dbHelper, employeeId)
                // Compose state must be written on the UI thread, while this coroutine runs on IO.
                runOnUiThread {
                    leaveHistory = freshHistory
                    isLeaveSubmitting = false
                    Toast.makeText(
                        this@ApplyLeaveActivity,
                        "Leave applied for ${selectedDates.size} day(s)",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                Log.e("ApplyLeaveActivity", "Error submitting leave", e)
                runOnUiThread {
                    isLeaveSubmitting = false
                    Toast.makeText(this@ApplyLeaveActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * If the backend fetch fails, history falls back to the locally stored leaves for the same
     * employee, read inside the UI-thread block.
     */
    private fun refreshLeaveHistory(employeeId: String) {
        isLeaveHistoryLoading = true
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val leaves = backendService.fetchLeaves(dbHelper, employeeId)
                runOnUiThread {
                    leaveHistory = leaves
                    isLeaveHistoryLoading = false
                }
            } catch (e: Exception) {
                Log.e("ApplyLeaveActivity", "Error loading leave history", e)
                runOnUiThread {
                    leaveHistory = dbHelper.getLeaves(employeeId)
                    isLeaveHistoryLoading = false
                }
            }
        }
    }

    /**
     * Unbinds any bound use cases; if the camera was never bound, the provider is still null and
     * nothing happens.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopCamera()
    }
}

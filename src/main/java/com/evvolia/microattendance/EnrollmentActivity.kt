package com.evvolia.microattendance

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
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
import androidx.lifecycle.lifecycleScope
import com.evvolia.microattendance.ui.EnrollmentScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Captures one face from the camera as a 768-byte template and saves it for a new employee, or,
 * with the extras employee_id, employee_name and face_register_only=true, for an existing one.
 */
class EnrollmentActivity : ComponentActivity() {

    companion object {
        private const val TAG = "EnrollmentActivity"
        private const val CLOSE_DELAY_MS = 1500L
    }

    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var databaseHelper: DatabaseHelper
    private lateinit var backendService: BackendService

    private var faceRegisterOnly = false
    private var employeeId = ""
    private var employeeName by mutableStateOf("")
    private var faceBitmap by mutableStateOf<Bitmap?>(null)
    private var template: ByteArray? = null
    private var isScanning by mutableStateOf(false)
    private var isSaving by mutableStateOf(false)
    private var statusMessage by mutableStateOf("")

    /** Set while frames should be examined; cleared once a face is captured. */
    private val isAnalysisEnabled = AtomicBoolean(false)
    private var isProcessingFrame = false

    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                MicroAttendanceApp.isInitialized = true
                startScanning()
            } else {
                statusMessage = "Camera permission required"
                Toast.makeText(this, "Camera permission is required to use this feature.", Toast.LENGTH_LONG).show()
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraExecutor = Executors.newSingleThreadExecutor()
        databaseHelper = DatabaseHelper(this)
        backendService = BackendService(this)

        faceRegisterOnly = intent.getBooleanExtra("face_register_only", false)
        if (faceRegisterOnly) {
            employeeId = intent.getStringExtra("employee_id").orEmpty()
            employeeName = intent.getStringExtra("employee_name").orEmpty()
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            MicroAttendanceApp.isInitialized = true
            startScanning()
        } else {
            MicroAttendanceApp.isInitialized = false
            statusMessage = "Requesting camera permission..."
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        setContent {
            MaterialTheme {
                EnrollmentScreen(
                    employeeName = employeeName,
                    employeeId = employeeId,
                    isFaceRegisterOnly = faceRegisterOnly,
                    faceBitmap = faceBitmap,
                    isScanning = isScanning,
                    isSaving = isSaving,
                    statusMessage = statusMessage,
                    onNameChange = { employeeName = it },
                    onRemovePhoto = { startScanning() },
                    onSave = { save() },
                    onBack = { finish() },
                    onInitCamera = { previewView -> startCamera(previewView) }
                )
            }
        }
    }

    private fun startScanning() {
        faceBitmap = null
        template = null
        isScanning = true
        isAnalysisEnabled.set(true)
        statusMessage = "Look at the camera to capture a face"
    }

    private fun startCamera(previewView: PreviewView) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val imageAnalyzer = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                imageAnalyzer.setAnalyzer(cameraExecutor) { imageProxy -> processImageProxy(imageProxy) }
                // Front camera first, the back one only if binding the front one throws.
                try {
                    cameraProvider?.unbindAll()
                    cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageAnalyzer)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to bind front camera, trying back camera", e)
                    cameraProvider?.unbindAll()
                    cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalyzer)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start camera", e)
                Toast.makeText(this, "Failed to open camera: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** Runs on the camera executor; one frame at a time goes through detect, crop and embedding. */
    private fun processImageProxy(imageProxy: ImageProxy) {
        if (!isAnalysisEnabled.get() || isProcessingFrame) {
            imageProxy.close()
            return
        }
        isProcessingFrame = true
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        val bitmap = imageProxy.toBitmap()
        imageProxy.close()
        val upright = if (rotationDegrees != 0) rotate(bitmap, rotationDegrees.toFloat()) else bitmap

        lifecycleScope.launch(Dispatchers.Default) {
            try {
                val faceManager = MicroAttendanceApp.faceManager
                val faces = faceManager.detectFaces(upright)
                if (faces.isNotEmpty() && isAnalysisEnabled.get()) {
                    val cropped = faceManager.cropAndResizeFace(upright, faces[0].boundingBox)
                    val bytes = faceManager.floatArrayToByteArray(faceManager.extractEmbedding(cropped))
                    withContext(Dispatchers.Main) {
                        // Only the first captured face is kept until "Remove Photo".
                        if (isAnalysisEnabled.getAndSet(false)) {
                            template = bytes
                            faceBitmap = cropped
                            isScanning = false
                            statusMessage = if (faceRegisterOnly) "Face captured. Tap Save" else "Face captured. Enter a name and tap Save"
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error processing enrollment frame", e)
            } finally {
                isProcessingFrame = false
            }
        }
    }

    private fun save() {
        val faceTemplate = template ?: return
        val name = employeeName.trim()
        if (!faceRegisterOnly) {
            if (name.isEmpty()) {
                statusMessage = "Please enter the employee's name"
                return
            }
            if (databaseHelper.isEmployeeNameTaken(name)) {
                statusMessage = "An employee named $name already exists"
                return
            }
        }
        isSaving = true
        statusMessage = "Saving..."
        lifecycleScope.launch {
            try {
                val employee = if (faceRegisterOnly) {
                    backendService.updateEmployee(employeeId, employeeId, name, faceTemplate, databaseHelper)
                } else {
                    backendService.createEmployee(name, faceTemplate, databaseHelper)
                }
                statusMessage = if (faceRegisterOnly) {
                    "Face registered for ${employee.name} (${employee.id})"
                } else {
                    "Employee saved with ID ${employee.id}"
                }
                Toast.makeText(this@EnrollmentActivity, statusMessage, Toast.LENGTH_LONG).show()
                Handler(mainLooper).postDelayed({ finish() }, CLOSE_DELAY_MS)
            } catch (e: Exception) {
                Log.e(TAG, "Saving employee failed", e)
                isSaving = false
                statusMessage = e.message ?: "Failed to save employee"
            }
        }
    }

    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraProvider?.unbindAll()
        cameraExecutor.shutdown()
    }
}

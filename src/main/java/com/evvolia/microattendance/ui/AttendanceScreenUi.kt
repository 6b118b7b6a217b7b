/*
 * Draws the attendance-marking screen from plain values and callbacks: a camera preview filling
 * the spare height, a status card and two dialogs. The caller owns every flag; this code only
 * reads them and reports taps back. startCamera receives the PreviewView when that view is
 * created. Both dialogs sit outside the Scaffold and depend only on their own flag, so if both
 * flags are true they show together.
 */
package com.evvolia.microattendance.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * TopAppBar is an experimental Material 3 API, which is why the opt-in annotation is needed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttendanceScreen(
    statusMessage: String,
    employeeInfo: String,
    isScanning: Boolean,
    isSubmitting: Boolean,
    showSuccessModal: Boolean,
    successEmployeeName: String,
    successEmployeeId: String,
    successTime: String,
    attendanceType: String,
    showEarlyCheckoutWarning: Boolean,
    pendingEmployeeName: String,
    onCloseModal: () -> Unit,
    onEarlyCheckoutConfirm: () -> Unit,
    onEarlyCheckoutCancel: () -> Unit,
    onBackClick: () -> Unit,
    startCamera: (PreviewView) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mark Attendance", fontWeight = FontWeight.Bold, color = Color(0xFF0F172A)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color(0xFF0F172A))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // weight(1f) lets the preview box take whatever height the status card does not use.
            Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(16.dp))) {
                // The factory runs once, so the camera is started once for this view.
                AndroidView(factory = { context -> PreviewView(context).also(startCamera) }, modifier = Modifier.fillMaxSize())
                // The badge is layered over the preview only while isScanning is true. The preview
                // stays composed either way, so toggling the flag does not recreate the view or
                // call startCamera again.
                if (isScanning) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF4F46E5),
                        modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
                    ) {
                        Text("Scanning...", color = Color.White, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                    }
                }
            }
            Card(
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(statusMessage, color = Color(0xFF0F172A), style = MaterialTheme.typography.bodyLarge)
                    // Blank or whitespace-only employee info hides this second line entirely.
                    if (employeeInfo.isNotBlank()) {
                        Text(employeeInfo, color = Color(0xFF66739A), fontWeight = FontWeight.SemiBold)
                    }
                    // The spinner row does not depend on isScanning, so the scanning badge and
                    // this row can show at the same time.
                    if (isSubmitting) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color(0xFF1A73E8))
                            Spacer(Modifier.width(8.dp))
                            Text("Submitting attendance...", color = Color(0xFF5F6368))
                        }
                    }
                }
            }
        }
    }

    if (showSuccessModal) {
        // An outside tap and OK both call onCloseModal, giving the caller one path to clear
        // showSuccessModal.
        AlertDialog(
            onDismissRequest = onCloseModal,
            title = { Text("Attendance Marked", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(successEmployeeName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text("ID: $successEmployeeId")
                    Text("Time: $successTime")
                    // Only the exact value "LEFT" gets indigo; any other type, such as "left" or
                    // an empty string, is shown in green.
                    Text(
                        "Status: $attendanceType",
                        fontWeight = FontWeight.Bold,
                        color = if (attendanceType == "LEFT") Color(0xFF4F46E5) else Color(0xFF10B981),
                    )
                }
            },
            confirmButton = { TextButton(onClick = onCloseModal) { Text("OK") } },
        )
    }

    // Dismissing outside and Cancel both call onEarlyCheckoutCancel, and only Check Out confirms.
    // The 6:00 PM in the text is fixed wording that is not compared with any time here.
    if (showEarlyCheckoutWarning) {
        AlertDialog(
            onDismissRequest = onEarlyCheckoutCancel,
            title = { Text("Early Check Out", fontWeight = FontWeight.Bold) },
            text = { Text("It is before 6:00 PM. Check out $pendingEmployeeName now?") },
            confirmButton = { TextButton(onClick = onEarlyCheckoutConfirm) { Text("Check Out") } },
            dismissButton = { TextButton(onClick = onEarlyCheckoutCancel) { Text("Cancel") } },
        )
    }
}

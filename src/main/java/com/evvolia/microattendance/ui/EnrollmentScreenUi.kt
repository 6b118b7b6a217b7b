/*
 * Renders the enrollment form from caller-held state: a header, a 280dp face area, an optional
 * remove-photo button, the name input or a fixed name line, a status row and Save.
 * isFaceRegisterOnly switches between enrolling a new employee, where the name is typed, and
 * registering a face for an existing one, where name and id are only shown. Every change goes back
 * through callbacks. Reusable pieces come from EnrollmentScreenParts and EnrollmentStatusRow.
 */
package com.evvolia.microattendance.ui

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The camera preview is composed only while scanning, so onInitCamera runs each time scanning
 * starts; a captured face replaces it until "Remove Photo".
 */
@Composable
fun EnrollmentScreen(
    employeeName: String,
    employeeId: String,
    isFaceRegisterOnly: Boolean,
    faceBitmap: Bitmap?,
    isScanning: Boolean,
    isSaving: Boolean,
    statusMessage: String,
    onNameChange: (String) -> Unit,
    onRemovePhoto: () -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onInitCamera: (PreviewView) -> Unit
) {
    // verticalScroll comes before padding, so the 16dp inset is inside the scrolled area and
    // scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color(0xFF0F172A))
            }
            // The title is the only header change between the two modes; the back button always
            // calls onBack.
            Text(
                if (isFaceRegisterOnly) "Register Face" else "Enroll Employee",
                fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color(0xFF0F172A)
            )
        }
        // The height is fixed at 280dp so the preview, captured photo and placeholder all take the
        // same space and the layout below does not jump.
        Card(
            colors = CardDefaults.cardColors(containerColor = Color(0xFFE8EAF6)),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().height(280.dp)
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Branch order sets priority: a captured bitmap wins over the live preview. With
                // faceBitmap set and isScanning true, the image shows and the preview leaves
                // composition. The placeholder shows only when there is no bitmap and no scan.
                when {
                    faceBitmap != null -> Image(
                        faceBitmap.asImageBitmap(), contentDescription = "Captured face",
                        contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()
                    )
                    isScanning -> AndroidView(
                        factory = { ctx -> PreviewView(ctx).also(onInitCamera) },
                        modifier = Modifier.fillMaxSize()
                    )
                    else -> EnrollmentScreenParts.facePlaceholderIcon()
                }
            }
        }
        // Remove Photo appears only once a bitmap exists and is disabled while saving, so the
        // photo cannot be cleared during a save.
        if (faceBitmap != null) {
            OutlinedButton(onClick = onRemovePhoto, enabled = !isSaving, modifier = Modifier.fillMaxWidth()) {
                EnrollmentScreenParts.removePhotoLabel()
            }
        }
        // In face-register mode the name and id are plain text, so onNameChange is never called
        // from this screen.
        if (isFaceRegisterOnly) {
            Text("$employeeName ($employeeId)", fontWeight = FontWeight.SemiBold, color = Color(0xFF0F172A))
        } else {
            // Disabled during a save so the name cannot change under it; each keystroke goes to
            // onNameChange and returns as employeeName.
            OutlinedTextField(
                value = employeeName, onValueChange = onNameChange, enabled = !isSaving,
                label = { Text("Employee Name") }, singleLine = true,
                leadingIcon = EnrollmentScreenParts.nameFieldIcon,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // A name is required only when enrolling. With isFaceRegisterOnly true, a blank name still
        // gives canSave true as long as a photo exists and nothing is saving. isEnrolling is true
        // while scanning or saving.
        EnrollmentStatusRow(
            canSave = faceBitmap != null && !isSaving && (isFaceRegisterOnly || employeeName.isNotBlank()),
            isEnrolling = isScanning || isSaving,
            isScanning = isScanning,
            statusMessage = statusMessage
        )
        // content takes the RowScope lambda from EnrollmentScreenParts, so the check icon and
        // label sit side by side in the button's row.
        Button(
            onClick = onSave,
            enabled = faceBitmap != null && !isSaving,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A73E8)),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth(),
            content = EnrollmentScreenParts.saveButtonContent
        )
    }
}

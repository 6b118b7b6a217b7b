package com.evvolia.microattendance

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.text.SimpleDateFormat
import java.util.Locale

private val accentPink = Color(0xFFE91E63)
private val accentNavy = Color(0xFF0F1F52)

/** Face check first; once verified, the leave form (dates, type, reason) and the leave history. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApplyLeaveScreen(
    isVerified: Boolean,
    isVerifying: Boolean,
    faceBitmap: Bitmap?,
    verifiedEmployeeName: String,
    statusMessage: String,
    leaveHistory: List<LeaveRecord>,
    isLeaveHistoryLoading: Boolean,
    isLeaveSubmitting: Boolean,
    onBackPress: () -> Unit,
    onScanFace: () -> Unit,
    onInitCamera: (PreviewView) -> Unit,
    onSubmitLeave: (List<String>, String, String) -> Unit,
) {
    Scaffold(
        containerColor = Color(0xFFF5F6FA),
        topBar = {
            TopAppBar(
                title = { Text("Apply Leave", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackPress) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = accentNavy)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (!isVerified) {
                AndroidView(
                    factory = { context -> PreviewView(context).also(onInitCamera) },
                    modifier = Modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(24.dp)),
                )
                Button(
                    onClick = onScanFace,
                    enabled = !isVerifying,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentNavy),
                ) { Text("Scan Face", fontWeight = FontWeight.SemiBold) }
                if (statusMessage.isNotEmpty()) Text(statusMessage, color = Color(0xFF66739A))
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    faceBitmap?.let {
                        Image(it.asImageBitmap(), contentDescription = "Verified face", modifier = Modifier.size(56.dp).clip(CircleShape))
                    }
                    Column {
                        Text(verifiedEmployeeName, fontWeight = FontWeight.Bold, color = accentNavy)
                        Text("Verified", color = accentPink, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (statusMessage.isNotEmpty()) Text(statusMessage, color = Color(0xFF66739A))
                LeaveForm(isLeaveSubmitting, onSubmitLeave)
                Text("Leave History", fontWeight = FontWeight.Bold, color = accentNavy)
                when {
                    isLeaveHistoryLoading -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text("Loading leave history...")
                    }
                    leaveHistory.isEmpty() -> Text("No leave applications yet", color = Color(0xFF64748B))
                    else -> leaveHistory.forEach { LeaveHistoryCard(it) }
                }
            }
        }
    }
}

/** Dates as comma-separated "yyyy-MM-dd" text; Submit is off until every entry parses. */
@Composable
private fun LeaveForm(isLeaveSubmitting: Boolean, onSubmitLeave: (List<String>, String, String) -> Unit) {
    var datesText by remember { mutableStateOf("") }
    var leaveType by remember { mutableStateOf("paid") }
    var reason by remember { mutableStateOf("") }
    val entries = datesText.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    val format = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false } }
    val invalid = entries.filter { runCatching { format.format(format.parse(it)!!) == it }.getOrDefault(false).not() }
    val dates = entries.distinct()
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = datesText,
                onValueChange = { datesText = it },
                label = { Text("Dates (yyyy-MM-dd, comma-separated)") },
                singleLine = true,
                isError = invalid.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            )
            if (invalid.isNotEmpty()) {
                Text("Invalid date: ${invalid.joinToString(", ")}", color = MaterialTheme.colorScheme.error)
            } else if (dates.isNotEmpty()) {
                Text("${dates.size} day(s) selected", color = Color(0xFF66739A))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = leaveType == "paid", onClick = { leaveType = "paid" }, label = { Text("Paid") })
                FilterChip(selected = leaveType == "unpaid", onClick = { leaveType = "unpaid" }, label = { Text("Unpaid") })
            }
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = { Text("Reason") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { onSubmitLeave(dates, leaveType, reason) },
                enabled = !isLeaveSubmitting && dates.isNotEmpty() && invalid.isEmpty(),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentPink),
            ) { Text("Submit Leave", fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
private fun LeaveHistoryCard(record: LeaveRecord) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                if (record.fromDate == record.toDate) record.fromDate else "${record.fromDate} to ${record.toDate}",
                fontWeight = FontWeight.SemiBold,
                color = accentNavy,
            )
            Text("Type: ${record.leaveType}", style = MaterialTheme.typography.bodySmall)
            if (record.remark.isNotEmpty()) Text("Remark: ${record.remark}", style = MaterialTheme.typography.bodySmall)
            Text("Status: ${record.status}", style = MaterialTheme.typography.bodySmall, color = accentPink)
        }
    }
}

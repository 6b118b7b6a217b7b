/*
 * Draws the home screen: a top bar with an admin settings button, and a lazy column whose items
 * LazyColumnContent builds from the status message, the initialization flags, the server-check
 * flag and today's attendance. The other composables here are stateless cards that only reflect
 * their arguments. The check-in callback reaches the hero card's button unchanged. That button is
 * disabled while the server check runs, so taps cannot start a check-in during it.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    isInitialized: Boolean,
    isInitializing: Boolean,
    statusMessage: String,
    isCheckingConnection: Boolean,
    todayAttendanceList: List<TodayAttendanceData>,
    onCheckInOut: () -> Unit,
    onAdminSettings: () -> Unit,
) {
    // isCheckingConnection is passed on under the name isAttendanceServerChecking. The 16dp
    // spacing goes between items, and the horizontal contentPadding applies inside the scrolling
    // area, so the items are inset rather than the viewport.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("MicroAttendance", fontWeight = FontWeight.Bold, color = Color(0xFF0F172A)) },
                actions = {
                    IconButton(onClick = onAdminSettings) {
                        // The content description is the only label for this icon-only button, for
                        // accessibility services and semantics lookups.
                        Icon(Icons.Default.Settings, contentDescription = "Admin Settings", tint = Color(0xFF0F172A))
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = LazyColumnContent(
                statusMessage = statusMessage,
                isInitialized = isInitialized,
                isInitializing = isInitializing,
                isAttendanceServerChecking = isCheckingConnection,
                onCheckInOut = onCheckInOut,
                todayAttendanceList = todayAttendanceList,
            ),
        )
    }
}

/**
 * Hero card with the badge drawing, a subtitle and the check-in button. isAttendanceServerChecking
 * overrides both of the lower parts: while it is true the subtitle is hidden and the button is
 * disabled, showing a spinner and Checking server.... Only when it is false does isDeviceReady
 * choose between the ready subtitle and the permission-needed subtitle.
 */
@Composable
fun AttendanceHeroCard(isDeviceReady: Boolean, isAttendanceServerChecking: Boolean, onCheckInOut: () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A73E8)),
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // PersonBadgeCanvasDraw is a single object reused as the draw lambda; it scales to
            // this 96dp square, so its figure radius is 48dp.
            Canvas(modifier = Modifier.size(96.dp), onDraw = PersonBadgeCanvasDraw)
            Spacer(Modifier.size(12.dp))
            Text("Face Attendance", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            if (!isAttendanceServerChecking) {
                Text(
                    if (isDeviceReady) "Ready to scan" else "Camera permission needed",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.size(16.dp))
            Button(
                onClick = onCheckInOut,
                enabled = !isAttendanceServerChecking,
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF1A73E8)),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Spinner and label sit side by side because Button content is laid out in a row
                // scope.
                if (isAttendanceServerChecking) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Checking server...", fontWeight = FontWeight.SemiBold)
                } else {
                    Text("Check In / Check Out", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Lists today's attendance inside one card, composing every row at once with forEachIndexed rather
 * than lazily. An empty list shows the shared message from MainScreenParts instead.
 */
@Composable
fun TodayAttendanceListSection(todayAttendanceList: List<TodayAttendanceData>) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(vertical = 12.dp)) {
            Text(
                "Today's Attendance",
                fontWeight = FontWeight.Bold,
                color = Color(0xFF0F172A),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            if (todayAttendanceList.isEmpty()) {
                // noAttendanceMessage is an extension on ColumnScope, so it is invoked with this
                // Column's scope as the receiver.
                MainScreenParts.noAttendanceMessage(this)
            }
            // A divider goes before every row except the first, so n rows get n - 1 dividers;
            // three entries give two lines.
            todayAttendanceList.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider()
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.employeeName, fontWeight = FontWeight.SemiBold, color = Color(0xFF0F172A))
                        Text(item.employeeId, color = Color(0xFF66739A), style = MaterialTheme.typography.bodySmall)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // A time shows only when the flag is set and the time is non-null. An
                        // entry with hasCheckedIn true but a null checkInTime reads In: -- yet
                        // still gets the checked-in color, because the color depends on the flag
                        // alone.
                        Text(
                            "In: " + (item.checkInTime?.takeIf { item.hasCheckedIn } ?: "--"),
                            color = if (item.hasCheckedIn) Color(0xFF10B981) else Color(0xFF94A3B8),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Check-out follows the same rule, with its own flag and color.
                        Text(
                            "Out: " + (item.checkOutTime?.takeIf { item.hasCheckedOut } ?: "--"),
                            color = if (item.hasCheckedOut) Color(0xFF4F46E5) else Color(0xFF94A3B8),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A plain message card; the text is shown as given, with no truncation or line limit.
 */
@Composable
fun InlineStatusCard(statusMessage: String) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFFE8EAF6)),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(statusMessage, color = Color(0xFF0F172A), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp))
    }
}

/*
 * Draws one full-width status row inside a column: a small round indicator followed by the status
 * message. Both are colored from the same three flags, checked in a fixed order. The text turns
 * semi-bold when canSave or isEnrolling is true.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Declared on ColumnScope, so it can only be called from inside a Column; statusMessage is shown
 * unchanged.
 */
@Composable
fun ColumnScope.EnrollmentStatusRow(
    canSave: Boolean,
    isEnrolling: Boolean,
    isScanning: Boolean,
    statusMessage: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Status indicator dot, colored by enrollment state
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // canSave is tested first, so it takes precedence even while enrolling or
                        // scanning.
                        canSave -> Color(0xFF10B981)
                        isEnrolling && isScanning -> Color(0xFF4F46E5)
                        // By this branch isScanning is already known false when enrolling, so the
                        // extra test only restates the order.
                        isEnrolling && !isScanning -> Color(0xFFF59E0B)
                        else -> Color(0xFF94A3B8)
                    }
                )
        )
        // Fixed gap keeps the text clear of the 12dp dot.
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = statusMessage,
            style = MaterialTheme.typography.bodyMedium,
            color = when {
                canSave -> Color(0xFF10B981)
                isEnrolling && isScanning -> Color(0xFF4F46E5)
                // Here and in the else case the text uses a different color from the dot for the
                // same state.
                isEnrolling && !isScanning -> Color(0xFFA16207)
                else -> Color(0xFF64748B)
            },
            fontWeight = if (canSave || isEnrolling) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

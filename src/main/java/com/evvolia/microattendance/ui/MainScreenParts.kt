/*
 * Holds two fixed pieces of main-screen UI as composable lambda values, so callers pass them as
 * slot content instead of calling functions.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Composable lambdas shared by the main screen. */
object MainScreenParts {

    /**
     * The LazyItemScope receiver matches the content type of a lazy list's item slot, so this can
     * be passed directly as a list item; it adds 16 dp of trailing space.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * Needs a ColumnScope, so it only runs inside a Column; fillMaxWidth lets TextAlign.Center
     * center the text across the whole row.
     */
    internal val noAttendanceMessage: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "No attendance marked yet today.", fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            color = Color(0xFF66739A),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 16.dp),
        )
    }
}

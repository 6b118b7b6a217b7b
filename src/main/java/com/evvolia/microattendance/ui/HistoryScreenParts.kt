/*
 * Keeps fixed composable lambdas for the history screen in one object, so call sites pass the same
 * instance into dialog titles, buttons and icon slots. None of them reads state or takes
 * arguments; each draws constant text or a tinted Material icon.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** Composable lambdas shared by the history screen. */
object HistoryScreenParts {

    /**
     * The RowScope receiver fits this label into a row-based slot such as a button's content.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * Needs no scope receiver, so it fits a plain title slot such as an AlertDialog title.
     */
    internal val selectEmployeeTitle: @Composable () -> Unit = {
        Text("Select Employee", fontWeight = FontWeight.Bold)
    }

    /**
     * These icon-only actions carry a contentDescription so screen readers can announce them. All
     * three share one dark tint.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color(0xFF0F172A))
    }

    /**
     * Uses the share icon, but screen readers announce it as "Export".
     */
    internal val exportIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Export", tint = Color(0xFF0F172A))
    }

    /**
     * Uses the delete icon, but screen readers announce it as "Reset".
     */
    internal val resetIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Reset", tint = Color(0xFF0F172A))
    }
}

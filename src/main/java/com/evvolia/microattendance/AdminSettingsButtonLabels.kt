package com.evvolia.microattendance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable button labels shared by the admin settings screen. */
object AdminSettingsButtonLabels {

    /** ExportDataButton's label. */
    internal val exportDataLabel: @Composable RowScope.() -> Unit = {
        Text("Export Data")
    }

    /** ConfirmExportButton's label. */
    internal val exportLabel: @Composable RowScope.() -> Unit = {
        Text("Export")
    }

    /** ResetDataButton's label. */
    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }

    /** CancelResetButton's label. */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}

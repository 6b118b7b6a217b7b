package com.evvolia.microattendance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable button labels shared by the admin settings screen. */
object `ComposableSingletons$AdminSettingsActivityKt` {

    /** ExportDataButton's label. */
    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text("Export Data")
    }

    /** ConfirmExportButton's label. */
    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text("Export")
    }

    /** ResetDataButton's label. */
    internal val `lambda-10`: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }

    /** CancelResetButton's label. */
    internal val `lambda-11`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}

/*
 * Composable label for a button row whose text depends on the flag given at construction. While
 * fingerprint verification is running it shows a waiting prompt; otherwise it shows the unlock
 * prompt, in semibold.
 */
package com.evvolia.microattendance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class FingerprintButtonLabel(
    private val isVerifyingFingerprint: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (isVerifyingFingerprint) {
                "Waiting for Finger..."
            } else {
                "Unlock with Fingerprint"
            },
            fontWeight = FontWeight.SemiBold
        )
    }
}

/*
 * Wraps the inline status card as lazy-list item content for one message.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun StatusItem(
    statusMessage: String,
): @Composable LazyItemScope.() -> Unit = {
    InlineStatusCard(statusMessage = statusMessage)
}

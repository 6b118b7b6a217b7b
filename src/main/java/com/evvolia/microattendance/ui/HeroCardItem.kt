/*
 * Wraps the hero card as lazy-list item content, passing it a derived readiness flag.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Ready only when initialized, not still initializing and not checking the server, so any pending
 * check yields false.
 */
internal fun HeroCardItem(
    isInitialized: Boolean,
    isInitializing: Boolean,
    isAttendanceServerChecking: Boolean,
    onCheckInOut: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    AttendanceHeroCard(
        isDeviceReady = isInitialized && !isInitializing && !isAttendanceServerChecking,
        isAttendanceServerChecking = isAttendanceServerChecking,
        onCheckInOut = onCheckInOut,
    )
}

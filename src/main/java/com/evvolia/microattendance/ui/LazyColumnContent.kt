/*
 * Describes the column as a function object that, invoked on a LazyListScope, adds a hero card,
 * today's list, an optional status card and a bottom spacer. The constructor captures one snapshot
 * of state, and each invocation adds items from that snapshot.
 */
package com.evvolia.microattendance.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Trailing item below the last card
private val BottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}

internal class LazyColumnContent(
    private val statusMessage: String,
    private val isInitialized: Boolean,
    private val isInitializing: Boolean,
    private val isAttendanceServerChecking: Boolean,
    private val onCheckInOut: () -> Unit,
    private val todayAttendanceList: List<TodayAttendanceData>,
) : (LazyListScope) -> Unit {
    /**
     * Items are added in call order, which sets their on-screen order.
     */
    override fun invoke(scope: LazyListScope) {
        scope.item(
            content = HeroCardItem(
                isInitialized = isInitialized,
                isInitializing = isInitializing,
                isAttendanceServerChecking = isAttendanceServerChecking,
                onCheckInOut = onCheckInOut,
            ),
        )
        scope.item(
            content = TodayListItem(
                todayAttendanceList = todayAttendanceList,
            ),
        )
        // A blank message, such as empty or only spaces, adds no status item, leaving three items.
        if (statusMessage.isNotBlank()) {
            scope.item(
                content = StatusItem(
                    statusMessage = statusMessage,
                ),
            )
        }
        // Added last so the spacer sits below whichever card comes before it.
        scope.item(
            content = BottomSpacerItem,
        )
    }
}

/*
 * Paints a fixed head-and-shoulders figure with a ringed badge onto whatever DrawScope it is
 * invoked with. Every position and size is a fraction of half the canvas's shorter side, so one
 * object serves as the onDraw lambda at any size.
 */
package com.evvolia.microattendance.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws a person silhouette (head and shoulders) with a small badge at the lower right
internal object PersonBadgeCanvasDraw : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val center = drawScope.center
        // Half the shorter side keeps the figure inside non-square canvases; for example, 200x100
        // gives a radius of 50.
        val radius = drawScope.size.minDimension / 2f
        // Head: a circle 0.30r in radius whose centre sits 0.28r above the canvas centre.
        drawScope.drawCircle(
            color = Color.White,
            radius = radius * 0.30f,
            center = center.copy(y = center.y - radius * 0.28f),
        )
        // Upper half of an ellipse 0.90r wide and 0.65r tall forms the shoulders, with its flat
        // edge 0.12r below the center.
        drawScope.drawArc(
            color = Color.White,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = center.copy(x = center.x - radius * 0.45f, y = center.y + radius * 0.12f - radius * 0.65f / 2f),
            size = Size(radius * 0.90f, radius * 0.65f),
        )
        // With r = 48px the badge radius is 11.52px, centred 21.6px right of and 19.2px below the
        // canvas centre.
        val badgeRadius = radius * 0.24f
        val badgeCenter = center.copy(x = center.x + radius * 0.45f, y = center.y + radius * 0.40f)
        // Drawn first and 2dp larger than the badge, so it shows as a ring around it.
        drawScope.drawCircle(
            color = Color(0xFF4F46E5),
            radius = badgeRadius + with(drawScope) { 2.dp.toPx() },
            center = badgeCenter,
        )
        // The filled badge is painted over the middle of the ring, leaving only the outer 2dp band
        // of the ring visible.
        drawScope.drawCircle(
            color = Color(0xFF10B981),
            radius = badgeRadius,
            center = badgeCenter,
        )
    }
}

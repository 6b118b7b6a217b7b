// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector (ML Kit is not served here).
// Computes from the pixels: the background is the top-left corner's colour, and the one face is
// the bounding box of the pixels that differ clearly from it; a frame without such pixels has
// no face. The result comes as an already completed play-services Task.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.abs

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> {
        val bitmap = image.bitmapInternal
        val width = bitmap.width
        val pixels = IntArray(width * bitmap.height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.height)
        val background = pixels[0]
        var left = width
        var top = bitmap.height
        var right = -1
        var bottom = -1
        for (i in pixels.indices) {
            if (distance(pixels[i], background) <= THRESHOLD) continue
            val x = i % width
            val y = i / width
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            bottom = y
        }
        // Never more than one face: separate shapes that stand out from the background merge into
        // one box, where ML Kit returns one Face per face found.
        val faces = if (right < 0) emptyList() else listOf(Face(Rect(left, top, right + 1, bottom + 1)))
        return Tasks.forResult(faces)
    }

    private fun distance(a: Int, b: Int) =
        abs((a shr 16 and 0xFF) - (b shr 16 and 0xFF)) +
            abs((a shr 8 and 0xFF) - (b shr 8 and 0xFF)) +
            abs((a and 0xFF) - (b and 0xFF))

    private companion object {
        const val THRESHOLD = 60
    }
}

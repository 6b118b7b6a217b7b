// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (its AAR carries only Android
// native libraries, and no face model can be had here). The model buffer is ignored; run() is a
// fixed computation on a 1x112x112x3 float input: the mean of each channel over an 8x8 grid of
// 14x14 cells (192 values), minus the mean of those values, written to a 1x192 float output.
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer) {
    /**
     * Only a ByteBuffer input and an Array<FloatArray> output are accepted, and other types fail
     * the casts, while TensorFlow Lite also takes other arrays and buffers.
     */
    fun run(input: Any, output: Any) {
        val pixels = (input as ByteBuffer).duplicate().order(input.order()).apply { rewind() }.asFloatBuffer()
        @Suppress("UNCHECKED_CAST")
        val values = (output as Array<FloatArray>)[0]
        values.fill(0f)
        for (y in 0 until SIDE) {
            for (x in 0 until SIDE) {
                val cell = ((y / CELL) * GRID + x / CELL) * 3
                for (c in 0 until 3) values[cell + c] += pixels.get((y * SIDE + x) * 3 + c) / (CELL * CELL)
            }
        }
        val mean = values.average().toFloat()
        for (i in values.indices) values[i] -= mean
    }

    private companion object {
        const val SIDE = 112
        const val GRID = 8
        const val CELL = SIDE / GRID
    }
}

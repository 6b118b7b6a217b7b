// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit is not served here).
// Holds the bitmap for the stand-in FaceDetector; the rotation is not used.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmapInternal: Bitmap) {
    companion object {
        /**
         * The rotation is dropped without the check ML Kit makes that it is 0, 90, 180 or 270.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}

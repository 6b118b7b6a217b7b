// Stand-in for CameraX's androidx.camera.core.ImageProxy and ImageInfo: one camera frame.
package androidx.camera.core

import android.graphics.Bitmap

/**
 * Has only these members, while CameraX's ImageProxy also gives size, format and planes.
 */
interface ImageProxy {
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    fun close()
}

interface ImageInfo {
    val rotationDegrees: Int
}

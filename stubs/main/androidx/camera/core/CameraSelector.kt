// Stand-in for CameraX's androidx.camera.core.CameraSelector (CameraX is not served here; the
// camera is a device). Only the members the app calls.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        /**
         * Both selectors are empty objects that cannot be told apart, unlike CameraX, where they
         * choose the front and the back lens.
         */
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

// Stand-in for CameraX's androidx.camera.core.Preview. There is no camera image to show, so the
// surface provider is only accepted.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /**
     * Does nothing, unlike CameraX, which streams camera frames to the given provider.
     */
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}

// Stand-in for CameraX's androidx.camera.core.ImageAnalysis. Once bound through
// ProcessCameraProvider.bindToLifecycle, its analyzer gets, on its executor, each frame handed to
// ProcessCameraProvider.deliverFrame.
package androidx.camera.core

import android.graphics.Bitmap
import java.util.concurrent.Executor

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile private var executor: Executor? = null
    @Volatile private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Queues one frame to the analyzer; false when no analyzer is set. */
    internal fun deliver(bitmap: Bitmap, rotationDegrees: Int): Boolean {
        val target = analyzer ?: return false
        executor?.execute { target.analyze(FrameProxy(bitmap, rotationDegrees)) } ?: return false
        return true
    }

    private class FrameProxy(private val bitmap: Bitmap, rotationDegrees: Int) : ImageProxy {
        override val imageInfo: ImageInfo = object : ImageInfo {
            override val rotationDegrees = rotationDegrees
        }
        override fun toBitmap() = bitmap
        override fun close() {}
    }

    class Builder {
        /**
         * The strategy is ignored: CameraX keeps only the newest frame while the analyzer is busy,
         * but here every delivered frame is queued to the executor.
         */
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (CameraX is not served
// here; the camera is a device). There is no built-in picture: a test or the launcher hands frames
// in through deliverFrame, and each bound ImageAnalysis gets them until unbindAll.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList

class ProcessCameraProvider private constructor() {

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        // Returns nothing and ignores the lifecycle owner and selector, unlike CameraX, which
        // returns a Camera and runs use cases only while the lifecycle is started; only
        // ImageAnalysis use cases are kept.
        bound.addAllAbsent(useCases.filterIsInstance<ImageAnalysis>())
    }

    fun unbindAll() {
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()
        private val bound = CopyOnWriteArrayList<ImageAnalysis>()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)

        /** Stand-in only: hands one camera frame to every bound ImageAnalysis; returns how many took it. */
        @JvmStatic
        @JvmOverloads
        fun deliverFrame(bitmap: Bitmap, rotationDegrees: Int = 0): Int = bound.count { it.deliver(bitmap, rotationDegrees) }
    }
}

// Stand-in for CameraX's androidx.camera.view.PreviewView: an empty view, since there is no camera
// picture to show.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

/**
 * A plain View here, while CameraX's PreviewView is a FrameLayout that shows the camera stream.
 */
class PreviewView(context: Context) : View(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}

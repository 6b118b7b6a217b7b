// Stand-in for CameraX's androidx.camera.core.UseCase, the base of Preview and ImageAnalysis.
package androidx.camera.core

/**
 * An empty class here, unlike CameraX's base class, which holds camera state.
 */
abstract class UseCase

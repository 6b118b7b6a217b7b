// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (ML Kit is not served here).
package com.google.mlkit.vision.face

import android.graphics.Rect

/**
 * Only a bounding box, while ML Kit's Face also gives head angles, landmarks and contours.
 */
class Face internal constructor(val boundingBox: Rect)

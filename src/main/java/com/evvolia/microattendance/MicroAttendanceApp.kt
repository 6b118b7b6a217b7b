/*
 * Application subclass that creates a single FaceManager when the process starts and exposes it
 * through the companion object for app-wide access.
 */
package com.evvolia.microattendance

import android.app.Application
import android.util.Log

class MicroAttendanceApp : Application() {
    
    companion object {
        private const val TAG = "MicroAttendanceApp"
        
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var faceManager: FaceManager
            private set
        
        var isInitialized: Boolean = false
    }
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Application starting...")
        
        // Create FaceManager instance
        faceManager = FaceManager(this)
        Log.d(TAG, "FaceManager instance created")
    }
}

/*
 * Helpers tied to views and MainActivity. One reports the adapter position of each row as it
 * attaches to the window. The other requests camera permission and gets the result back through
 * MainActivity.onPermissionsResult.
 */
package com.jalverel.helpontour.Misc

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalverel.helpontour.MainActivity
import java.lang.ref.WeakReference

class RecyclerViewCellVisibilityManager(private val recyclerView: WeakReference<RecyclerView?>) {
    /**
     * Each call adds another listener, and none is ever removed. If the RecyclerView is already
     * gone, nothing is registered.
     */
    fun setOnCellDisplayed(onCellDisplayed: (Int) -> Unit) {
        recyclerView.get()?.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val position = recyclerView.get()?.getChildAdapterPosition(view) ?: RecyclerView.NO_POSITION
                // A view no longer bound to an adapter item reports NO_POSITION and is skipped.
                if (position != RecyclerView.NO_POSITION) onCellDisplayed(position)
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }
}

class PermissionManager(private val activity: MainActivity) {
    fun isCameraPermissionsGranted() =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun requestCameraPermissions(onGranted: () -> Unit) {
        // Replaces any pending callback. A denial calls nothing.
        activity.onPermissionsResult = { isGranted -> if (isGranted) onGranted() }
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSIONS_REQUEST)
    }

    companion object {
        /**
         * Request code passed to requestPermissions; MainActivity's result handler accepts any
         * code.
         */
        const val CAMERA_PERMISSIONS_REQUEST = 5005
    }
}

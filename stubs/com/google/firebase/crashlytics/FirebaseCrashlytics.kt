// Stand-in for Firebase Crashlytics, which no registry here serves: crash reports go to logcat.
package com.google.firebase.crashlytics

import android.util.Log

/**
 * Both methods only write to logcat under the Crashlytics tag, where the real class keeps logs and
 * non-fatal exceptions to upload with crash reports.
 */
class FirebaseCrashlytics private constructor() {
    fun log(message: String) { Log.i(TAG, message) }

    fun recordException(throwable: Throwable) { Log.e(TAG, "recorded exception", throwable) }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        fun getInstance() = instance
    }
}

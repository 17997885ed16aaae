// Stand-in for Firebase Crashlytics, a crash-report service that can't be had here: it keeps the
// collection setting and logs what it would send.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    var isCrashlyticsCollectionEnabled = false
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCrashlyticsCollectionEnabled = enabled
        Log.i(TAG, "collection enabled: $enabled")
    }

    fun recordException(throwable: Throwable) {
        if (isCrashlyticsCollectionEnabled) {
            Log.i(TAG, "would send: $throwable")
        }
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

/*
 * Stores the running Application statically at startup, then applies the saved crash-report
 * consent and updates the launch settings.
 */
package com.zaldevo.quickblur

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics

class PixelatorApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Store reference to app
        PixelatorApp.instance = this

        // Set Crashlytics consent
        val crashlytics = FirebaseCrashlytics.getInstance()
        // AppSettings is first touched here, after instance is set, which its preferences field
        // needs.
        crashlytics.setCrashlyticsCollectionEnabled(AppSettings.crashlyticsConsent)

        // Update current version
        AppSettings.currentVersion = -1
        AppSettings.launchCount += 1
    }

    companion object {

        /**
         * Reading app before onCreate assigns this throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: PixelatorApp

        val app: PixelatorApp
            get() = instance
    }
}

/*
 * Exposes saved app flags and counters as properties, each backed through the delegates by one key
 * in the private prefs file.
 */
package com.zaldevo.quickblur

import android.content.Context

object AppSettings {

    /**
     * Needs PixelatorApp.app already set, so first use must come after the app's onCreate assigns
     * it.
     */
    private val preferences = PixelatorApp.app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    var crashlyticsConsent by PreferenceDelegates.booleanPreference(preferences, "crashlyticsConsent", false)
    var promptedConsent by PreferenceDelegates.booleanPreference(preferences, "promptedConsent", false)
    var currentVersion by PreferenceDelegates.intPreference(preferences, "version", 0)
    var launchCount by PreferenceDelegates.intPreference(preferences, "launches", 0)
    var askedForReview by PreferenceDelegates.booleanPreference(preferences, "review", false)
}

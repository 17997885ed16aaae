/*
 * Builds property delegates that each map a Kotlin property to one SharedPreferences key. Each
 * read calls getBoolean or getInt with the default, and each write opens an editor, stores the
 * value and calls apply. The owning object and the property are ignored, so the key passed in
 * decides storage, not the property name.
 */
package com.zaldevo.quickblur

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PreferenceDelegates {

    fun booleanPreference(
        pref: SharedPreferences,
        name: String,
        default: Boolean
    ): ReadWriteProperty<Any?, Boolean> =
        BooleanPreference(pref, name, default)

    fun intPreference(
        pref: SharedPreferences,
        name: String,
        default: Int
    ): ReadWriteProperty<Any?, Int> =
        IntPreference(pref, name, default)

    internal class BooleanPreference(
        private val preferences: SharedPreferences,
        private val name: String,
        private val default: Boolean
    ) : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
            // Returns default when the key is unset. Nothing is cached, so every access reads the
            // preferences.
            return preferences.getBoolean(name, default)
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            // apply updates the in-memory map at once and writes to disk asynchronously, without
            // reporting failures.
            preferences.edit().putBoolean(name, value).apply()
        }
    }

    internal class IntPreference(
        private val preferences: SharedPreferences,
        private val name: String,
        private val default: Int
    ) : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Int {
            return preferences.getInt(name, default)
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
            preferences.edit().putInt(name, value).apply()
        }
    }
}

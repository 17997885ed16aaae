/*
 * Wraps one startActivityForResult request code: subclasses build the intent and handle the
 * outcome, while the host activity forwards every result to handleResult, which passes on only
 * those carrying this launcher's code.
 */
package com.zaldevo.quickblur.ui.main

import android.app.Activity
import android.content.Intent

abstract class ActivityLauncher<T>(private val requestCode: Int) {
    open fun startForResult(activity: Activity, arg: T? = null) {
        activity.startActivityForResult(createIntent(activity, arg), requestCode)
    }

    fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == this.requestCode) {
            onActivityResult(activity, resultCode, intent)
        }
    }

    abstract fun createIntent(activity: Activity, arg: T?): Intent

    abstract fun onActivityResult(activity: Activity, resultCode: Int, intent: Intent?)
}

/*
 * Fans out each activity result to every registered ActivityLauncher. It also applies the stored
 * Crashlytics consent flag to Firebase Crashlytics collection when asked.
 */
package com.zaldevo.quickblur.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zaldevo.quickblur.AppSettings
import com.zaldevo.quickblur.ui.main.ActivityLauncher
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.HashSet

open class ResultDispatchActivity : AppCompatActivity() {
  /**
   * This is a set, so registering the same helper twice keeps one entry and that helper handles
   * each result once.
   */
  private val resultHelpers = HashSet<ActivityLauncher<*>>()

  fun registerResultHelper(resultHelper: ActivityLauncher<*>) {
    resultHelpers += resultHelper
  }

  fun applyCrashlyticsConsent() {
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(AppSettings.crashlyticsConsent)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    for (resultHelper in resultHelpers) {
      resultHelper.handleResult(this, requestCode, resultCode, data)
    }
  }
}

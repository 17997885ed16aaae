// Stand-in for Play's in-app review (a Play Store service): the manager hands out a ReviewInfo
// and logs that the review flow was shown; it counts both so that a run can tell what was asked.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.util.Log

class ReviewInfo internal constructor()

class ReviewManager internal constructor(private val context: Context) {
    internal fun requestReviewFlow(): ReviewInfo {
        requests++
        return ReviewInfo()
    }

    internal fun launchReviewFlow(activity: Activity, info: ReviewInfo) {
        shown++
        Log.i("ReviewManager", "review flow shown over $activity for ${context.packageName}")
    }

    companion object {
        var requests = 0
        var shown = 0
    }
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager(context.applicationContext)
}

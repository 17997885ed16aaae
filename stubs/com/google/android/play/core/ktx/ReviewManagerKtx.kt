// Stand-in for Play's review ktx extensions, which no registry here serves; they call the
// review stand-in of com.google.android.play.core.review.
package com.google.android.play.core.ktx

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager

suspend fun ReviewManager.requestReview(): ReviewInfo = requestReviewFlow()

suspend fun ReviewManager.launchReview(activity: Activity, reviewInfo: ReviewInfo) =
    launchReviewFlow(activity, reviewInfo)

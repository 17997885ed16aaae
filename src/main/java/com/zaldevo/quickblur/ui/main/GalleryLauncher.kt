/*
 * Opens the system image picker and, when it returns OK with a data Uri, starts the filter screen
 * on that image; a cancelled pick or missing data shows the failure toast instead. The launcher
 * takes no argument, hence Void.
 */
package com.zaldevo.quickblur.ui.main

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.alago.quickblur.R
import com.zaldevo.quickblur.ui.filter.FilterActivity

class GalleryLauncher(requestCode: Int) : ActivityLauncher<Void>(requestCode) {
    override fun onActivityResult(activity: Activity, resultCode: Int, intent: Intent?) {
        val image = intent?.data
        if (resultCode == Activity.RESULT_OK && image != null) {
            activity.startActivity(FilterActivity.createIntent(activity, image))
        } else {
            Toast.makeText(activity, R.string.message_image_failed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun createIntent(activity: Activity, arg: Void?): Intent {
        return Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }
    }
}

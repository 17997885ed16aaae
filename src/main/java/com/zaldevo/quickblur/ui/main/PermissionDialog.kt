/*
 * Shows a rationale dialog before asking for storage access. OK requests write and read external
 * storage under the given request code, whose result reaches the activity's permission callback.
 * Cancel finishes the activity.
 */
package com.zaldevo.quickblur.ui.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.core.app.ActivityCompat
import com.alago.quickblur.R

class PermissionDialog(private val activity: Activity, private val requestCode: Int) : AlertDialog(activity) {
    init {
        setTitle(context.getString(R.string.permission_rationale_title))
        setMessage(context.getString(R.string.permission_rationale_message))
        setButton(
            DialogInterface.BUTTON_POSITIVE,
            context.getString(R.string.button_okay),
            DialogInterface.OnClickListener { _, _ ->
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    requestCode
                )
            })
        // Back presses cannot dismiss it, so the user must either request the permissions or leave
        // the screen.
        setCancelable(false)
        setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.getString(R.string.button_cancel),
            DialogInterface.OnClickListener { _, _ ->
                activity.finish()
            })
    }
}

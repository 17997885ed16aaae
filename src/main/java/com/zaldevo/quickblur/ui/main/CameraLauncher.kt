/*
 * Launches the camera capture intent with an output Uri and sends the captured image on to the
 * filter screen. The caller gets a target from createCaptureUri and passes it to startForResult,
 * which records it as captureUri. onActivityResult prefers a Uri returned in the intent data and
 * falls back to that recorded target, deleting the target when the capture is cancelled.
 */
package com.zaldevo.quickblur.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import bitmap.MediaSaver
import com.alago.quickblur.R
import com.zaldevo.quickblur.ui.filter.FilterActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraLauncher(requestCode: Int, private val context: Context, private var captureUri: Uri?) : ActivityLauncher<Uri>(requestCode) {
    private fun openFilter(uri: Uri) {
        context.startActivity(FilterActivity.createIntent(context, uri))
    }

    private fun showFailure() {
        Toast.makeText(context, R.string.message_image_failed, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(activity: Activity, resultCode: Int, intent: Intent?) {
        // With neither a returned intent nor a recorded target there is nothing to open or delete,
        // so the result is dropped without the failure toast.
        if (intent == null && captureUri == null) {
            return
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            // Remove the placeholder image created for the cancelled capture
            if (captureUri != null) {
                MediaSaver.deleteImage(captureUri!!)
            }
            return
        }
        val image = intent?.dataString?.let { Uri.parse(it) } ?: captureUri
        if (image != null) {
            openFilter(image)
        } else {
            showFailure()
        }
    }

    override fun createIntent(activity: Activity, arg: Uri?): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, arg)
        }
    }

    fun createCaptureUri(): Uri? {
        // Second-resolution timestamp, so the name is capture_ followed by twelve digits and .jpg;
        // the Uri is nullable and passes straight to startForResult.
        val uniqueString = SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Date())
        val imageName = "capture_$uniqueString.jpg"
        return MediaSaver.createImageUri(imageName)
    }

    override fun startForResult(activity: Activity, arg: Uri?) {
        super.startForResult(activity, arg)
        // Recorded after launching so onActivityResult can fall back to or delete this Uri; a null
        // argument clears any earlier target.
        captureUri = arg
    }
}

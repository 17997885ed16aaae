/*
 * Provides destination URIs for JPEG images in a Pictures subfolder, writes bitmaps to them and
 * deletes them. On Android Q and later a URI comes from inserting a MediaStore entry. On earlier
 * versions a FileProvider URI is built for a file that is not created here, and a failure is
 * reported to Crashlytics only when the user has consented. A caller first gets a URI and then
 * passes it to writeBitmap.
 */
package bitmap

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zaldevo.quickblur.AppSettings
import com.zaldevo.quickblur.PixelatorApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File

object MediaSaver {
    /**
     * Taken from the application object when MediaSaver is first used.
     */
    private val appContext: Application = PixelatorApp.app
    private fun insertImage(filename: String, folder: String): Uri? {
        // RELATIVE_PATH places the entry under Pictures/folder/, and the method returns whatever
        // the resolver's insert gives, which may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder + "/")
                put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            return appContext.contentResolver.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                values
            )
        }

        val publicDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )

        val dir = File(publicDir, folder)
        // mkdir creates only the last directory level, and its result is not checked.
        if (!dir.exists()) {
            dir.mkdir()
        }
        // getUriForFile throws when the authority or path is not covered by the provider setup,
        // and runCatching turns that into a null return.
        val uri = runCatching {
            FileProvider.getUriForFile(
                appContext,
                appContext.packageName + ".fileprovider",
                File(dir, filename)
            )
        }

        if (AppSettings.crashlyticsConsent) {
            uri.exceptionOrNull()?.let {
                FirebaseCrashlytics.getInstance().recordException(it)
            }
        }

        return uri.getOrNull()
    }

    fun createImageUri(name: String): Uri? = insertImage(name, "Pixelator")

    /**
     * Uses the same folder as createImageUri, so temporary and final images end up in one place.
     */
    fun createTempImageUri(name: String): Uri? = insertImage(name, "Pixelator")

    /**
     * Before Q this does nothing, and on Q and later any failure to delete is swallowed.
     */
    fun deleteImage(uri: Uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                appContext.contentResolver.delete(uri, null, null)
            }
        }
    }

    /**
     * Compresses at JPEG quality 90, and use closes the stream even if compress throws.
     */
    fun writeBitmap(context: Context, output: Bitmap, outputUri: Uri) {
        context.contentResolver.openOutputStream(outputUri).use { outputStream ->
            output.compress(
                Bitmap.CompressFormat.JPEG,
                90,
                outputStream
            )
        }
    }
}

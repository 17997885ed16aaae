/*
 * Runs the editing session for one picture. It loads the picture from a content Uri, decodes and
 * orients it, and hands four bitmaps to a BlurThread, which renders operations and reports each
 * result back through onBlurred. The operations applied so far are kept as a FilterStack in the
 * SavedStateHandle, and each add, undo or reset goes both to the thread and to that stack. Until
 * load has created the thread, those calls reach only the saved stack, which prepareImage copies
 * into the new thread. Results reach the screen as FilterState values through a LiveData, and save
 * and share both write a JPEG through MediaSaver.
 */
package com.zaldevo.quickblur.ui.filter

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.filter.BlurOperation
import app.filter.FilterStack
import bitmap.ImageUtils
import bitmap.MediaSaver
import com.zaldevo.quickblur.AppSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements BlurThread.OutputCallback so the thread it builds in prepareImage can post rendered
 * bitmaps back to it.
 */
class FilterViewModel(application: Application, state: SavedStateHandle) : AndroidViewModel(application), BlurThread.OutputCallback {

    private val savedState = state

    /**
     * Stays null until prepareImage succeeds, so every call routed through it is silently skipped
     * before then.
     */
    private var filter: BlurThread? = null

    private val mutableState = MutableLiveData<FilterState>()
    val state: LiveData<FilterState> = mutableState

    private var sourceUri: Uri? = null

    private var previewBitmap: Bitmap? = null

    /**
     * Produces a 14-digit timestamp for file names, so two saves within the same second get the
     * same name.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)

    init {
        mutableState.value = FilterState.Idle
    }

    private fun getOrCreateActions(): FilterStack {
        // Stored under the "actions" key so the stack survives process recreation. It is created
        // once and written back, so later calls change the same instance.
        return savedState["actions"] ?: FilterStack().also { savedState["actions"] = it }
    }

    /**
     * Maps an EXIF orientation to a matrix. Normal or undefined orientations return the input
     * unchanged. For the others it returns a new bitmap and recycles the input, so the caller must
     * use only the returned bitmap.
     */
    private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap = with(Matrix()) {
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> this.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> this.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                this.setRotate(180f)
                // A vertical flip is built as a 180 degree turn followed by a horizontal mirror.
                // Transpose and transverse likewise mirror after a quarter turn.
                this.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                this.setRotate(90f)
                this.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> this.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                this.setRotate(-90f)
                this.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> this.setRotate(-90f)
            else -> return bitmap
        }
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, this, true).also {
            bitmap.recycle()
        }
    }

    fun reset() {
        filter?.reset()
        getOrCreateActions().clear()
    }

    /**
     * Keeps the latest rendered frame and publishes it. LiveData.setValue requires the main
     * thread.
     */
    override fun onBlurred(bitmap: Bitmap) {
        previewBitmap = bitmap
        mutableState.value = FilterState.Image(bitmap)
    }

    override fun onCleared() {
        // Stops the render thread when the ViewModel is destroyed so it doesn't outlive the
        // screen.
        filter?.setRunning(false)
    }

    fun addAction(filterAction: BlurOperation) {
        // Passing true sets this apart from previewAction, which submits without the flag and
        // records nothing in the saved stack.
        filter?.submit(filterAction, true)
        getOrCreateActions().addAction(filterAction)
    }

    /**
     * Reads the orientation through a second stream. A null stream yields ORIENTATION_UNDEFINED
     * and an IOException returns the bitmap as decoded, so loading never fails here.
     */
    private suspend fun applyExifRotation(uri: Uri, bitmap: Bitmap) = withContext(Dispatchers.IO) {
        try {
            val orientation = getApplication<Application>().contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            } ?: ExifInterface.ORIENTATION_UNDEFINED
            rotateBitmap(bitmap, orientation)
        } catch (ex: IOException) {
            ex.printStackTrace()
            bitmap
        }
    }

    fun load(uri: Uri) {
        this.sourceUri = uri
        viewModelScope.launch {
            prepareImage(uri).let {
                // A null thread means every decode attempt failed, so an error is posted instead
                // of an image.
                if (it == null) {
                    mutableState.value = FilterState.Error("Unable to load image")
                } else {
                    filter = it
                    it.setRunning(true)
                }
            }
        }
    }

    private suspend fun prepareImage(imageUri: Uri) = withContext(Dispatchers.IO) {
        val context = getApplication<Application>()
        val maxSize = ImageUtils.getMaxBitmapSize()

        // Tries the decode up to five times. The decoder treats an inSampleSize below 1 as 1 and
        // rounds other values down to a power of two, so sample sizes 0 to 4 give effective sizes
        // of 1, 1, 2, 2 and 4.
        var tries = 5
        var sampleSize = 0
        while (tries > 0) {
            tries--
            val bmOptions = BitmapFactory.Options()
            bmOptions.inSampleSize = sampleSize
            var inputImage: Bitmap? = null
            var uiImage: Bitmap? = null
            var previewImage: Bitmap? = null
            var workingImage: Bitmap? = null
            try {
                val bitmap = context.contentResolver.openInputStream(imageUri).use {
                    BitmapFactory.decodeStream(it, null, bmOptions)
                }
                if (bitmap != null) {
                    // Accepts the decode only if both sides are strictly below the maximum bitmap
                    // size and it takes under 100 MiB (104,857,600 bytes). For example, a
                    // 4000x3000 ARGB_8888 image uses 48,000,000 bytes.
                    if (bitmap.width < maxSize.width
                        && bitmap.height < maxSize.height
                        && bitmap.byteCount < 1024 * 1024 * 100) {
                        inputImage = applyExifRotation(imageUri, bitmap)
                        // Makes three mutable ARGB_8888 copies, so four full-size bitmaps coexist
                        // when this succeeds.
                        uiImage = inputImage.copy(Bitmap.Config.ARGB_8888, true)
                        previewImage = inputImage.copy(Bitmap.Config.ARGB_8888, true)
                        workingImage = inputImage.copy(Bitmap.Config.ARGB_8888, true)
                        if (uiImage != null && previewImage != null) {
                            // The thread takes over all four bitmaps. It also gets a copy of the
                            // saved stack, so its history can be changed without touching the
                            // saved one.
                            return@withContext BlurThread(
                                original = inputImage,
                                current = uiImage,
                                working = workingImage,
                                output = previewImage,
                                callback = this@FilterViewModel,
                                stack = getOrCreateActions().copy()
                            )
                        }
                    }
                    // Reached when the image is too large or a copy came back null. It frees the
                    // decode before the next attempt.
                    bitmap.recycle()
                }
                sampleSize++
            } catch (ex: OutOfMemoryError) {
                // Running out of memory only raises the sample size, so the next attempt decodes a
                // smaller image.
                sampleSize++
            } catch (ex: FileNotFoundException) {
                ex.printStackTrace()
            }
            // Release whatever was allocated in this attempt before retrying
            if (previewImage != null && !previewImage.isRecycled) {
                previewImage.recycle()
            }
            if (uiImage != null && !uiImage.isRecycled) {
                uiImage.recycle()
            }
            if (inputImage != null && !inputImage.isRecycled) {
                inputImage.recycle()
            }
            if (workingImage != null && !workingImage.isRecycled) {
                workingImage.recycle()
            }
            // Trigger GC to help free memory
            System.gc()
        }
        // All five attempts failed, which makes load post an Error state.
        return@withContext null
    }

    fun undo(count: Int = 1) {
        filter?.seekHistory(count)
        getOrCreateActions().pop(1)
    }

    fun previewAction(filterAction: BlurOperation) {
        filter?.submit(filterAction)
    }

    fun save() {
        viewModelScope.launch {
            // Posted before the disk work so the screen can show progress while saveImage runs on
            // the IO dispatcher.
            mutableState.value = FilterState.Loading
            val uri = saveImage()
            mutableState.value = FilterState.Saved(uri, if (uri == null) "Unable to save image" else "")
        }
    }

    private suspend fun saveImage() = withContext(Dispatchers.IO) {
        val fileName = "edit_${dateFormat.format(Date())}.jpg"
        var result: Uri? = null
        filter?.applyToOutput { image ->
            val imageUri = MediaSaver.createTempImageUri(fileName)
            // Assigned before writing so the catch block can clear it. If there is no thread, it
            // stays null and the caller reports a failure.
            result = imageUri
            if (imageUri != null) {
                try {
                    MediaSaver.writeBitmap(getApplication(), image, imageUri)
                    // The scan broadcast is sent only on Android Q and newer, and any failure to
                    // send it is ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        intent.data = imageUri
                        runCatching {
                            getApplication<Application>().sendBroadcast(intent)
                        }
                    }
                } catch (ex: Exception) {
                    // Removes the partly written entry and logs the error. It reports to
                    // Crashlytics only when the user has consented.
                    MediaSaver.deleteImage(imageUri)
                    Log.e("Pixelator", "Failed to save", ex)
                    if (AppSettings.crashlyticsConsent) {
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                    result = null
                }
            }
        }
        result
    }

    fun share() {
        viewModelScope.launch {
            mutableState.value = FilterState.Loading
            // Reuses saveImage, so a shared image is also kept in the media store.
            val uri = saveImage()
            mutableState.value = FilterState.Share(uri, if (uri == null) "Unable to share image" else "")
        }
    }

    /**
     * States published to the UI. Saved and Share carry an empty error string on success and a
     * null Uri on failure.
     */
    sealed class FilterState {
        data class Image(val image: Bitmap?) : FilterState()
        object Loading : FilterState()
        data class Saved(val uri: Uri?, val error: String?) : FilterState()
        data class Share(val uri: Uri?, val error: String?) : FilterState()
        data class Error(val error: String) : FilterState()
        object Idle : FilterState()
    }
}

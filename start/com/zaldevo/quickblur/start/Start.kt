package com.zaldevo.quickblur.start

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.zaldevo.quickblur.PixelatorApp
import com.zaldevo.quickblur.ui.main.MainViewModel
import mediastore.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * Runs the app under Robolectric as Android starts it: PixelatorApp from the manifest, then the
 * manifest's launcher activity, on the pictures under the folder given as -Dpictures. It prints
 * the sections shown and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as PixelatorApp
        // Registered before the activity exists, so authority media resolves when the activity
        // first queries it; without -Dpictures the run stops here.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").root =
            File(System.getProperty("pictures") ?: error("give the folder of pictures as -Dpictures"))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()

        // The user accepts the system prompt for both permissions.
        val asked = shadowOf(activity).lastRequestedPermission
        // A null request means the activity asked for nothing, so the permissions are granted
        // directly.
        if (asked != null) {
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        } else {
            shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        }
        // ViewModelProvider on the same owner returns the activity's existing MainViewModel; the
        // cast fails if the launcher activity is not a ComponentActivity.
        val viewModel = ViewModelProvider(activity as androidx.activity.ComponentActivity)[MainViewModel::class.java]
        val end = System.currentTimeMillis() + 20_000
        while (viewModel.getImages().value !is MainViewModel.UiState.Loaded && System.currentTimeMillis() < end) {
            settle()
        }
        // Coil loads the thumbnails on its own threads.
        repeat(40) { settle() }

        (viewModel.getImages().value as? MainViewModel.UiState.Loaded)?.images?.forEach {
            println("${it.sourceName}: ${it.images.size} pictures")
        } ?: println("No pictures shown: ${viewModel.getImages().value}")

        val window = activity.window.decorView
        // The qualifiers give 360×640 dp at xhdpi, two pixels per dp, so a full-screen decor view
        // yields a 720×1280 bitmap.
        val screenshot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screenshot))
        // The target folder must already exist, or outputStream throws FileNotFoundException.
        File("target/screenshot.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }

    private fun settle() {
        // The real sleep lets background threads progress; idleFor then moves the main looper's
        // clock 50 ms and runs what falls due.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

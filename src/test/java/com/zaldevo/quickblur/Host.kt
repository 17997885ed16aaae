/*
 * Tests call mediaStore first, because picture writes under the root it sets; settle and
 * settleUntil then let work started on other threads post back to the main looper.
 */
package com.zaldevo.quickblur

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.graphics.Bitmap
import android.os.Looper
import mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * What the tests share: the media-store stand-in on a new folder, pictures in it, the storage
 * grant and letting the main looper and the app's threads run.
 */
object Host {
    fun mediaStore(): MediaStoreProvider =
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").also {
            // Each call gets its own temporary folder, so every test starts with no files.
            it.root = Files.createTempDirectory("media").toFile()
        }

    fun MediaStoreProvider.picture(
        path: String, seconds: Long, width: Int = 40, height: Int = 30,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, colour: (Int, Int) -> Int
    ): File = File(root, path).also { file ->
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, colour(x, y))
        file.outputStream().use { bitmap.compress(format, 100, it) }
        // setLastModified takes milliseconds, so seconds is multiplied by 1000.
        file.setLastModified(seconds * 1000)
    }

    fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    /**
     * Each round sleeps 10 ms of real time so other threads can post, then runs main-looper tasks
     * due within the next 50 ms of fake time.
     */
    fun settle(times: Int = 1) = repeat(times) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    fun settleUntil(condition: () -> Boolean) {
        // Fails with "timed out" after ten real seconds rather than hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            settle()
        }
    }
}

/*
 * Drives FilterActivity under Robolectric on a provider holding a 100 x 80 PNG whose pixels follow
 * original, sending touches to the ResizableImage and waiting with Host.settleUntil for work done
 * off the main thread. Results are checked against original, row by row or column by column, and
 * against a replay of the FilterStack that the view model stores under "actions" in its
 * SavedStateHandle. The tests cover loading, load failure, the three tools, block size, undo, undo
 * all, save, share, recreation and closing.
 */
package com.zaldevo.quickblur.ui.filter

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Spinner
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import app.filter.FilterStack
import com.alago.quickblur.R
import com.zaldevo.quickblur.Host
import com.zaldevo.quickblur.Host.picture
import com.zaldevo.quickblur.ui.view.ResizableImage
import mediastore.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaStoreProvider
    /**
     * setUp's picture is opened as row 1 of the provider; opensTheImageUprightAndFitted opens a
     * second picture as row 2.
     */
    private lateinit var uri: Uri

    /** The picture: 100 x 80 pixels, no two neighbours alike. */
    private fun original(x: Int, y: Int) = Color.rgb(x * 2, y * 3, 128)

    @Before
    fun setUp() {
        media = Host.mediaStore()
        media.picture("DCIM/p.png", 1000, 100, 80, colour = ::original)
        uri = Uri.parse("content://media/external/images/media/1")
    }

    /**
     * The intent's data is then replaced by uri, so a null uri leaves the intent with none.
     */
    private fun open(uri: Uri? = this.uri): ActivityController<FilterActivity> =
        Robolectric.buildActivity(FilterActivity::class.java, FilterActivity.createIntent(app, Uri.EMPTY).setData(uri))
            .setup()

    private fun FilterActivity.shown(): Bitmap? =
        (findViewById<ResizableImage>(R.id.resizableImage)?.drawable as? BitmapDrawable)?.bitmap

    private fun opened(): ActivityController<FilterActivity> = open().also { c ->
        Host.settleUntil { c.get().shown() != null }
        Host.settle(3)
    }

    /** The point of the view showing the point x, y of the picture, given in fractions of it. */
    private fun FilterActivity.inView(x: Float, y: Float): FloatArray {
        val image = findViewById<ResizableImage>(R.id.resizableImage)
        // Drawable pixels are mapped through the image matrix into view coordinates; (0.5, 0.5)
        // starts as (50, 40).
        return floatArrayOf(x * image.drawable.intrinsicWidth, y * image.drawable.intrinsicHeight)
            .also { image.imageMatrix.mapPoints(it) }
    }

    /**
     * Time defaults to now; the double tap passes its own times so its taps are spaced apart.
     */
    private fun FilterActivity.touch(action: Int, at: FloatArray, time: Long = SystemClock.uptimeMillis()) =
        findViewById<ResizableImage>(R.id.resizableImage)
            .dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0], at[1], 0))

    /** Draws through the points given in fractions of the picture, then lifts the finger. */
    private fun FilterActivity.draw(vararg points: Pair<Float, Float>) {
        val path = points.map { inView(it.first, it.second) }
        touch(MotionEvent.ACTION_DOWN, path[0])
        for (p in path.drop(1)) touch(MotionEvent.ACTION_MOVE, p)
        touch(MotionEvent.ACTION_UP, path.last())
        Thread.sleep(100) // BlurThread takes a commit within its 33 ms cycle, as a user's next tap comes later
        Host.settle(3)
    }

    /**
     * In a row of original, every pixel differs from its neighbours, so a low count here means
     * blocks.
     */
    private fun Bitmap.distinctInRow(y: Int, from: Int, to: Int) = (from..to).map { getPixel(it, y) }.toSet().size
    private fun Bitmap.unchangedRow(y: Int) = (0 until width).all { getPixel(it, y) == original(it, y) }
    private fun Bitmap.unchangedColumn(x: Int) = (0 until height).all { getPixel(x, it) == original(x, it) }

    /** The picture with the saved stack's edits replayed on it. */
    private fun FilterActivity.replayed(): Bitmap {
        val viewModel = ViewModelProvider(this)[FilterViewModel::class.java]
        // savedState is private, so it is read by reflection.
        val handle = FilterViewModel::class.java.getDeclaredField("savedState")
            .apply { isAccessible = true }.get(viewModel) as SavedStateHandle
        val current = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)
        for (x in 0 until 100) for (y in 0 until 80) current.setPixel(x, y, original(x, y))
        // current is the bitmap that gets compared, so it is the one returned.
        handle.get<FilterStack>("actions")!!.apply(current, current.copy(Bitmap.Config.ARGB_8888, true))
        return current
    }

    private fun FilterActivity.sameAsReplayed() = replayed().sameAs(shown())

    @Test
    fun opensTheImageUprightAndFitted() {
        // A 300 x 200 green JPEG tagged with EXIF orientation 6, which asks for a 90° clockwise
        // turn when shown.
        media.picture("DCIM/r.jpg", 1001, 300, 200, Bitmap.CompressFormat.JPEG) { _, _ -> Color.GREEN }.let {
            ExifInterface(it).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        }
        val activity = open(Uri.parse("content://media/external/images/media/2")).get()
        val loading = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single()
        assertEquals(app.getString(R.string.message_loading), shadowOf(loading).message)
        Host.settleUntil { activity.shown() != null }
        Host.settle(3)
        assertFalse(loading.isShowing)
        // Turned upright, the picture is 200 wide and 300 tall.
        assertEquals(200 to 300, activity.shown()!!.width to activity.shown()!!.height)
        val image = activity.findViewById<ResizableImage>(R.id.resizableImage)
        val corners = floatArrayOf(0f, 0f, 200f, 300f).also { image.imageMatrix.mapPoints(it) }
        // The left and right margins match within 1 px, so the image is centred across.
        assertEquals(image.width - corners[2], corners[0], 1f)
        // Vertically it stays inside the view and covers more than half of its height.
        assertTrue(corners[1] >= 0 && corners[3] <= image.height && corners[3] - corners[1] > image.height / 2)
    }

    @Test
    fun withoutAnImageItSaysSoAndCloses() {
        // With no data in the intent, the toast comes straight away.
        open(null)
        assertEquals("Unable to load image!", ShadowToast.getTextOfLatestToast())
        // The file holds text that no image decoder reads; once it is present, the test expects
        // row 1 to fail to load.
        File(media.root, "DCIM/bad.jpg").writeText("not an image")
        val activity = open(Uri.parse("content://media/external/images/media/1")).get()
        // The failure comes from the background load, so the test waits for the activity to
        // finish.
        Host.settleUntil { activity.isFinishing }
        assertEquals("Unable to load image!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rectangleToolPixelatesInsideOnly() {
        val activity = opened().get()
        // The default tool drags a rectangle from picture pixel (20, 20) to (60, 60).
        activity.touch(MotionEvent.ACTION_DOWN, activity.inView(0.2f, 0.25f))
        activity.touch(MotionEvent.ACTION_MOVE, activity.inView(0.6f, 0.75f))
        // Blocks appear while the finger is still down.
        Host.settleUntil { activity.shown()!!.distinctInRow(40, 30, 50) < 10 }
        activity.touch(MotionEvent.ACTION_UP, activity.inView(0.6f, 0.75f))
        Host.settle(3)
        val shown = activity.shown()!!
        // Rows and columns 10 and 70 lie outside 20..60 and keep their colours.
        assertTrue(shown.unchangedRow(10) && shown.unchangedRow(70) && shown.unchangedColumn(10) && shown.unchangedColumn(70))
        // The committed stack replays to exactly the shown picture.
        assertTrue(activity.sameAsReplayed())

        activity.findViewById<View>(R.id.buttonBlur).performClick()
        assertEquals(app.getString(R.string.message_blur_help), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun freeformToolPixelatesInsideTheShape() {
        val activity = opened().get()
        activity.findViewById<View>(R.id.buttonFreeform).performClick()
        // A diamond through (50, 20), (70, 40), (50, 60) and (30, 40) in picture pixels, ending
        // where it started.
        activity.draw(0.5f to 0.25f, 0.7f to 0.5f, 0.5f to 0.75f, 0.3f to 0.5f, 0.5f to 0.25f)
        Host.settleUntil { activity.shown()!!.distinctInRow(40, 40, 60) < 10 }
        val shown = activity.shown()!!
        // These corners lie inside the diamond's bounding box but outside its outline, so the clip
        // keeps them.
        for ((x, y) in listOf(31 to 21, 68 to 21, 31 to 58, 68 to 58)) assertEquals(original(x, y), shown.getPixel(x, y))
        // Row 10 and column 80 lie outside the bounding box.
        assertTrue(shown.unchangedRow(10) && shown.unchangedColumn(80))
    }

    @Test
    fun panToolMovesAndZoomsAndDoubleTapFits() {
        val activity = opened().get()
        val image = activity.findViewById<ResizableImage>(R.id.resizableImage)
        val fitted = ResizableImage.getScale(image)
        activity.findViewById<View>(R.id.buttonPan).performClick()
        // Value 2 of the matrix is its x translation.
        val before = FloatArray(9).also { image.imageMatrix.getValues(it) }[2]
        activity.draw(0.5f to 0.5f, 0.52f to 0.5f)
        // Dragging 0.02 of the 100-pixel width, which is 2 picture pixels, moves the image by 2 x
        // fitted view pixels.
        assertEquals(before + 0.02f * 100 * fitted, FloatArray(9).also { image.imageMatrix.getValues(it) }[2], 1f)
        assertTrue(activity.shown()!!.unchangedRow(40))

        val t = SystemClock.uptimeMillis()
        // Two pointers at y 150, spread evenly on either side of x 150, all at time t.
        fun pinch(action: Int, spread: Float) = image.dispatchTouchEvent(MotionEvent.obtain(
            t, t, action, 2, intArrayOf(0, 1),
            arrayOf(MotionEvent.PointerCoords().apply { x = 150f - spread; y = 150f },
                MotionEvent.PointerCoords().apply { x = 150f + spread; y = 150f }),
            0, 1f, 1f, 0, 0, 0, 0))
        pinch(MotionEvent.ACTION_DOWN, 10f)
        pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10f)
        // The spread grows 81 times, yet the scale ends at 8, so zooming stops there.
        for (spread in listOf(30f, 90f, 270f, 810f)) pinch(MotionEvent.ACTION_MOVE, spread)
        pinch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 810f)
        assertEquals(8f, ResizableImage.getScale(image))
        Host.settle()

        val centre = activity.inView(0.5f, 0.5f)
        // Actions 0 and 1 are DOWN and UP: two taps at the centre, 150 ms apart, make a double
        // tap.
        for ((action, time) in listOf(0 to 100, 1 to 150, 0 to 250, 1 to 300)) activity.touch(action, centre, t + time)
        image.viewTreeObserver.dispatchOnPreDraw() // the next frame, which Robolectric draws only on a new layout
        // The double tap brings back the fitted scale.
        assertEquals(fitted, ResizableImage.getScale(image))
    }

    @Test
    fun biggerBlurSizeGivesBiggerBlocks() {
        val activity = opened().get()
        val spinner = activity.findViewById<Spinner>(R.id.blurSizeSpinner)
        assertEquals("3", spinner.selectedItem)
        spinner.setSelection(0)
        Host.settle()
        // The smallest size is used on the left rectangle, columns 10..45.
        activity.draw(0.1f to 0.1f, 0.45f to 0.9f)
        spinner.setSelection(9)
        Host.settle()
        // The largest size is used on the right rectangle, columns 55..90.
        activity.draw(0.55f to 0.1f, 0.9f to 0.9f)
        // Big blocks leave fewer than 6 colours across these 26 pixels.
        Host.settleUntil { activity.shown()!!.distinctInRow(40, 60, 85) < 6 }
        // Small blocks keep more than 20 of the 26 colours in columns 15..40.
        assertTrue(activity.shown()!!.distinctInRow(40, 15, 40) > 20)
    }

    @Test
    fun undoRemovesTheLastEdit() {
        val activity = opened().get()
        // Two rectangles: columns 10..40, then columns 60..90.
        activity.draw(0.1f to 0.1f, 0.4f to 0.9f)
        activity.draw(0.6f to 0.1f, 0.9f to 0.9f)
        Host.settleUntil { activity.shown()!!.distinctInRow(40, 65, 85) < 10 }
        shadowOf(activity).clickMenuItem(R.id.action_undo)
        // Column 75 lies only in the second rectangle, so once it is back to the original, the
        // last edit is gone.
        Host.settleUntil { activity.shown()!!.unchangedColumn(75) }
        assertTrue(activity.shown()!!.distinctInRow(40, 15, 35) < 10)
        assertTrue(activity.sameAsReplayed())
    }

    @Test
    fun undoAllAsksFirst() {
        val activity = opened().get()
        activity.draw(0.1f to 0.1f, 0.4f to 0.9f)
        Host.settleUntil { activity.shown()!!.distinctInRow(40, 15, 35) < 10 }
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.settle(3)
        assertTrue(activity.shown()!!.distinctInRow(40, 15, 35) < 10)
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settleUntil { activity.shown()!!.unchangedRow(40) }
        // An empty stack replays to the original, which matches the shown picture.
        assertTrue(activity.sameAsReplayed())
    }

    /**
     * The single non-empty file in the save folder; null while there is none or more than one.
     */
    private fun FilterActivity.savedFile(): File? =
        File(media.root, "Pictures/Pixelator").listFiles()?.singleOrNull { it.length() > 0 }

    @Test
    fun saveWritesTheEditedJpegAndOffersToView() {
        val activity = opened().get()
        activity.findViewById<Spinner>(R.id.blurSizeSpinner).setSelection(9)
        Host.settle()
        // One rectangle over columns 10..90 and rows 8..72, at the largest size.
        activity.draw(0.1f to 0.1f, 0.9f to 0.9f)
        Host.settleUntil { activity.shown()!!.distinctInRow(40, 15, 85) < 12 }
        shadowOf(activity).clickMenuItem(R.id.action_save)
        val saving = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(app.getString(R.string.message_saving), shadowOf(saving).message)
        Host.settleUntil { activity.savedFile() != null && !saving.isShowing }
        val file = activity.savedFile()!!
        assertTrue(file.name.matches(Regex("edit_\\d{14}\\.jpg")))
        // No open descriptor of this process points at the file, so the writer has closed it.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { it.canonicalFile == file.canonicalFile })
        val saved = BitmapFactory.decodeFile(file.path)
        assertEquals(100, saved.width)
        // Columns 12 and 17 of row 40 are expected to share a block; the tolerance of 4 allows for
        // JPEG loss.
        assertEquals(Color.red(saved.getPixel(12, 40)).toFloat(), Color.red(saved.getPixel(17, 40)).toFloat(), 4f)
        // Column 95 lies outside the edit and stays near the original.
        assertEquals(Color.red(original(95, 40)).toFloat(), Color.red(saved.getPixel(95, 40)).toFloat(), 4f)

        val snackbarAction = { activity.window.decorView.findViewById<View?>(com.google.android.material.R.id.snackbar_action) }
        Host.settleUntil { snackbarAction() != null }
        val viewAction = snackbarAction()!!
        viewAction.performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The saved picture is offered as row 2 of the external_primary volume.
        assertEquals(Uri.parse("content://media/external_primary/images/media/2"), view.data)
        // With activity checking on, no activity resolves the view intent, so the next click
        // reports that no gallery is available.
        shadowOf(app).checkActivities(true)
        viewAction.performClick()
        assertEquals("No gallery available", ShadowToast.getTextOfLatestToast())

        // A root that is a file, not a folder, makes the next save fail.
        media.root = File(media.root, "DCIM/p.png")
        shadowOf(activity).clickMenuItem(R.id.action_save)
        Host.settleUntil { ShadowToast.getTextOfLatestToast() == "Unable to save image" }
    }

    @Test
    fun shareSavesThenOffersTheImage() {
        val activity = opened().get()
        shadowOf(activity).clickMenuItem(R.id.action_share)
        Host.settleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream is the saved picture's row 2, and sharing leaves the saved file in
        // place.
        assertEquals(Uri.parse("content://media/external_primary/images/media/2"), send.getParcelableExtra(Intent.EXTRA_STREAM))
        assertTrue(activity.savedFile() != null)

        media.root = File(media.root, "DCIM/p.png")
        shadowOf(activity).clickMenuItem(R.id.action_share)
        Host.settleUntil { ShadowToast.getTextOfLatestToast() == "Unable to share image" }
    }

    @Test
    fun editsSurviveRecreation() {
        val controller = opened()
        controller.get().draw(0.1f to 0.1f, 0.4f to 0.9f)
        Host.settleUntil { controller.get().shown()!!.distinctInRow(40, 15, 35) < 10 }
        // recreate rebuilds the activity; the left rectangle comes back and column 75 stays
        // original.
        val activity = controller.recreate().get()
        Host.settleUntil { activity.shown()?.let { it.distinctInRow(40, 15, 35) < 10 && it.unchangedColumn(75) } == true }
    }

    @Test
    fun upAndBackCloseTheEditor() {
        val controller = opened()
        val activity = controller.get()
        // filter is private, so the thread is read by reflection.
        val blurThread = FilterViewModel::class.java.getDeclaredField("filter").apply { isAccessible = true }
            .get(ViewModelProvider(activity)[FilterViewModel::class.java]) as Thread
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        // After the finishing activity is destroyed, the thread is expected to have stopped.
        controller.pause().stop().destroy()
        assertFalse(blurThread.isAlive)
        val other = opened().get()
        other.onBackPressed()
        assertTrue(other.isFinishing)
    }
}

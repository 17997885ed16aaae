/*
 * Drives MainActivity under Robolectric against the Host media store. Gallery tests seed
 * pictures(), grant storage through Host, start the activity with launch(), then read the adapter
 * through items or tap bound rows with tap(). setUp resets the AppSettings flags and the launch
 * count, so the consent, review and launch-count checks all begin from the same state. Host.settle
 * runs after launches, taps and most clicks before their effects are asserted, and settleUntil
 * waits where loading finishes later.
 */
package com.zaldevo.quickblur.ui.main

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.ImageItem
import app.model.ListItem
import app.model.TitleItem
import com.alago.quickblur.R
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zaldevo.quickblur.AppSettings
import com.zaldevo.quickblur.Host
import com.zaldevo.quickblur.Host.picture
import com.zaldevo.quickblur.PixelatorApp
import com.zaldevo.quickblur.ui.filter.FilterActivity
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The Robolectric application; two tests call its onCreate again to run an app start a second
     * time.
     */
    private val app = RuntimeEnvironment.getApplication() as PixelatorApp
    private lateinit var media: MediaStoreProvider

    @Before
    fun setUp() {
        media = Host.mediaStore()
        // A launch count of 1 makes the first app.onCreate in a test give 2, and promptedConsent
        // false keeps the consent card showing on launch.
        AppSettings.promptedConsent = false
        AppSettings.askedForReview = false
        AppSettings.launchCount = 1
    }

    /** Eight pictures in Camera and two in Other; the newest is Camera's c7. */
    private fun pictures() {
        // Camera gets c0..c7 at 1000, 1010 … 1070 and Other gets o0 at 1005 and o1 at 1065, so
        // newest first: c7 1070, o1 1065, c6 1060, c5 1050, c4 1040, c3 1030.
        for (i in 0 until 8) media.picture("DCIM/Camera/c$i.png", 1000L + 10 * i) { _, _ -> Color.RED }
        for (i in 0 until 2) media.picture("Other/o$i.png", 1005L + 60 * i) { _, _ -> Color.BLUE }
    }

    /**
     * setup() drives the activity to resumed and visible; the settle lets queued main-thread work
     * run before the controller is returned.
     */
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { Host.settle(5) }

    private val MainActivity.grid get() = findViewById<RecyclerView>(R.id.recyclerView)
    private val MainActivity.items: List<ListItem>
        get() = (grid.adapter as MainAdapter).let { a -> (0 until a.itemCount).map(a::getItem) }

    private fun MainActivity.tap(position: Int) {
        // Only a bound, laid-out row has a view holder; a position off screen fails here with a
        // NullPointerException.
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Host.settle(5)
    }

    @Test
    fun startCountsTheLaunchAndAppliesConsent() {
        AppSettings.crashlyticsConsent = true
        // A second start: the launch count goes from 1 to 2 and the stored consent is applied to
        // Crashlytics.
        app.onCreate()
        assertEquals(2, AppSettings.launchCount)
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    }

    @Test
    fun galleryShowsRecentThenOneSectionPerFolder() {
        pictures()
        Host.grantStorage()
        val activity = launch().get()
        val items = activity.items
        // Recent title plus six pictures (1–6), Camera title at 7 plus six of its eight (8–13),
        // Other title at 14 plus its two (15–16): 17 rows.
        assertEquals(TitleItem("Recent", true), items[0])
        assertEquals(listOf("c7.png", "o1.png", "c6.png", "c5.png", "c4.png", "c3.png"),
            items.subList(1, 7).map { (it as ImageItem).name })
        // Only the sixth Recent tile carries the more overlay, as four Recent pictures are hidden.
        assertEquals(listOf(false, false, false, false, false, true),
            items.subList(1, 7).map { (it as ImageItem).showMoreOverlay })
        assertEquals(TitleItem("Camera", true), items[7])
        assertEquals(TitleItem("Other", false), items[14])
        assertEquals(17, items.size)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        // Thumbnails load after the list appears; the wait ends once the first tile holds a
        // decoded bitmap.
        Host.settleUntil {
            activity.grid.findViewHolderForAdapterPosition(1)!!.itemView
                .findViewById<ImageView>(R.id.image).drawable is BitmapDrawable
        }
    }

    @Test
    fun tappingATitleOrTheOverlayExpandsAndCollapses() {
        pictures()
        Host.grantStorage()
        val activity = launch().get()
        // Tapping the Recent title shows all ten pictures, so the still-collapsed Camera title
        // moves to 11, and 11 − 1 = 10 rows sit under Recent.
        activity.tap(0)
        assertEquals(10, activity.items.indexOf(TitleItem("Camera", true, expanded = false)) - 1)
        assertEquals(-1f, activity.grid.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.titleCaret).scaleY)
        activity.tap(0)
        assertEquals(17, activity.items.size)
        assertTrue((activity.items[6] as ImageItem).showMoreOverlay)
        // The overlay tile expands Recent as well: 17 rows plus the four hidden pictures gives 21.
        activity.tap(6)
        assertEquals(21, activity.items.size)
    }

    @Test
    fun titleBarFollowsTheSectionAtTheTop() {
        pictures()
        Host.grantStorage()
        val activity = launch().get()
        val bar = activity.findViewById<View>(R.id.titleLayout)
        (activity.grid.layoutManager as GridLayoutManager).scrollToPositionWithOffset(7, 20)
        Host.settle(5)
        assertEquals(20f - bar.height, bar.translationY)
        (activity.grid.layoutManager as GridLayoutManager).scrollToPositionWithOffset(8, 0)
        Host.settle(5)
        assertEquals("Camera", bar.findViewById<TextView>(R.id.titleText).text)
        bar.performClick()
        Host.settle(5)
        assertEquals(TitleItem("Camera", true, expanded = true), activity.items[7])
    }

    @Test
    fun titleBarHidesWithoutPictures() {
        Host.grantStorage()
        val activity = launch().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.titleLayout).visibility)
    }

    @Test
    fun storagePermissionIsAskedThenExplainedThenLoads() {
        pictures()
        val activity = launch().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(100, asked.requestCode)
        assertEquals(setOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toSet())
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, denied)
        // Denying both shows an explanation dialog; its positive button asks again, its negative
        // button finishes the activity.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle()
        // Compared by identity, since a fresh request is a new object even with the same
        // permissions.
        assertTrue(shadowOf(activity).lastRequestedPermission !== asked)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.settle()
        assertTrue(activity.isFinishing)

        Host.grantStorage()
        // IntArray(2) holds zeros, which is PERMISSION_GRANTED, so this result reports both
        // granted and the gallery loads.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, IntArray(2))
        Host.settleUntil { activity.items.isNotEmpty() }
        assertEquals(17, activity.items.size)
    }

    @Test
    fun consentCardStoresTheChoiceAndHides() {
        val activity = launch().get()
        val card = activity.findViewById<View>(R.id.consentCard)
        assertEquals(View.VISIBLE, card.visibility)
        // Accepting stores consent and enables Crashlytics with no settle in between.
        activity.findViewById<View>(R.id.consentAccept).performClick()
        assertTrue(AppSettings.crashlyticsConsent)
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)
        assertEquals(View.GONE, card.visibility)

        shadowOf(activity).clickMenuItem(R.id.analyticsConsent)
        assertEquals(View.VISIBLE, card.visibility)
        activity.findViewById<View>(R.id.consentDecline).performClick()
        assertFalse(AppSettings.crashlyticsConsent)
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)

        // A fresh launch after a choice was made keeps the card hidden.
        assertEquals(View.GONE, launch().get().findViewById<View>(R.id.consentCard).visibility)
    }

    @Test
    fun tappingAThumbnailOpensTheEditor() {
        pictures()
        Host.grantStorage()
        val activity = launch().get()
        // Position 2 is o1.png, the second Recent tile; its uri goes to FilterActivity as the
        // intent data.
        activity.tap(2)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FilterActivity::class.java.name, started.component!!.className)
        assertEquals((activity.items[2] as ImageItem).uri, started.data)
    }

    @Test
    fun pickFromGalleryOpensThePickedImage() {
        val activity = launch().get()
        shadowOf(activity).clickMenuItem(R.id.action_gallery)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val picked = Uri.parse("content://media/external/images/media/3")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked, shadowOf(activity).nextStartedActivity.data)

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.message_image_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun takeAPhotoOpensTheCaptureOrDeletesIt() {
        val controller = launch()
        var activity = controller.get()
        shadowOf(activity).clickMenuItem(R.id.action_photo)
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val uri = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Starting the capture has already made exactly one capture_ file in Pictures/Pixelator
        // under the media root; single() fails on none or several.
        val file = File(media.root, "Pictures/Pixelator").listFiles()!!.single()
        assertTrue(file.name.startsWith("capture_"))

        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(uri, shadowOf(activity).nextStartedActivity.data)

        // After recreation the activity still answers the capture result with the same uri, so the
        // pending output survives a configuration change.
        activity = controller.recreate().get()
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(uri, shadowOf(activity).nextStartedActivity.data)
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null)
        assertFalse(file.exists())
    }

    @Test
    fun sendFeedbackOffersAnEmail() {
        val activity = launch().get()
        shadowOf(activity).clickMenuItem(R.id.action_feedback)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a SENDTO intent with a mailto uri for the app's address and a subject
        // carrying the version.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.fromParts("mailto", app.getString(R.string.email), null), mail.data)
        assertEquals("Pixelator feedback, version 3.0.6", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun reviewIsAskedOnceFromTheFourthLaunch() {
        // The ReviewManager counters live in a companion object and setUp leaves them alone, so
        // this test zeroes them along with the launch count.
        AppSettings.launchCount = 0
        ReviewManager.requests = 0
        ReviewManager.shown = 0
        // Each round runs an app start, which raises the count, then a launch; the flow is shown
        // from the fourth round on and only once, from one request.
        for (start in 1..5) {
            app.onCreate()
            launch()
            assertEquals(start, AppSettings.launchCount)
            assertEquals(if (start < 4) 0 else 1, ReviewManager.shown)
        }
        assertEquals(1, ReviewManager.requests)
        assertTrue(AppSettings.askedForReview)
    }
}

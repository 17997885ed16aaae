/*
 * Shows the device's images in a sectioned grid with a sticky header, a one-time crash-reporting
 * consent card, and actions to take a photo, pick one from the gallery, or open the filter screen
 * for a chosen image. onCreate builds the views first, then restores the pending camera Uri,
 * registers the two result helpers and starts observing the view model. Each UiState the view
 * model emits is applied by render: Loading and Loaded switch between the spinner and the grid,
 * and Empty triggers the storage permission flow. After a permission result the view model is
 * asked to refresh, closing that loop. Scrolling keeps the header's title, caret and offset in
 * step with the section at the top of the grid.
 */
package com.zaldevo.quickblur.ui.main

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import app.model.ImageItem
import app.model.TitleItem
import com.alago.quickblur.R
import com.zaldevo.quickblur.AppSettings
import com.zaldevo.quickblur.ui.ResultDispatchActivity
import com.zaldevo.quickblur.ui.filter.FilterActivity
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class MainActivity : ResultDispatchActivity(), CoroutineScope {

    private val viewModel: MainViewModel by viewModels()

    /**
     * Backs this activity's CoroutineScope with a main-thread scope; the review flow in onCreate
     * runs on lifecycleScope instead.
     */
    override val coroutineContext: CoroutineContext = MainScope().coroutineContext

    private val adapter = MainAdapter()
    /**
     * Assigned inside setupViews while the grid's layout manager is built; render and the header
     * click read it, so setupViews must run first.
     */
    private lateinit var gridLayoutManager: GridLayoutManager
    private val photoPicker = GalleryLauncher(2)
    private var photoUri: Uri? = null
    /**
     * Late-initialised because it needs the photo Uri restored from saved state in onCreate.
     */
    private lateinit var cameraHelper: CameraLauncher
    private lateinit var titleText: TextView
    private lateinit var titleCaret: ImageView

    /**
     * promptedConsent is set before applyCrashlyticsConsent runs, and the delayed transition is
     * started before the visibility change so the fade and bounds change animate the hiding.
     */
    private fun hideConsentCard() {
        AppSettings.promptedConsent = true
        applyCrashlyticsConsent()
        findViewById<CardView>(R.id.consentCard).let { card ->
            TransitionManager.beginDelayedTransition(
                card,
                TransitionSet().addTransition(Fade()).addTransition(ChangeBounds())
            )
        }
        findViewById<CardView>(R.id.consentCard).visibility = View.GONE
    }

    private fun setupViews() {
        findViewById<FrameLayout>(R.id.titleLayout).apply {
            titleText = findViewById(R.id.titleText)
            titleCaret = findViewById(R.id.titleCaret)
            // Tapping the sticky header toggles the section of the first visible grid position,
            // the same toggle a tap on a title row gives.
            setOnClickListener { adapter.toggleExpanded(gridLayoutManager.findFirstVisibleItemPosition()) }
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            itemAnimator = FadeItemAnimator()
            adapter = this@MainActivity.adapter.apply {
                setItemClickListener { _, _, position -> handleItemClick(position) }
            }
            setHasFixedSize(true)
            val columns = resources.getInteger(R.integer.image_columns)
            layoutManager =
                GridLayoutManager(this@MainActivity, columns).apply {
                    gridLayoutManager = this
                    // With columns = 3, a title row takes all 3 spans and fills a row alone, while
                    // each image takes 1 span, so three images share a row.
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // Section titles span the whole row
                            return if (this@MainActivity.adapter.getItemViewType(position) == MainAdapter.VIEW_TYPE_TITLE) columns else 1
                        }
                    }
                }

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // The header is recomputed on every scroll step, so its offset follows the next
                // section title pixel by pixel.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = updateTitleBar()
            })
        }

        // The card is shown only until the user has answered once. The menu's consent item can
        // show it again without resetting promptedConsent.
        findViewById<CardView>(R.id.consentCard).apply {
            visibility =
                if (AppSettings.promptedConsent) View.GONE
                else View.VISIBLE

            findViewById<TextView>(R.id.consentDecline).setOnClickListener {
                // The choice is stored before hideConsentCard, so applyCrashlyticsConsent runs
                // after the new value is already set.
                AppSettings.crashlyticsConsent = false
                hideConsentCard()
            }

            findViewById<TextView>(R.id.consentAccept).setOnClickListener {
                AppSettings.crashlyticsConsent = true
                hideConsentCard()
            }
        }

        setSupportActionBar(findViewById(R.id.toolbar))

        // Called here, before any images are loaded, so with an empty adapter the header starts
        // hidden.
        updateTitleBar()
    }

    private fun openGallery() {
        photoPicker.startForResult(this)
    }

    private fun openFilter(item: ImageItem) {
        startActivity(FilterActivity.createIntent(this, item.uri))
    }

    private fun handleItemClick(i: Int) {
        // Positions that are negative or at or past itemCount are ignored, so getItem is never
        // called out of range.
        if (i >= adapter.itemCount || i < 0) return
        when (val item = adapter.getItem(i)) {
            is ImageItem -> {
                when {
                    // An image carrying the show-more overlay expands its section instead of
                    // opening the filter; any other image opens the filter with its Uri.
                    item.showMoreOverlay -> {
                        // Just toggle details
                        adapter.toggleExpanded(i)
                    }
                    else -> {
                        // We are a normal view
                        openFilter(item)
                    }
                }
            }
            is TitleItem -> {
                adapter.toggleExpanded(i)
            }
        }
    }

    private fun render(state: MainViewModel.UiState) {
        when (state) {
            is MainViewModel.UiState.Loading -> {
                findViewById<CircularProgressIndicator>(R.id.loading).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            }
            is MainViewModel.UiState.Loaded -> {
                findViewById<CircularProgressIndicator>(R.id.loading).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                // The current span count is passed along with the images, so the adapter gets the
                // grid's column count.
                adapter.setImages(state.images, gridLayoutManager.spanCount)
            }
            is MainViewModel.UiState.Empty -> requestStoragePermissions()
        }
    }

    private fun showRationaleDialog() {
        PermissionDialog(this, 100).show()
    }

    private fun requestStoragePermissions() {
        // Nothing happens when both permissions are already granted. If either one is missing,
        // both are requested together under request code 100.
        if (
            ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // A direct request is made only while neither permission calls for a rationale.
            // Otherwise the dialog is shown in place of the system prompt.
            if (!shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE) &&
                !shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)
            ) {
                // The user hasn't seen our prompt yet.
                requestPermissions(
                    arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
                    100
                )
            } else {
                // The user declined our request, show a rationale
                showRationaleDialog()
            }
        }
    }

    private fun updateTitleBar() {
        if (adapter.itemCount == 0) {
            findViewById<FrameLayout>(R.id.titleLayout).visibility = View.GONE
            return
        }
        findViewById<FrameLayout>(R.id.titleLayout).visibility = View.VISIBLE
        // Children are visited in layout order, so index 0 is the top-most attached row, and its
        // section supplies the header's text, caret and clickability.
        findViewById<RecyclerView>(R.id.recyclerView).children.forEachIndexed { index, child ->
            val position = findViewById<RecyclerView>(R.id.recyclerView).getChildAdapterPosition(child)
            if (position >= 0 && position < adapter.itemCount) {
                val item = adapter.getItem(position)
                // Update the title, caret, etc if we are at the top
                if (index == 0) {
                    adapter.getSection(position)?.let { title ->
                        titleText.text = title.title
                        titleCaret.apply {
                            visibility = if (title.expandable) View.VISIBLE else View.GONE
                            // The caret's vertical scale is taken directly from the section's
                            // sortOrder.
                            scaleY = title.sortOrder
                        }
                        findViewById<FrameLayout>(R.id.titleLayout).isClickable = title.canExpand
                    }
                }
                if (item is TitleItem) {
                    // Only a section title whose top lies in [0, header height) pushes the header.
                    // The first such title ends the scan early, leaving the values set below
                    // untouched.
                    if (child.top < findViewById<FrameLayout>(R.id.titleLayout).height && child.top >= 0) {
                        // Object is top down overlaying our header
                        val newOffset =
                            (child.top - findViewById<FrameLayout>(R.id.titleLayout).height).toFloat()
                        // The header moves up by the overlap and fades twice as fast. With height
                        // 100 and child.top 80, the offset is -20 and the alpha is 1 + 2 × (-0.2)
                        // = 0.6. At child.top 50 the alpha reaches 0.
                        val alpha =
                            1 + 2 * (newOffset / findViewById<FrameLayout>(R.id.titleLayout).height)
                        findViewById<FrameLayout>(R.id.titleLayout).translationY = newOffset
                        findViewById<FrameLayout>(R.id.titleLayout).elevation = 0f
                        titleText.alpha = alpha
                        titleCaret.alpha = alpha
                        return
                    }
                }
            }
        }
        // Catch all
        titleCaret.alpha = 1f
        titleText.alpha = 1f
        // When no title is overlapping, the header returns to its resting place, fully opaque and
        // raised by the title_elevation dimension.
        findViewById<FrameLayout>(R.id.titleLayout).translationY = 0f
        findViewById<FrameLayout>(R.id.titleLayout).elevation =
            resources.getDimensionPixelSize(R.dimen.title_elevation).toFloat()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupViews()

        // The Uri saved under "path" is restored before CameraLauncher is built, because it is
        // passed to the constructor.
        photoUri = savedInstanceState?.getString("path")?.let { Uri.parse(it) }
        cameraHelper =
            CameraLauncher(
                1,
                this,
                photoUri
            )
        // Both helpers are registered with ResultDispatchActivity, which handles result
        // dispatching for them.
        registerResultHelper(cameraHelper)
        registerResultHelper(photoPicker)

        // Initialize the view models observing our data
        viewModel.getImages().observe(this, this::render)

        // The review prompt runs only from the fourth launch onward and only until askedForReview
        // is set. The flag is set only when requestReview succeeds, so a failed request is tried
        // again on a later launch.
        lifecycleScope.launch {
            // Ensure that we only ask for review after our 3rd launch
            if (AppSettings.launchCount <= 3 || AppSettings.askedForReview) return@launch
            val manager = ReviewManagerFactory.create(this@MainActivity)
            val request = runCatching { manager.requestReview() }
            if (request.isSuccess) {
                request.getOrNull()?.let {
                    manager.launchReview(this@MainActivity, it)
                }
                AppSettings.askedForReview = true
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_photos, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle presses on the action bar items
        return when (item.itemId) {
            R.id.action_photo -> {
                // A fresh capture Uri is created for each photo and kept in photoUri, so
                // onSaveInstanceState can store it.
                val uri = cameraHelper.createCaptureUri()
                cameraHelper.startForResult(this, uri)
                photoUri = uri
                true
            }
            R.id.action_gallery -> {
                openGallery()
                true
            }
            R.id.action_feedback -> {
                // A SENDTO intent with a mailto Uri built from the R.string.email resource is
                // shown through a chooser. The subject is the feedback string followed by a fixed
                // suffix.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.fromParts("mailto", getString(R.string.email), null)
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_feedback) + "3.0.6")
                }
                startActivity(Intent.createChooser(intent, getString(R.string.title_send_feedback)))
                true
            }
            R.id.analyticsConsent -> {
                findViewById<CardView>(R.id.consentCard).let { card ->
                    TransitionManager.beginDelayedTransition(
                        card,
                        TransitionSet().addTransition(Fade()).addTransition(ChangeBounds())
                    )
                }
                findViewById<CardView>(R.id.consentCard).visibility = View.VISIBLE
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, which belongs to WRITE_EXTERNAL_STORAGE since it
        // was requested first. Either way the view model is asked to refresh afterwards.
        if (requestCode == 100) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showRationaleDialog()
            }
            viewModel.refreshIfPermitted()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is written when no capture is pending, and onCreate then restores null.
        photoUri?.toString()?.let {
            outState.putString(
                "path",
                it
            )
        }
        super.onSaveInstanceState(outState)
    }
}

/*
 * Hosts the blur editor. It reads the image Uri from the launching Intent, asks the shared
 * FilterViewModel to load it, and renders each state as dialogs, toasts or snackbars. Toolbar
 * buttons switch the FilterFragment tool mode, and the spinner sets the fragment's blur scale.
 * Menu items send undo, save, share and reset to the view model. Button and spinner callbacks use
 * filterFragment, so the fragment must be created or found by tag in onCreate before they run.
 */
package com.zaldevo.quickblur.ui.filter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.alago.quickblur.R
import com.zaldevo.quickblur.ImageUtils
import com.zaldevo.quickblur.progressDialog
import com.zaldevo.quickblur.ui.filter.FilterViewModel.FilterState as State
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_filter.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class FilterActivity : AppCompatActivity(),
    AdapterView.OnItemSelectedListener, CoroutineScope by MainScope() {
  /**
   * Multiplier for spinner values; for example, value 3 gives 3 / 10 * 0.1 = 0.03.
   */
  private val blurScale = 0.1f

  /**
   * Assigned as Booleans by render and onStop, which switch these on and off by state.
   */
  private var loadingProgressDialog by progressDialog(
      messageRes = R.string.message_loading)
  private var savingProgressDialog by progressDialog(
      messageRes = R.string.message_saving)

  private val viewModel: FilterViewModel by viewModels()

  private lateinit var adapter: BlurSizeAdapter
  private lateinit var filterFragment: FilterFragment
  private lateinit var imageUri: Uri

  companion object {
    /**
     * The image Uri travels as the Intent data, which onCreate reads back.
     */
    fun createIntent(context: Context, imageUri: Uri) = Intent(context, FilterActivity::class.java).also { intent ->
      intent.data = imageUri
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_filter)

    // Without a Uri, onCreate returns right after the toast, before the view model load and any
    // view setup.
    imageUri = intent.data ?: run {
      Toast.makeText(this, "Unable to load image!", Toast.LENGTH_LONG).show()
      return
    }

    viewModel.load(imageUri)

    // The activity is the lifecycle owner here, and StateObserver passes each state to render.
    viewModel.state.observe(this, StateObserver(::render))

    // The adapter gets the range 1..10; position 2 is the initial selection.
    adapter = BlurSizeAdapter(this, 1..10)

    val spinner = findViewById<Spinner>(R.id.blurSizeSpinner)
    spinner.adapter = adapter
    spinner.setSelection(2)
    spinner.onItemSelectedListener = this

    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // Tapping the tool that is already active shows a help toast; either way the mode is set and
    // highlights are refreshed.
    buttonBlur.setOnClickListener {
      if (filterFragment.mode == FilterFragment.MODE_RECTANGLE_BLUR)
        Toast.makeText(this, R.string.message_blur_help, Toast.LENGTH_SHORT).show()
      filterFragment.mode = FilterFragment.MODE_RECTANGLE_BLUR
      refreshToolButtons()
    }

    buttonPan.setOnClickListener {
      filterFragment.mode = FilterFragment.MODE_PAN
      refreshToolButtons()
    }

    buttonFreeform.setOnClickListener {
      if (filterFragment.mode == FilterFragment.MODE_FREEFORM_BLUR)
        Toast.makeText(this, R.string.message_blur_help, Toast.LENGTH_SHORT).show()
      filterFragment.mode = FilterFragment.MODE_FREEFORM_BLUR
      refreshToolButtons()
    }

    fun attachFragment() {
      supportFragmentManager.beginTransaction()
          .add(R.id.frameLayoutBlurHolder, filterFragment, "fragment")
          .commit()
    }

    // On first creation the fragment is built and added under the tag "fragment". After recreation
    // the FragmentManager has already restored it, so it is found by that tag instead of adding a
    // second copy.
    if (savedInstanceState == null) {
      filterFragment = FilterFragment.newInstance()
      attachFragment()
    } else {
      filterFragment = supportFragmentManager.findFragmentByTag("fragment") as FilterFragment
    }

    // Only rectangle and pan are highlighted here, while refreshToolButtons handles all three
    // modes.
    when (filterFragment.mode) {
      FilterFragment.MODE_RECTANGLE_BLUR -> buttonBlur.isSelected = true
      FilterFragment.MODE_PAN -> buttonPan.isSelected = true
    }
  }

  private fun render(state: State) {
    // Idle turns the loading dialog on and Loading turns the saving dialog on; every other state
    // turns both off.
    loadingProgressDialog = state is State.Idle
    savingProgressDialog = state is State.Loading

    when (state) {
      is State.Error -> {
        Toast.makeText(this, "Unable to load image!", Toast.LENGTH_LONG).show()
        finish()
      }

      is State.Saved -> {
        // With a null Uri the state's error text is shown in place of the snackbar.
        val imageUri = state.uri
        if (imageUri != null) {
          val snackbar =
              Snackbar.make(findViewById<View>(R.id.frameLayoutBlurHolder), R.string.message_saved, Snackbar.LENGTH_LONG)
          snackbar.setAction(getString(R.string.action_view)) {
            if (!ImageUtils.viewImage(this@FilterActivity, imageUri)) {
              Toast.makeText(this@FilterActivity, "No gallery available", Toast.LENGTH_SHORT).show()
            }
          }
          snackbar.show()
        } else {
          Toast.makeText(this@FilterActivity, state.error, Toast.LENGTH_SHORT).show()
        }
      }

      is State.Share -> {
        // A toast with the error appears when the Uri is null or when shareImage returns false.
        if (state.uri == null || !ImageUtils.shareImage(this, state.uri)) {
          Toast.makeText(this, state.error, Toast.LENGTH_SHORT).show()
        }
      }
      else -> {}
    }
  }

  /**
   * viewModel.reset is reached only through the Yes button of this confirmation.
   */
  private fun showUndoAllDialog() {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(R.string.title_undo_all)
    builder.setMessage(R.string.message_undo_all)
    builder.setPositiveButton(R.string.button_yes) { dialog, _ ->
      dialog.dismiss()
      viewModel.reset()
    }
    builder.setNegativeButton(R.string.button_no, DismissOnClickListener)
    builder.show()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_main, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // Position maps to an adapter value, then to a scale; for example, value 5 gives 5 / 10 * 0.1
    // = 0.05 for the fragment.
    filterFragment.setScale(adapter.valueAt(position) / 10f * blurScale)
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {}

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
        return true
      }

      R.id.action_undo -> {
        viewModel.undo()
        return true
      }

      R.id.action_save -> {
        viewModel.save()
        return true
      }

      R.id.action_share -> {
        viewModel.share()
        return true
      }

      R.id.action_delete -> {
        showUndoAllDialog()
        return true
      }
    }

    return super.onOptionsItemSelected(item)
  }

  /**
   * Both dialog flags are cleared before super.onStop, whatever the current state is.
   */
  override fun onStop() {
    loadingProgressDialog = false
    savingProgressDialog = false
    super.onStop()
  }

  /**
   * Clears all three highlights first, so only the button matching the current mode ends up
   * selected.
   */
  private fun refreshToolButtons() {
    // first clear button states
    buttonBlur.isSelected = false
    buttonPan.isSelected = false
    buttonFreeform.isSelected = false

    // then set state of selected button
    when (filterFragment.mode) {
      FilterFragment.MODE_PAN -> buttonPan.isSelected = true
      FilterFragment.MODE_RECTANGLE_BLUR -> buttonBlur.isSelected = true
      FilterFragment.MODE_FREEFORM_BLUR -> buttonFreeform.isSelected = true
    }
  }

  /**
   * A stateless singleton used as the No button handler.
   */
  private object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
      dialog.dismiss()
    }
  }
}

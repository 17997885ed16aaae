/*
 * Shows the image in resizableImage and turns touch gestures into blur operations for the
 * activity-scoped FilterViewModel. In rectangle mode, the drag from the first touch to the current
 * point defines a RectBlurFilter. In freeform mode, each point extends a PointPath wrapped in a
 * PathFilter. Down and move events preview the operation, while the end of a gesture commits it
 * and resets the gesture state. Image states are drawn, and only the first image after each view
 * creation is fitted to the view.
 */
package com.zaldevo.quickblur.ui.filter

import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.filter.BlurOperation
import app.filter.PathFilter
import app.filter.PointPath
import app.filter.RectBlurFilter
import bitmap.ImageUtils
import com.alago.quickblur.R
import com.zaldevo.quickblur.ui.filter.FilterViewModel.FilterState as State
import kotlinx.android.synthetic.main.fragment_filterable_image.*

class FilterFragment : Fragment() {
  companion object {
    const val MODE_RECTANGLE_BLUR = 0
    const val MODE_PAN = 1
    const val MODE_FREEFORM_BLUR = 2

    fun newInstance() = FilterFragment()
  }

  // Start of the current gesture in image coordinates; null between gestures.
  private var startPoint: PointF? = null
  private var currentShape: PointPath? = null
  // A single PointF that is overwritten on every touch event.
  private val currentPoint = PointF()
  // Set from the activity's spinner and read whenever a filter is built.
  private var scale = 0.1f

  // Public so the activity can switch tools; checked on every touch.
  var mode = MODE_RECTANGLE_BLUR

  private var imageLoaded = false

  // activityViewModels gives the same instance FilterActivity uses, so states and actions are
  // shared between the two.
  private val viewModel: FilterViewModel by activityViewModels()

  fun setScale(value: Float) {
    scale = value
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.fragment_filterable_image, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Reset so the first image after a new view is fitted again.
    imageLoaded = false
    resizableImage.setOnTouchListener(onTouchListener)
    viewModel.state.observe(viewLifecycleOwner, Observer(::renderFromState))
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  private val onTouchListener = object : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean = when {
      // In pan mode this returns false and leaves the event unconsumed by this listener.
      isSelectionActive -> true.also { forwardTouch(event) }
      else -> false
    }
  }

  val isSelectionActive get() = (mode == MODE_FREEFORM_BLUR || mode == MODE_RECTANGLE_BLUR)

  /**
   * Accepts touch notifications and optionally forms a filter.
   * @param event Motion event.
   */
  private fun forwardTouch(event: MotionEvent) {
    if (resizableImage.drawable == null)
    // No drawable, ResizableImage has not been initialized
      return

    // The first event of a gesture fixes the start point, and later events keep it.
    if (startPoint == null) {
      startPoint = PointF().also { resizableImage.toImageCoords(it, event.x, event.y) }
    }

    if (mode == MODE_FREEFORM_BLUR && currentShape == null) {
      // A freeform path begins at the start point.
      currentShape = PointPath().also { newPath -> startPoint?.let { newPath.addPoint(it.x, it.y) } }
    }

    resizableImage.toImageCoords(currentPoint, event.x, event.y)
    var op: BlurOperation? = null

    if (mode == MODE_RECTANGLE_BLUR) {
      // The rectangle spans the start and current points; zero width or height, as from a tap or a
      // straight line, yields no operation.
      val rectf = ImageUtils.toRectF(startPoint!!, currentPoint)
      if (rectf.width() > 0 && rectf.height() > 0) {
        op = RectBlurFilter(rectf, scale)
      }
    }

    if (mode == MODE_FREEFORM_BLUR) {
      currentShape?.addPoint(currentPoint.x, currentPoint.y)
      // The filter receives copy() of the path rather than the live currentShape.
      currentShape?.copy()?.run { op = PathFilter(this, scale) }
    }

    // On down and move, the operation is passed to previewAction. Only up, outside or cancel passes
    // it to addAction and clears the gesture, so the next touch starts a new shape.
    when (event.action) {
      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_OUTSIDE,
      MotionEvent.ACTION_CANCEL -> {
        if (op != null) {
          viewModel.addAction(op!!)
        }
        startPoint = null
        currentShape = null
      }

      MotionEvent.ACTION_DOWN,
      MotionEvent.ACTION_MOVE ->
        if (op != null) {
          viewModel.previewAction(op!!)
        }
    }
  }

  private fun renderFromState(state: State) {
    when (state) {
      is State.Image -> {
        resizableImage.setImageBitmap(state.image)
        if (!imageLoaded) {
          // Later images replace the bitmap without refitting the view.
          resizableImage.scheduleFitToView()
          imageLoaded = true
        }
      }
      else -> {}
    }
  }
}

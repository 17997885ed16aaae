// Stand-in for the views that the Kotlin Android Extensions compiler plugin generated for
// fragment_filterable_image.xml; that plugin is gone since Kotlin 1.8, so this looks the view up
// by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_filterable_image

import androidx.fragment.app.Fragment
import com.alago.quickblur.R
import com.zaldevo.quickblur.ui.view.ResizableImage

val Fragment.resizableImage: ResizableImage get() = requireView().findViewById(R.id.resizableImage)

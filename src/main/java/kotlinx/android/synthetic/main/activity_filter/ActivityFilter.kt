// Stand-in for the views that the Kotlin Android Extensions compiler plugin generated for
// activity_filter.xml; that plugin is gone since Kotlin 1.8, so these look the views up by id.
package kotlinx.android.synthetic.main.activity_filter

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.alago.quickblur.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.buttonBlur: View get() = findViewById(R.id.buttonBlur)
val Activity.buttonPan: View get() = findViewById(R.id.buttonPan)
val Activity.buttonFreeform: View get() = findViewById(R.id.buttonFreeform)

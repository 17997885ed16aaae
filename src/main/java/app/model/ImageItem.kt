package app.model

import android.net.Uri
import java.io.File

data class ImageItem(
    val uri: Uri,
    val name: String,
    val path: String,
    val dateAdded: Long,
    val showMoreOverlay: Boolean = false
) : ListItem {
    /**
     * The folder holding the picture, e.g. "Camera" for /storage/DCIM/Camera/a.jpg; it names the
     * section the picture goes in.
     */
    val firstSegment: String
        get() = File(path).parentFile?.name ?: ""
}

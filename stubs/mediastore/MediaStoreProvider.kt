// Stand-in for the device's media store (authority "media"), which Robolectric has none of: the
// pictures are the image files under root, one row each. The start and the tests register it
// with Robolectric and point root at a folder.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    var root: File = File("target/media")
    private val ids = LinkedHashMap<File, Long>()
    private var lastId = 0L

    override fun onCreate() = true

    private fun scan(): List<File> = root.walk()
        .filter { it.isFile && it.extension.lowercase() in IMAGE_TYPES }
        .sortedBy { it.path }
        .onEach { file -> ids.getOrPut(file) { ++lastId } }
        .toList()

    /** The file of a known id; the folder is walked again only for an id not seen yet. */
    private fun fileOf(uri: Uri): File? {
        val id = ContentUris.parseId(uri)
        fun known() = ids.entries.firstOrNull { it.value == id }?.key
        return known() ?: scan().let { known() }
    }

    private fun row(file: File): Map<String, Any> = mapOf(
        MediaStore.MediaColumns._ID to ids.getValue(file),
        MediaStore.MediaColumns.DISPLAY_NAME to file.name,
        MediaStore.MediaColumns.DATE_ADDED to file.lastModified() / 1000,
        MediaStore.MediaColumns.DATA to file.absolutePath
    )

    /**
     * Ignores uri, selection and selectionArgs and returns every image under root, unlike the
     * platform media store, which filters rows by them.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val columns = projection ?: COLUMNS
        var rows = scan().map(::row)
        // "column [ASC|DESC]", as the callers ask
        sortOrder?.trim()?.split(Regex("\\s+"))?.let { order ->
            rows = rows.sortedWith(compareBy { it[order[0]] as Comparable<*>? })
            if (order.getOrNull(1).equals("DESC", ignoreCase = true)) rows = rows.reversed()
        }
        return MatrixCursor(columns).apply {
            rows.forEach { row -> addRow(columns.map { row[it] }) }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val folder = File(root, values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "")
        val file = File(folder, values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null)
        if (!folder.mkdirs() && !folder.isDirectory) return null
        file.createNewFile()
        scan()
        return ContentUris.withAppendedId(uri, ids.getValue(file))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val file = fileOf(uri) ?: return 0
        ids.remove(file)
        return if (file.delete()) 1 else 0
    }

    /**
     * Changes nothing and returns 0, where the platform media store updates the matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * Reports image/jpeg for every uri, png files included, where the platform media store gives
     * each row's own MIME type.
     */
    override fun getType(uri: Uri): String = "image/jpeg"

    companion object {
        private val IMAGE_TYPES = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        private val COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATA
        )
    }
}

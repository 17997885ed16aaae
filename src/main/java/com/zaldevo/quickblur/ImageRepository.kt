/*
 * Loads shared-storage images from MediaStore, newest first, and groups them by each item's
 * firstSegment. getImages runs the query on the IO dispatcher and builds one ImageItem per row.
 * getBucketedImages calls it from Default and puts the full list first, under Recent.
 */
package com.zaldevo.quickblur

import android.content.Context
import android.provider.MediaStore
import app.model.ImageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageRepository {

    suspend fun getImages(context: Context): ArrayList<ImageItem> = withContext(Dispatchers.IO) {

        val images = arrayListOf<ImageItem>()

        val exStoreImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val order = "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        // A null projection asks for every column. A null cursor or an empty result leaves the
        // list empty, and use closes the cursor either way.
        context.contentResolver.query(exStoreImageUri, null, null, null, order)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                        // missing.
                        val columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                        // Example: row id 42 gives the external images content URI with /42
                        // appended.
                        val imageUri = exStoreImageUri
                            .buildUpon()
                            .appendEncodedPath(cursor.getLong(columnIndexId).toString())
                            .build()

                        val columnIndexName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                        val imageName = cursor.getString(columnIndexName) ?: ""

                        val columnIndexDateAdded = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
                        val imageAdded = cursor.getLong(columnIndexDateAdded)

                        val columnIndexPath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                        val imagePath = cursor.getString(columnIndexPath)

                        images.add(ImageItem(imageUri, imageName, imagePath, imageAdded))

                    } while (cursor.moveToNext())
                }
            }

        return@withContext images
    }

    suspend fun getBucketedImages(context: Context): HashMap<String, ArrayList<ImageItem>> =
        withContext(Dispatchers.Default) {
            val images = getImages(context)
            // LinkedHashMap keeps insertion order, so Recent stays the first key when the map is
            // iterated.
            val bucketed = LinkedHashMap<String, ArrayList<ImageItem>>()
            bucketed["Recent"] = images

            // Sort each image into the bucket of its segment, creating buckets as needed
            for (item in images) {
                // Each image therefore appears twice: once in Recent and once in its own segment's
                // bucket.
                bucketed.getOrPut(item.firstSegment) { arrayListOf() }.add(item)
            }

            return@withContext bucketed
        }
}

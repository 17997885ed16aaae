/*
 * Holds the main screen's image state as LiveData moving through Loading, Empty and Loaded. The
 * state reloads whenever it gains an active observer. Without both storage permissions a reload
 * sets Empty at once. Otherwise it sets Loading, fetches bucketed images from the repository in
 * viewModelScope, and publishes one ImageSource per bucket. refreshIfPermitted lets the screen
 * retry once permissions are granted, reloading only from Empty.
 */
package com.zaldevo.quickblur.ui.main

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zaldevo.quickblur.ImageRepository
import kotlinx.coroutines.launch
import app.model.ImageItem

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val images: LiveData<UiState>
    private val application = getApplication<Application>()

    /**
     * Content equality over name and image list lets two Loaded states compare equal when they
     * hold the same images.
     */
    class ImageSource(val sourceName: String, val images: List<ImageItem>) {
        override fun equals(other: Any?): Boolean {
            return (this === other) || (other is ImageSource) && sourceName == other.sourceName && images == other.images
        }

        override fun hashCode(): Int {
            return sourceName.hashCode() * 31 + images.hashCode()
        }

        override fun toString(): String {
            return "ImageSource(sourceName=$sourceName, images=$images)"
        }
    }

    sealed class UiState {
        object Loading : UiState()
        object Empty : UiState()
        class Loaded(val images: List<ImageSource>) : UiState() {
            override fun equals(other: Any?): Boolean {
                return (this === other) || (other is Loaded && images == other.images)
            }

            override fun hashCode(): Int {
                return images.hashCode()
            }

            override fun toString(): String {
                return "Images(images=$images)"
            }
        }
    }


    private fun hasStoragePermission(): Boolean {
        return application.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && application.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    fun getImages(): LiveData<UiState> = images

    fun refreshImages(sourceName: String? = null) {
        if (!hasStoragePermission()) {
            // Empty is only set here, meaning missing permission, which is the state
            // refreshIfPermitted checks before retrying.
            stateData.value = UiState.Empty
            return
        }
        viewModelScope.launch {
            stateData.value = UiState.Loading
            val repoImages =
                ImageRepository.getBucketedImages(application.applicationContext)
            // Each map entry becomes one ImageSource named by its key, in the map's iteration
            // order.
            stateData.value = UiState.Loaded(repoImages.map { ImageSource(it.key, it.value) })
        }
    }

    fun refreshIfPermitted() {
        if (stateData.value is UiState.Empty && hasStoragePermission()) {
            refreshImages()
        }
    }

    // Loads the images as soon as the state gets an active observer
    private val stateData = object : MutableLiveData<UiState>(UiState.Loading) {
        // Runs each time the active observer count goes from zero to one, so returning to the
        // screen reloads the images.
        override fun onActive() {
            super.onActive()
            refreshImages()
        }
    }

    init {
        // stateData is declared below images, but Kotlin runs property initializers and init
        // blocks in source order, so it is already set when this block runs.
        images = stateData
    }
}

package com.zaldevo.quickblur.ui.main

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.a_2
import androidx.lifecycle.c0_2
import androidx.lifecycle.v_2
import com.zaldevo.quickblur.ImageRepository
import kotlinx.coroutines.launch
import app.model.ImageItem

class MainViewModel(application: Application) : a_2(application) {
    private val images: LiveData<UiState>
    private val application = g<Application>()

    /**
     * Equality on name and images lets an unchanged reload compare equal to the previous one.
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
        // Both read and write must be granted; lacking either yields Empty.
        return application.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && application.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    fun getImages(): LiveData<UiState> = images

    fun refreshImages(sourceName: String? = null) {
        if (!hasStoragePermission()) {
            // Empty without loading, so refreshIfPermitted can retry once access is granted.
            stateData.k(UiState.Empty)
            return
        }
        c0_2.a(this).launch {
            // Loading is set first so observers see progress while the repository is queried.
            stateData.k(UiState.Loading)
            val repoImages =
                ImageRepository.getBucketedImages(application.applicationContext)
            // Each map entry becomes one section, named by its key.
            stateData.k(UiState.Loaded(repoImages.map { ImageSource(it.key, it.value) }))
        }
    }

    fun refreshIfPermitted() {
        // Retries only from Empty, so a loading or loaded state is not reloaded.
        if (stateData.e() is UiState.Empty && hasStoragePermission()) {
            refreshImages()
        }
    }

    // Loads the images as soon as the state gets an active observer
    private val stateData = object : v_2<UiState>(UiState.Loading) {
        override fun h() {
            super.h()
            refreshImages()
        }
    }

    init {
        // Property initializers run in declaration order, so stateData is already set here.
        images = stateData
    }
}

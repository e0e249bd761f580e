/*
 * Lets the user take a photo with the camera or pick one from the gallery, then turns the returned
 * data into a result the caller can show or upload. The dialog starts an activity for result on
 * the given fragment or activity, with request code 5003 for the camera and 5004 for the gallery.
 * The host must then pass its onActivityResult arguments to getImageFromActivityResult. The camera
 * writes into one shared cache file through a FileProvider URI. The decoder uses that same URI to
 * recognise a camera shot, read its EXIF rotation and delete the file afterwards.
 */
package com.jalverel.helpontour.Misc

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.App
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.R
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.io.File

class ImagePicker(private val activity: MainActivity) {
    private val file = File(App.context.cacheDir, "image.tmp")
    /**
     * getUriForFile throws IllegalArgumentException when no provider with this authority covers
     * the cache file, so building the picker would fail.
     */
    private val uri = FileProvider.getUriForFile(activity, "com.example.first_artist.provider", file)
    private val permissionsManager = PermissionManager(activity)

    interface PickerResult {}
    class BitmapImage(val bitmap: Bitmap) : PickerResult
    class GifImage(val data: ByteArray, val width: Int, val height: Int) : PickerResult

    fun showPickerDialog(fragment: Fragment, title: String?) {
        showPickerDialogOnFragmentOrActivity(fragment, title)
    }

    fun showPickerDialog(activity: Activity, title: String?) {
        showPickerDialogOnFragmentOrActivity(activity, title)
    }

    fun getImageFromActivityResult(requestCode: Int, resultCode: Int, data: Intent?): PickerResult? {
        // 5003: camera request, 5004: gallery request
        if (resultCode == Activity.RESULT_OK && (requestCode == 5003 || requestCode == 5004)) {
            // Camera shots are read back from the shared uri they were written to through
            // EXTRA_OUTPUT; gallery picks use the content URI in the returned intent.
            val fileUri = if (requestCode == 5003) uri else data?.data

            if (fileUri != null) {
                val result = getNormalizedBitmap(fileUri)

                // The file is removed once decoded; after a gallery pick it may never have been
                // created, hence the check.
                if (file.exists()) {
                    file.delete()
                }

                return result
            }
        }

        return null
    }

    private fun showPickerDialogOnFragmentOrActivity(fragmentOrActivity: Any, title: String?) {
        val options = arrayOf(
                activity.getString(R.string.profile_select_avatar_camera),
                activity.getString(R.string.profile_select_avatar_gallery)
        )

        AlertDialog.Builder(activity).setTitle(title).setItems(options) { di, item ->
            when (item) {
                0 -> {
                    if(permissionsManager.isCameraPermissionsGranted()) {
                        takePictureFromCamera(fragmentOrActivity)
                    }else{
                        permissionsManager.requestCameraPermissions { takePictureFromCamera(fragmentOrActivity) }
                    }
                }
                1 -> takePictureFromLibrary(fragmentOrActivity)
            }
            di.dismiss()
        }.setNegativeButton(R.string.profile_select_avatar_cancel) {
            di, _ ->
                di.dismiss()
        }.create().show()
    }

    private fun takePictureFromLibrary(fragmentOrActivity: Any) {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        // Starting from the fragment sends the result to the fragment's onActivityResult rather
        // than the activity's; for any other type nothing is started.
        if (fragmentOrActivity is Fragment) {
            fragmentOrActivity.startActivityForResult(galleryIntent, 5004)
        } else if (fragmentOrActivity is Activity) {
            fragmentOrActivity.startActivityForResult(galleryIntent, 5004)
        }
    }

    internal fun takePictureFromCamera(fragmentOrActivity: Any) {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

        if (fragmentOrActivity is Fragment) {
            fragmentOrActivity.startActivityForResult(cameraIntent, 5003)
        } else if (fragmentOrActivity is Activity) {
            fragmentOrActivity.startActivityForResult(cameraIntent, 5003)
        }
    }

    /**
     * Returns null when getBitmap gives null or a GIF's bytes can't be read. Example: a camera
     * shot tagged ORIENTATION_ROTATE_90 comes back rotated by 90 degrees, while untagged shots and
     * gallery bitmaps keep the decoded pixels.
     */
    private fun getNormalizedBitmap(uri: Uri): PickerResult? {
        val bitmap = MediaStore.Images.Media.getBitmap(App.context.contentResolver, uri) ?: return null
        val result: PickerResult?

        if (uri == this.uri) {
            val exif = ExifInterface(file.absolutePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

            val rotatedBitmap = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> TransformationUtils.rotateImage(bitmap, 90)
                ExifInterface.ORIENTATION_ROTATE_180 -> TransformationUtils.rotateImage(bitmap, 180)
                ExifInterface.ORIENTATION_ROTATE_270 -> TransformationUtils.rotateImage(bitmap, 270)
                else -> bitmap
            }

            result = BitmapImage(rotatedBitmap)
        } else if (App.context.contentResolver.getType(uri) == "image/gif") {
            val byteArray = App.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }

            result = if (byteArray != null) {
                GifImage(byteArray, bitmap.width, bitmap.height)
            } else {
                null
            }
        } else {
            result = BitmapImage(bitmap)
        }

        return result
    }

}

/*
 * Drives ImagePicker through its chooser dialog under Robolectric, then feeds made-up activity
 * results back into getImageFromActivityResult. Each picker test calls choose() first. It clears
 * FileProvider's static path cache, launches the activity, builds a picker and clicks a dialog
 * item, and the intent that click starts is read from the activity shadow. Bitmap sizes come from
 * Robolectric's width-and-height hints for a uri, not from file contents.
 */
package com.jalverel.helpontour

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.jalverel.helpontour.Misc.AppSettings
import com.jalverel.helpontour.Misc.ImagePicker
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory.provideWidthAndHeightHints
import java.io.File

class ImagePickerTest : BackendTest() {
    private lateinit var picker: ImagePicker
    /**
     * Each read pops the next recorded start from Robolectric's queue, so two reads give different
     * intents; the camera test keeps its capture start in a local for this reason.
     */
    private val request get() = shadowOf(activity).nextStartedActivityForResult

    private fun choose(item: Int) {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        launch(null)
        picker = ImagePicker(activity)
        picker.showPickerDialog(activity, "Avatar")
        shadowOf(latestDialog).clickOnItem(item)
    }

    /**
     * Two hex digits make one byte, so a 26-character string gives a 13-byte file, the size the
     * GIF check expects.
     */
    private fun file(name: String, hex: String) = File(activity.cacheDir, name).apply { writeBytes(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) }

    @Test
    fun picksGalleryImageOrGifUnlessCancelled() {
        choose(1)
        assertEquals(Intent.ACTION_PICK to 5004, request.run { intent.action to requestCode })
        val png = Uri.fromFile(File(activity.cacheDir, "photo.png"))
        // No file is ever written for this uri; the hint alone supplies the 4 by 2 size whose
        // width is checked.
        provideWidthAndHeightHints(png, 4, 2)
        assertEquals(4, (picker.getImageFromActivityResult(5004, RESULT_OK, Intent().setData(png)) as ImagePicker.BitmapImage).bitmap.width)
        // Without this mapping Robolectric's MimeTypeMap has no gif extension, so the content uri
        // would not report image/gif.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("gif", "image/gif")
        val gif = FileProvider.getUriForFile(activity, "com.example.first_artist.provider", file("a.gif", "4749463839610100010000003B"))
        provideWidthAndHeightHints(gif, 1, 1)
        assertEquals(13, (picker.getImageFromActivityResult(5004, RESULT_OK, Intent().setData(gif)) as ImagePicker.GifImage).data.size)
        // A cancelled result and an unknown request code both give null, even with valid data.
        assertNull(picker.getImageFromActivityResult(5004, RESULT_CANCELED, Intent().setData(gif)))
        assertNull(picker.getImageFromActivityResult(42, RESULT_OK, Intent().setData(gif)))
    }

    @Test
    fun cameraAsksPermissionThenRotatesPhotoByExif() {
        choose(0)
        // Activity.requestPermissions is itself recorded as a start-for-result, here with code
        // 5005.
        assertEquals(5005, request.requestCode)
        assertEquals(CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Robolectric shows no permission dialog, so the grant and then the callback are delivered
        // by hand before the capture intent appears.
        shadowOf(activity.application).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(5005, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        val capture = request
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 5003, capture.intent.action to capture.requestCode)
        provideWidthAndHeightHints(capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT), 4, 2)
        file("image.tmp", "FFD8FFE10022457869660000" + "4D4D002A00000008" + "0001011200030000000100060000" + "00000000FFD9")
        // The capture result carries no data intent, since the photo is written to the
        // EXTRA_OUTPUT uri.
        val image = picker.getImageFromActivityResult(5003, RESULT_OK, null) as ImagePicker.BitmapImage
        // The 4 by 2 hint comes back as 2 by 4, so the picker turned the photo a quarter turn.
        assertEquals(2 to 4, image.bitmap.width to image.bitmap.height)
    }

    @Test
    fun readsHiddenCountriesAndSubscriptionMethod() {
        assertEquals(0, AppSettings().getIsoCodesOfHiddenCountries().size)
        assertEquals(SubscriptionMethod.IN_APP_PURCHASE, ArtistConfig.shared.subscriptionMethod)
        // getFromValue maps this spelling to no method.
        assertNull(SubscriptionMethod.getFromValue("In-App-Purchase"))
    }
}

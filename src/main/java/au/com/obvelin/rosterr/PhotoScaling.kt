/*
 * Turns a picked image URI into an upright, size-limited JPEG under the account's storage root.
 * The bytes are read once, then decoded, scaled, rotated from their EXIF tag and written out.
 */
package au.com.obvelin.rosterr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downscales the picked photo to at most 2400px on its long side, applies EXIF rotation and stores it as JPEG.
internal suspend fun AppModel.scalePhoto(uri: Uri, auth: String): File = withContext(Dispatchers.Default) {
    // The bytes are read up front so one buffer feeds both the decoder and the EXIF reader.
    val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("This photo could not be read.")
    val source = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: error("This image format is not supported.")
    // The scale is capped at 1: 4000x3000 gives 0.6 and becomes 2400x1800, while 1200x800 stays
    // unchanged.
    val scale = minOf(1f, 2_400f / maxOf(source.width, source.height))
    var image = Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
    // Only the three plain rotations give an angle; other orientation values leave the pixels
    // unturned.
    val angle = when (ExifInterface(raw.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    if (angle != 0f) image = Bitmap.createBitmap(image, 0, 0, image.width, image.height, Matrix().apply { postRotate(angle) }, true)
    // A random UUID name makes each call write a new file.
    val output = File(store.root(auth), "uploads/${UUID.randomUUID()}.jpg")
    output.parentFile?.mkdirs()
    output.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 88, it) }
    output
}

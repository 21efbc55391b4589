/*
 * Reads the photo into memory once, so the same bytes can be used for both bitmap decoding and
 * EXIF reading. The bitmap is scaled before it is rotated. The result is written to the cache as
 * chat-<request>.jpg at JPEG quality 85, so a repeated request key overwrites the same file. An
 * unreadable stream or an undecodable image throws IllegalStateException.
 */
package au.com.obvelin.rosterr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File

/** Scales a chat photo down to at most 1600px on its long edge, applies its EXIF rotation and
 *  writes it to the cache directory as a JPEG. */
@Suppress("NestedBlockDepth")
internal fun AppModel.scaleChatPhoto(photo: Uri, request: String): File {
    val source = context.contentResolver.openInputStream(photo)
        ?: error("This photo could not be read.")
    val original = source.use { it.readBytes() }
    val raw = BitmapFactory.decodeByteArray(original, 0, original.size)
        ?: error("This image format is not supported.")
    val cap = 1600f
    // The scale is capped at 1, so small images are never enlarged; a 4000x3000 photo gets 0.4 and
    // becomes 1600x1200.
    val scale = minOf(1f, cap / maxOf(raw.width, raw.height))
    val resized = Bitmap.createScaledBitmap(
        raw,
        (raw.width * scale).toInt().coerceAtLeast(1),
        (raw.height * scale).toInt().coerceAtLeast(1), true
    )
    val exif = ExifInterface(ByteArrayInputStream(original))
    val turn = when (
        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    ) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    val turned = if (turn == 0f) {
        resized
    } else {
        val matrix = Matrix().apply { postRotate(turn) }
        Bitmap.createBitmap(resized, 0, 0, resized.width, resized.height, matrix, true)
    }
    val file = File(context.cacheDir, "chat-$request.jpg")
    file.outputStream().use { turned.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    return file
}

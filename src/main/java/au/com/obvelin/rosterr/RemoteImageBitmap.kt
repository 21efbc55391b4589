/*
 * Loads remote images from the on-disk cache into Compose as bitmaps, with the file check and
 * decoding done on the IO dispatcher.
 */
package au.com.obvelin.rosterr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A remote image's decoded bitmap, read from the on-disk cache and decoded off the main thread
 *  (null while loading or when the file is missing). Keys on both source and token. */
@Composable
fun rememberRemoteBitmap(source: String?, token: String): Bitmap? {
    val context = LocalContext.current
    // The loader relaunches whenever source or token changes, and the previous bitmap stays in the
    // state until the new result is set.
    return produceState<Bitmap?>(null, source, token) {
        // A null or empty source clears the bitmap without touching the disk.
        if (source.isNullOrEmpty()) { value = null; return@produceState }
        value = withContext(Dispatchers.IO) {
            Assets.cached(context, token, source)
                .takeIf { it.exists() }
                ?.let { file -> BitmapFactory.decodeFile(file.path) }
        }
    }.value
}

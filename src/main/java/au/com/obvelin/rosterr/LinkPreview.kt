/*
 * Turns note text into tappable link text, and draws a rich preview card for one link. linkedText
 * walks the link ranges from LinkPreviews.links in order, copying the plain text between them and
 * wrapping each match in a URL annotation. LinkPreviewCard fetches page metadata and then its
 * picture in a coroutine keyed by the url. It keeps both results in remembered state that resets
 * when the url changes, and draws the card only once metadata exists.
 */
package au.com.obvelin.rosterr

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Render note text with its links styled and made tappable. Link ranges come from
 * [LinkPreviews.links].
 */
internal fun linkedText(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // Index of the first character not yet appended. Ranges must be ascending, non-overlapping and
    // inclusive, or the substring calls throw. For "see a.io now" with range 4..7, this appends
    // "see ", then the link "a.io", then sets cursor to 8.
    var cursor = 0
    for ((range, url) in LinkPreviews.links(text)) {
        // Plain text up to this link, unchanged.
        append(text.substring(cursor, range.first))

        // The link itself: tappable, coloured, underlined so it reads as a link, not just emphasis.
        withLink(
            LinkAnnotation.Url(
                url = url,
                styles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
            )
        ) {
            append(text.substring(range.first, range.last + 1))
        }

        // Moves past the inclusive end, so the next plain segment starts right after the link.
        cursor = range.last + 1
    }
    // The tail after the last link, " now" in the example above; with no links this is the whole
    // text.
    append(text.substring(cursor))
}

/**
 * The rich preview card for a link. Resolves the page's metadata via [LinkPreviews], then renders
 * a card with the (cropped) picture plus a title, description and site name. Renders nothing until
 * the preview arrives. Tapping opens the URL.
 */
@Composable
internal fun LinkPreviewCard(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val dark = isSystemInDarkTheme()
    // Keyed by url, so a new url starts from null instead of briefly showing the previous page's
    // card.
    val preview = remember(url) { mutableStateOf<OgPreview?>(null) }
    val picture = remember(url) { mutableStateOf<Bitmap?>(null) }

    // Restarts, cancelling any fetch still running, whenever url changes.
    LaunchedEffect(url) {
        preview.value = LinkPreviews.get(context, url)
        // The picture is requested only after metadata arrives and only for a non-blank image;
        // otherwise picture stays null and the card is text only.
        preview.value?.image?.takeIf { it.isNotBlank() }?.let {
            picture.value = LinkPreviews.image(context, it)
        }
    }

    // Returning early from the composable draws nothing while metadata is null.
    val page = preview.value ?: return   // nothing until metadata arrives, no flashing empty card
    val cardShape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .width(260.dp)
            .clip(cardShape)
            .background(if (dark) Color(0xFF1E2636) else Color.White)
            .border(1.dp, if (dark) Color(0x1AFFFFFF) else Color(0xFFE1E4E9), cardShape)
            .noRippleClickable {
                // runCatching drops any failure to launch, such as no app handling the URL.
                // NEW_TASK allows starting from a context that is not an Activity.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            },
    ) {
        // The picture arrives after the metadata, so the card can first render without it and grow
        // when it loads.
        picture.value?.let {
            Image(bitmap = it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(140.dp))
        }
        Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            if (page.title.isNotBlank()) {
                Text(page.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 2, lineHeight = 19.sp, overflow = TextOverflow.Ellipsis)
            }
            if (page.description.isNotBlank()) {
                Text(page.description, color = muted, fontSize = 13.sp, maxLines = 2,
                    lineHeight = 17.sp, overflow = TextOverflow.Ellipsis)
            }
            // Unlike title and description, the site line is drawn even when blank.
            Text(page.site, color = muted, fontSize = 12.sp, maxLines = 1)
        }
    }
}

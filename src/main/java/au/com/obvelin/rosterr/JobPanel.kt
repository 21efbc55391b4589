/*
 * Renders a job's action panel from its status and raw fields, and turns taps into calls on the
 * model or on the caller's callbacks. JobActionPanel chooses between the offer buttons and the
 * progress branch, then adds the Contact and Photos chip rows. ProgressLine turns the status into
 * a highlighted step through progressStep. BigButton and Chip share the panel fill and border
 * helpers, and each passes its clickable state to noRippleClickable. While model.busy is set, the
 * Reject, Accept, Start and Finish buttons are disabled.
 */
package au.com.obvelin.rosterr

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Action panel of the job screen: Reject/Accept for an offer, otherwise a
// progress line with Start/Finish/Collect buttons, plus Contact and Photos
// rows of chip buttons.

private val FinishGreen = Color(0xFF0F8A4F)
private val CollectGreen = Color(0xFF1C6B45)
private val ProgressGreen = Color(0xFF33A866)

/**
 * Both surface colours read the system dark-theme setting each time they are composed, so fill and
 * border follow theme changes.
 */
@Composable private fun panelFill(): Color = if (isSystemInDarkTheme()) Color(0xFF242B3A) else Color.White
@Composable private fun panelBorder(): Color =
    if (isSystemInDarkTheme()) Color(0x40FFFFFF) else Color(0x40000000)

/** Raw paid equals 1 or quantity_cash_collected is above zero. */
internal val Job.paid: Boolean
    get() = raw.optInt("paid") == 1 || raw.optDouble("quantity_cash_collected", 0.0) > 0

/**
 * Maps the job to the index of the last reached label in ProgressLine: 0 Accepted, 1 Started, 2
 * Finished, 3 Paid. Any status other than in_progress or completed, including accepted, gives 0. A
 * completed job counts as Paid when raw paid equals 1 or quantity_cash_collected is above zero.
 * For example, completed with quantity_cash_collected 40.0 gives 3, and completed with neither
 * field set gives 2.
 */
private fun progressStep(job: Job): Int {
    return when (job.status) {
        "in_progress" -> 1
        "completed" -> if (job.paid) 3 else 2
        else -> 0
    }
}

@Composable
fun ProgressLine(job: Job) {
    val step = progressStep(job)
    val steps = listOf("Accepted", "Started", "Finished", "Paid")
    val track = if (isSystemInDarkTheme()) Color(0x2EFFFFFF) else Color(0x1F000000)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every step after the first is preceded by a weighted connector, so the three connectors
        // split the width left by the dots and labels equally. A connector or dot is green when
        // its index is at or below step, and only the current label is bold. For step 2, Accepted,
        // Started and Finished and the two connectors before Finished are green and Finished is
        // bold, while the last connector and Paid stay on the track colour.
        steps.forEachIndexed { i, label ->
            if (i > 0) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(2.dp)
                        .clip(CircleShape)
                        .background(if (i <= step) ProgressGreen else track)
                )
            }
            Box(Modifier.size(7.dp).clip(CircleShape).background(if (i <= step) ProgressGreen else track))
            Text(
                label,
                color = if (i <= step) ink else muted,
                fontSize = 11.sp,
                fontWeight = if (i == step) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}

/**
 * When filled is set, the colour becomes the background with white content and a transparent
 * border; otherwise the panel fill is drawn with a border and the content takes the colour. busy
 * swaps the icon for a spinner and blocks clicks without fading, while enabled=false blocks clicks
 * and drops to half alpha.
 */
@Composable
private fun BigButton(
    title: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier,
    filled: Boolean = false,
    leading: Boolean = false,
    busy: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(15.dp)
    val fg = if (filled) Color.White else color
    // Alpha comes after border and background in the chain, so the fade applies to the icon and
    // title drawn inside, not to the fill and outline.
    Box(
        modifier = modifier
            .height(50.dp)
            .border(1.dp, if (filled) Color.Transparent else panelBorder(), shape)
            .clip(shape)
            .background(if (filled) color else panelFill())
            .alpha(if (enabled) 1f else 0.5f)
            .noRippleClickable(enabled && !busy, onClick),
        contentAlignment = Alignment.Center
    ) {
        if (leading) {
            // Title stays centred; the icon sits at the start edge.
            Text(title, color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // This row is stacked over the centred title in the same Box and spans the full width,
            // so its single child lands at the start edge, 14dp in.
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = fg, strokeWidth = 2.dp)
                else Icon(icon, null, modifier = Modifier.size(24.dp), tint = fg)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = fg, strokeWidth = 2.dp)
                else Icon(icon, null, modifier = Modifier.size(18.dp), tint = fg)
                Text(title, color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Pill button used in the Contact and Photos rows; icon and label are always tinted ink, and
 * disabling fades it to 0.38 alpha and stops clicks through noRippleClickable.
 */
@Composable
private fun Chip(title: String, icon: ImageVector, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .height(36.dp)
            .clip(CircleShape)
            .background(panelFill())
            .border(1.dp, panelBorder(), CircleShape)
            .alpha(if (enabled) 1f else 0.38f)
            .noRippleClickable(enabled, onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(15.dp), tint = ink)
        Spacer(Modifier.width(5.dp))
        Text(
            title,
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * Section heading, upper-cased and letter-spaced, so "Contact" shows as CONTACT.
 */
@Composable
private fun PanelLabel(text: String) {
    Text(text.uppercase(), color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
        modifier = Modifier.padding(start = 2.dp))
}

/**
 * Actions go two ways. Accept, reject, finish and every contact chip go through model, while
 * start, collect and photo picks go back to the caller through onStart, onCollect and onPhotos.
 */
@Composable
fun JobActionPanel(
    model: AppModel,
    job: Job,
    onStart: () -> Unit,
    onCollect: () -> Unit,
    onPhotos: (String) -> Unit
) {
    // Keep only the characters a dialer accepts.
    val dialable = text(job.raw, "customer_phone").filter { it.isDigit() || it == '+' }
    // dialable only decides whether Call, Chat and Save are enabled. For example, (02) 1234 5678
    // becomes 0212345678 and enables them, while a phone with no digits or plus signs leaves them
    // disabled. Save still sends the unfiltered phone text.
    val contactEnabled = dialable.isNotBlank()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (job.status == "offered") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BigButton("Reject", Icons.Outlined.Close, Color(0xFFB94351),
                    modifier = Modifier.weight(1f),
                    enabled = !model.busy) { model.reject(job) }
                BigButton("Accept", Icons.Outlined.Check, FinishGreen,
                    modifier = Modifier.weight(1f),
                    enabled = !model.busy) { model.accept(job) }
            }
        } else {
            ProgressLine(job)
            // Start and Finish share one slot through the else-if below, and at most one of them
            // is true because status holds a single value.
            val showStart = job.status == "accepted"
            val showFinish = job.status == "in_progress"
            val showCollect = showCollect(job)
            // The whole button row is left out when none of the three applies, so a job that is
            // not accepted or in progress and fails showCollect shows only the progress line.
            if (showStart || showFinish || showCollect) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (showStart) {
                        BigButton("Start job", Icons.Outlined.PlayArrow, ink,
                            modifier = Modifier.weight(1f), enabled = !model.busy) { onStart() }
                    } else if (showFinish) {
                        BigButton("Finish job", Icons.Filled.Stop, ink,
                            modifier = Modifier.weight(1f), enabled = !model.busy) { model.finish(job) }
                    }
                    // Collect gets no enabled argument, so unlike the other buttons it is not
                    // greyed out while model.busy is set. With weight 1 it fills the row alone or
                    // splits it evenly with Start or Finish.
                    if (showCollect) {
                        BigButton("Collect", Icons.Filled.MonetizationOn, CollectGreen,
                            modifier = Modifier.weight(1f),
                            filled = true,
                            leading = true,
                            onClick = onCollect)
                    }
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            PanelLabel("Contact")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Call/Chat/Save are hidden while the job is still an offer.
                if (job.status != "offered") {
                    Chip("Call", Icons.Outlined.Phone, enabled = contactEnabled,
                        modifier = Modifier.weight(1f)) { model.callJob(job) }
                    Chip("Chat", Icons.Outlined.Forum, enabled = contactEnabled,
                        modifier = Modifier.weight(1f)) { model.openChat(job) }
                    Chip("Save", Icons.Outlined.PersonAdd, enabled = contactEnabled,
                        modifier = Modifier.weight(1f)) {
                        // Opens the system insert-contact screen filled in from the job, with a
                        // suffix on the name: a job named Smith is saved as Smith - Customer.
                        val save = Intent(ContactsContract.Intents.Insert.ACTION)
                            .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                            .putExtra(ContactsContract.Intents.Insert.NAME, job.name + " - Customer")
                            .putExtra(ContactsContract.Intents.Insert.PHONE, text(job.raw, "customer_phone"))
                            .putExtra(ContactsContract.Intents.Insert.EMAIL, text(job.raw, "customer_email"))
                            .putExtra(ContactsContract.Intents.Insert.POSTAL, job.address)
                        openIntent(model, save)
                    }
                }
                // A geo URI with 0,0 coordinates and a query asks a maps app to search for the
                // address. Uri.encode escapes it, so 1 Main St becomes q=1%20Main%20St.
                Chip("Map", Icons.Outlined.Map, enabled = job.address.isNotBlank(),
                    modifier = Modifier.weight(1f)) { openIntent(model, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(job.address)))) }
            }
        }
        // Photos are only offered once the job is no longer an offer.
        if (job.status != "offered") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PanelLabel("Photos")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip passes its field key to onPhotos: before_photo, after_photo or
                    // materials_receipt. None of them sets enabled, so all three stay active.
                    Chip("Before", Icons.Outlined.PhotoCamera,
                        modifier = Modifier.weight(1f)) { onPhotos("before_photo") }
                    Chip("After", Icons.Outlined.PhotoCamera,
                        modifier = Modifier.weight(1f)) { onPhotos("after_photo") }
                    Chip("Receipt", Icons.Outlined.ReceiptLong,
                        modifier = Modifier.weight(1f)) { onPhotos("materials_receipt") }
                }
            }
        }
    }
}

/** Collect stays on offer from acceptance until the job reads Paid. */
private fun showCollect(job: Job): Boolean =
    job.status in listOf("accepted", "in_progress", "completed") && progressStep(job) < 3

/** Opens another app's screen; without one that can handle it, a short message says so. */
private fun openIntent(model: AppModel, intent: Intent) {
    try { model.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: android.content.ActivityNotFoundException) { model.toast("No app on this phone can open that") }
}

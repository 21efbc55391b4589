/*
 * Draws the signed-in worker's profile screen from AppModel: avatar and photo upload, an optional
 * leadership card, about text, weekly work days, notification settings, Tap on Mobile status and
 * sign-out. Worker, business and payload data is read from the model on each recomposition.
 * Expand, collapse and dialog flags live in remembered local state. A system picker hands the
 * chosen image Uri to model.upload, and model.busy relabels and disables the photo button while
 * that runs. The sign-out and leadership-photo dialogs are drawn after the scrolling column,
 * outside the pull-to-refresh box, so they overlay the whole screen.
 */
package au.com.obvelin.rosterr

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * Stacks a small bold muted label above a larger ink value with a 2dp gap; only the expanded Tap
 * on Mobile section uses it.
 */
@Composable
private fun TapDetail(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            label,
            color = muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(value, color = ink, fontSize = 14.sp)
    }
}

@Composable
fun Profile(model: AppModel) {
    val context = LocalContext.current
    // With no token the composable returns before drawing anything, so every later use, including
    // each RemoteImage, gets a non-null token.
    val token = model.token ?: return
    val worker = model.worker
    val payload = model.payload
    // Null whenever payload is null; the card and the photo dialog below both check for null
    // before using it.
    val leadership = payload?.obj("leadership")
    // These flags use plain remember, so they survive recomposition but reset if the composable
    // leaves composition or the activity is recreated.
    var showPhoto by remember { mutableStateOf(false) }
    var showSignOut by remember { mutableStateOf(false) }
    var notificationsExpanded by remember { mutableStateOf(false) }
    // GetContent passes null when the user backs out of the picker, so a cancelled pick starts no
    // upload.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) model.upload(uri)
        }

    // The refresh indicator follows model.refreshing, so pullRefresh is expected to set and later
    // clear that flag.
    PullToRefreshBox(model.refreshing, { model.pullRefresh() }) {
        // The extra 112dp of bottom padding lets the version text scroll well clear of the bottom
        // edge.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 112.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Header(model, "Profile")
            Glass {
                // Takes the first letter of at most two non-blank words; "Alex  Kim Lee" splits
                // into Alex, an empty piece, Kim and Lee, the filter drops the empty piece, and
                // the result is "AK". A blank name gives an empty string.
                val initials =
                    worker.text("display_name")
                        .split(' ')
                        .filter { it.isNotBlank() }
                        .take(2)
                        .mapNotNull { it.firstOrNull() }
                        .joinToString("")
                RemoteImage(
                    worker.text("avatar_url"),
                    token,
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(pill.copy(alpha = 0.3f)),
                    fallback = initials,
                )
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(worker.text("display_name"), color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(model.business.text("name"), color = muted, fontSize = 15.sp)
                }
                // The busy check comes first, so the label reads "Uploading…" during an upload
                // whether or not an avatar already exists.
                MainButton(
                    if (model.busy) "Uploading…" else if (worker.text("avatar_url").isBlank()) "Add photo" else "Change photo",
                    Modifier.fillMaxWidth(),
                    icon = Icons.Outlined.PhotoCamera,
                    enabled = !model.busy,
                ) { launcher.launch("image/*") }
            }
            // The whole card is skipped when there is no leadership object or its name is blank;
            // tapping it opens the full-screen photo dialog.
            if (leadership != null && leadership.text("name").isNotBlank()) {
                Glass(onClick = { showPhoto = true }) {
                    Text("Leadership", color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RemoteImage(
                            leaderFace(leadership.text("avatar_url")),
                            token,
                            Modifier.size(68.dp).clip(RoundedCornerShape(20.dp)),
                            crop = true,
                            ring = true,
                            fallback = leadership.text("name").take(1),
                        )
                        Spacer(Modifier.width(14.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(leadership.text("name"), color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            // This subtitle is fixed text and is not read from the leadership
                            // data.
                            Text("Operations Manager", color = muted, fontSize = 13.sp)
                        }
                    }
                }
            }
            Glass {
                val about = worker.about(model.business.text("name"))
                Text("About you", color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(about, color = muted, fontSize = 15.sp, lineHeight = 22.sp)
            }
            Glass {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Work schedule", color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Tag(employment(worker.text("employment_type")))
                }
                // Membership is an exact string match, so only lowercase three-letter codes such
                // as "mon" light up a cell. An empty list shows the not-set message instead of the
                // row.
                val days = worker.strings("work_days")
                if (days.isEmpty()) {
                    Text("Working days not set", color = muted, fontSize = 15.sp)
                } else {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // The order is fixed from Monday to Sunday, and each cell has weight 1f,
                        // so the seven cells share the row width equally; "tue" is shown as "Tue".
                        listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach { day ->
                            val selected = day in days
                            Text(
                                day.replaceFirstChar { it.titlecase() },
                                Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (selected) Color(0xFF2E6B4D) else pill)
                                    .padding(vertical = 10.dp),
                                color = if (selected) Color.White else muted,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
            Glass(onClick = { notificationsExpanded = !notificationsExpanded }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Notifications", color = blue, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text("Notifications enabled", color = muted, fontSize = 14.sp)
                    }
                    Icon(
                        if (notificationsExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.ChevronRight,
                        null,
                        tint = ink,
                    )
                }
                if (notificationsExpanded) {
                    // When there is no suffix the device token line is left out; when there is
                    // one, only the suffix is shown after the asterisks.
                    model.pushSuffix?.let { suffix ->
                        Text("Device token  ***$suffix", color = muted, fontSize = 13.sp)
                    }
                    TextButton(onClick = {
                        context.startActivity(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            } else {
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                )
                            },
                        )
                    }) { Text("Open settings") }
                }
            }
            // optBoolean yields false when the key is missing, so the whole Tap section is hidden
            // unless "registered" is set.
            val tap = worker.obj("tap")
            if (tap.optBoolean("registered")) {
                // The install check runs once, when this section enters composition. An install
                // made while the screen stays open is not shown until the section is recomposed
                // from scratch, for example after "registered" turns false and then true again.
                val installed = remember { TapApp.installed(context) }
                // Declared inside the if, so this flag is dropped and resets to collapsed whenever
                // the section leaves composition.
                var tapExpanded by remember { mutableStateOf(false) }
                Glass(onClick = { tapExpanded = !tapExpanded }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Tap on Mobile", color = blue, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                if (installed) "Registered and set up"
                                else "Registered · Tap on Mobile not installed here",
                                color = muted,
                                fontSize = 14.sp,
                            )
                        }
                        Icon(
                            if (tapExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.ChevronRight,
                            null,
                            tint = ink,
                        )
                    }
                    if (tapExpanded) {
                        TapDetail("App on this phone", if (installed) "Installed" else "Not installed")
                        if (!installed) {
                            Text(
                                "Install Tap on Mobile on this phone to take card payments.",
                                color = muted,
                                fontSize = 13.sp,
                            )
                        }
                        // The warning appears only while the section is expanded and the
                        // debugging_on flag is true, whether or not the app is installed.
                        if (tap.optBoolean("debugging_on")) {
                            Text(
                                "Developer options are on. Tap on Mobile refuses payments until they are off.",
                                color = Color(0xFF9E2A1F),
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
            // Tapping only opens the confirmation dialog; signOut runs from that dialog's confirm
            // button.
            Glass(onClick = { showSignOut = true }) {
                Text("Sign out", color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(
                "Version ${BuildConfig.VERSION_NAME}",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = muted,
                fontSize = 11.sp,
            )
        }
    }

    // Each button clears the flag before anything else, and confirm also calls signOut. Tapping
    // outside the dialog dismisses it the same way Cancel does.
    if (showSignOut) {
        AlertDialog(
            { showSignOut = false },
            confirmButton = {
                TextButton({ showSignOut = false; model.signOut() }) { Text("Sign out") }
            },
            dismissButton = { TextButton({ showSignOut = false }) { Text("Cancel") } },
            title = { Text("Sign out?") },
            text = { Text("You will need to sign in again.") },
        )
    }
    // If a refresh removes leadership while showPhoto is true, the dialog disappears but the flag
    // stays set, and the dialog comes back when leadership does.
    if (showPhoto && leadership != null) {
        // usePlatformDefaultWidth = false lets the dialog fill the screen width.
        // decorFitsSystemWindows = false lets its content draw behind the system bars.
        Dialog(
            onDismissRequest = { showPhoto = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // An avatar_url of "/leadership_photo.php?id=4" becomes
                // "/leadership_photo.php?id=4&variant=headshot". Without a query it becomes
                // "/leadership_photo.php?variant=headshot", and URLs for other endpoints pass
                // through unchanged.
                val raw = leadership.text("avatar_url")
                // Leadership photos served by the photo endpoint are requested as headshots.
                val src = if ("leadership_photo.php" in raw) "$raw${if ('?' in raw) "&" else "?"}variant=headshot" else raw
                // Unlike the card, which falls back to a single letter, this full-screen view
                // falls back to the leader's whole name.
                RemoteImage(
                    src,
                    token,
                    Modifier.fillMaxSize(),
                    crop = true,
                    ring = true,
                    fallback = leadership.text("name"),
                )
                // Content draws behind the status bar here, so statusBarsPadding keeps the close
                // button below it. The translucent black circle keeps the white icon visible over
                // any photo.
                IconButton(
                    { showPhoto = false },
                    Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(14.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = .35f)),
                ) { Icon(Icons.Outlined.Close, "Close", tint = Color.White) }
            }
        }
    }
}

/*
 * The app shell: sign-in while signed out (with the password-setup dialog), a permission prompt
 * until every permission is granted, then the Jobs, Chats and Profile tabs with the call overlay
 * above them. Also holds the small pieces the screens share.
 */
package au.com.obvelin.rosterr

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Builds the root screen from AppModel state. It shows sign-in while there is no token, the
 * permission prompt until the gate is READY, a spinner while loading, and otherwise the current
 * tab above a navigation bar. Lifecycle resume and pause are passed to the model as foreground and
 * background. A status line, the call overlay, the password-setup dialog and any notice dialog sit
 * above whichever screen is showing. The rest are shared building blocks for the screens: a card,
 * a button, a tag, titles, rows, a cached remote image with an initials fallback, and a click
 * modifier without a ripple.
 */
@Composable
fun RosterrApp(model: AppModel) {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Only resume and pause are passed on; other lifecycle events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.foreground()
            if (event == Lifecycle.Event.ON_PAUSE) model.background()
        }
        owner.lifecycle.addObserver(observer)
        // Keyed on the owner, so a new lifecycle owner gets its own observer.
        LifecycleObserverDisposable(owner, observer)
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize().systemBarsPadding()) {
            // Order matters: with no token, sign-in always shows, whatever the gate or loading
            // state.
            when {
                model.token == null -> SignIn(model)
                model.gate != Gate.READY -> PermissionPrompt(model)
                model.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                else -> Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f)) {
                        // Tab 0 is Jobs, 1 is Chats, and any other value is Profile.
                        when (model.tab) { 0 -> Jobs(model); 1 -> Chats(model); else -> Profile(model) }
                    }
                    NavigationBar {
                        // The order of items here sets the tab numbers stored in model.tab.
                        listOf("Jobs" to Icons.Outlined.Work, "Chats" to Icons.Outlined.Chat, "Profile" to Icons.Outlined.Person)
                            .forEachIndexed { index, (label, icon) ->
                                NavigationBarItem(model.tab == index, { model.tab = index }, { Icon(icon, null) }, label = { Text(label) })
                            }
                    }
                }
            }
            // Drawn in every state, signed in or not, 96 dp above the bottom so it clears the
            // navigation bar.
            StatusLine(model, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
        }
        // Composed last inside the surface, so a call shows above the screen whatever state it is
        // in.
        CallOverlay(model)
    }
    // Shows whenever a challenge is set, above any screen.
    if (model.challenge != null) PasswordSetup(model)
    // The dialog closes only by clearing notice, either from a tap outside or from OK.
    model.notice?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { model.notice = null },
            confirmButton = { TextButton({ model.notice = null }, content = ComposableSingletonsMainActivity.okLabel) },
            title = { Text(title) },
            text = { Text(text) },
        )
    }
}

/** model.message as a short line that hides itself after a few seconds. */
@Composable
private fun StatusLine(model: AppModel, modifier: Modifier) {
    val visible = remember { mutableStateOf(false) }
    // Re-runs when the message or busy changes, cancelling the previous run, so each new message
    // shows again and its hide delay starts over. A blank message hides at once.
    LaunchedEffect(model.message, model.busy) {
        visible.value = model.message.isNotBlank()
        hideAfterDelay(model, visible)
    }
    if (visible.value) Text(
        model.message, modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xE6141A26)).padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White, fontSize = 14.sp,
    )
}

/**
 * The fields bind straight to the model's properties, and signIn reads them from there. While
 * busy, the button is disabled and relabelled, which also blocks repeat taps.
 */
@Composable
private fun SignIn(model: AppModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Rosterr", color = ink, fontSize = 34.sp, fontFamily = Fraunces, fontWeight = FontWeight.Bold)
        Text("Sign in to see your jobs", color = muted)
        OutlinedTextField(model.businessId, { model.businessId = it }, Modifier.fillMaxWidth(), label = { Text("Business ID") }, singleLine = true)
        OutlinedTextField(model.username, { model.username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
        OutlinedTextField(
            model.password, { model.password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        MainButton(if (model.busy) "Signing in…" else "Sign in", Modifier.fillMaxWidth(), enabled = !model.busy) { model.signIn() }
    }
}

@Composable
private fun PasswordSetup(model: AppModel) {
    // The typed passwords live only in this dialog's state and are dropped when it closes.
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // onDismissRequest does nothing, so back and taps outside cannot close it; saving or signing
    // out are the only ways on.
    AlertDialog(
        onDismissRequest = {},
        title = ComposableSingletonsMainActivity.setPasswordTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The server's message shows only when the challenge carries a non-blank one.
                model.challenge?.text("message")?.takeIf { it.isNotBlank() }?.let { Text(it) }
                OutlinedTextField(new, { new = it }, label = { Text("New password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(confirm, { confirm = it }, label = { Text("Confirm password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            }
        },
        confirmButton = { TextButton({ model.setupPassword(new, confirm) }, enabled = !model.busy, content = ComposableSingletonsMainActivity.savePasswordLabel) },
        dismissButton = { TextButton({ model.signOut() }, content = ComposableSingletonsMainActivity.signOutLabel) },
    )
}

/**
 * Text for each gate; any gate not listed here gets the notification text.
 */
private fun permissionMessage(gate: Gate): PermissionMessage = when (gate) {
    Gate.LOCATION_SERVICES -> PermissionMessage("Turn on location", "Rosterr uses your location to start and finish jobs on site.", "Open location settings")
    Gate.LOCATION -> PermissionMessage("Allow location", "Rosterr needs your location while you work.", "Allow location")
    Gate.PRECISE -> PermissionMessage("Use precise location", "Approximate location cannot tell which job you are at.", "Allow precise location")
    Gate.BACKGROUND -> PermissionMessage("Allow all the time", "Choose \"Allow all the time\" so jobs update while the app is closed.", "Open app settings")
    else -> PermissionMessage("Allow notifications", "Notifications tell you about new jobs, messages and your job timer.", "Allow notifications")
}

@Composable
private fun PermissionPrompt(model: AppModel) {
    val context = LocalContext.current
    val message = permissionMessage(model.gate)
    // Both launchers recheck when they return, whatever the user chose, so the gate moves on as
    // soon as the permission is granted.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { model.recheckPermissions() }
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { model.recheckPermissions() }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text(message.title, color = ink, fontSize = 26.sp, fontFamily = Fraunces, fontWeight = FontWeight.Bold)
        Text(message.description, color = muted)
        MainButton(message.button, Modifier.fillMaxWidth()) {
            // Fine and coarse location are asked for together for both LOCATION and PRECISE.
            val location = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            when (model.gate) {
                // Location services can only be switched on from system settings, so that screen
                // is opened.
                Gate.LOCATION_SERVICES -> settings.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                Gate.LOCATION, Gate.PRECISE -> ask.launch(location)
                // Background location is sent to this app's own settings page instead of being
                // asked for directly.
                Gate.BACKGROUND -> settings.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
                else -> ask.launch(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS))
            }
        }
        // Check again picks up changes made outside these launchers.
        TextButton({ model.recheckPermissions() }) { Text("Check again") }
    }
}

/**
 * Business name above a large title; the name is read from model.business on each composition.
 */
@Composable
fun Header(model: AppModel, title: String) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(model.business.text("name"), color = muted, fontSize = 14.sp)
        Text(title, color = ink, fontSize = 30.sp, fontFamily = Fraunces, fontWeight = FontWeight.Bold)
    }
}

/**
 * A rounded, bordered card column. It is clickable without a ripple only when onClick is given.
 */
@Composable
fun Glass(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, pill, RoundedCornerShape(22.dp))
            .then(if (onClick != null) Modifier.noRippleClickable(onClick = onClick) else Modifier).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun MainButton(text: String, modifier: Modifier = Modifier, icon: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit) {
    // The icon, when given, sits before the text with an 8 dp gap.
    Button(onClick, modifier, enabled = enabled, shape = RoundedCornerShape(16.dp)) {
        if (icon != null) Icon(icon, null, Modifier.padding(end = 8.dp).size(18.dp))
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun Tag(text: String) {
    // A small rounded label on the pill colour.
    Text(text, Modifier.clip(RoundedCornerShape(12.dp)).background(pill).padding(horizontal = 10.dp, vertical = 4.dp), color = ink, fontSize = 13.sp)
}

/** A cached remote image, or the fallback initials until one is on disk. */
@Composable
fun RemoteImage(
    source: String?,
    token: String?,
    modifier: Modifier = Modifier,
    fallback: String = "",
    crop: Boolean = true,
    ring: Boolean = false,
    zoomable: Boolean = true,
    rounded: Boolean = false,
) {
    // With no token nothing is loaded and the fallback shows; otherwise the bitmap comes from
    // rememberRemoteBitmap for this source and token.
    val bitmap = token?.let { rememberRemoteBitmap(source, it) }
    // The 14 dp clip applies only when rounded, and the ring draws its own 20 dp border on top
    // when asked for.
    val shaped = modifier.then(if (rounded) Modifier.clip(RoundedCornerShape(14.dp)) else Modifier)
        .then(if (ring) Modifier.border(2.dp, Color.White.copy(alpha = .7f), RoundedCornerShape(20.dp)) else Modifier)
    // The fallback text doubles as the image's content description. crop fills the box, while Fit
    // shows the whole image.
    if (bitmap != null) Image(bitmap.asImageBitmap(), fallback, shaped, contentScale = if (crop) ContentScale.Crop else ContentScale.Fit)
    else Box(shaped.background(pill), contentAlignment = Alignment.Center) { Text(fallback, color = muted, fontWeight = FontWeight.Bold) }
}

@Composable
fun InitialsTile(name: String, size: Int) {
    // First letters of up to two words, so "North Side Clean" gives "NS". Case is kept, and a
    // blank name gives an empty tile.
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2).mapNotNull { it.firstOrNull() }.joinToString("")
    Box(Modifier.size(size.dp).clip(CircleShape).background(blue), contentAlignment = Alignment.Center) {
        // Text size is a third of the tile, so a 48 dp tile gets 16 sp.
        Text(initials, color = Color.White, fontSize = (size / 3).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 17.dp, top = 18.dp, bottom = 6.dp), color = ink, fontSize = 20.sp, fontFamily = Fraunces, fontWeight = FontWeight.Bold)
}

@Composable
fun SubTitle(text: String) {
    Text(text, Modifier.padding(start = 17.dp, top = 8.dp, bottom = 4.dp), color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun EmptyRow(text: String) {
    // Full-width muted text used for empty, error and placeholder rows, with the same 17 dp inset
    // as the titles.
    Text(text, Modifier.fillMaxWidth().padding(horizontal = 17.dp, vertical = 14.dp), color = muted, fontSize = 15.sp)
}

/**
 * With indication set to null, no ripple or press highlight is drawn; the click still fires.
 */
fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(MutableInteractionSource(), indication = null, enabled = enabled, onClick = onClick)

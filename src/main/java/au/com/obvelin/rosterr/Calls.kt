/*
 * Shows a full-screen call screen whenever the model holds a call request, and runs a CallSession
 * for it. It first checks the microphone permission and asks for it if missing, then creates a
 * session whose callback feeds status text, the connect time and the end flag into local state.
 * That state drives the timer text and the buttons. When the session reports it is done or fails
 * to start, the overlay clears the request after a pause. All per-call state is keyed on
 * request.key, so a new request starts from fresh values.
 */
package au.com.obvelin.rosterr

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

@Composable
fun CallOverlay(model: AppModel) {
    // With no pending request nothing is composed, so clearing callRequest anywhere removes the
    // overlay.
    val request = model.callRequest ?: return
    val context = LocalContext.current
    val view = LocalView.current
    // Keying remember on request.key discards status, timer, toggles and session when a different
    // request arrives.
    var status by remember(request.key) { mutableStateOf("Starting…") }
    var ended by remember(request.key) { mutableStateOf(false) }
    var connectedAt by remember(request.key) { mutableStateOf<Long?>(null) }
    var muted by remember(request.key) { mutableStateOf(false) }
    var speaker by remember(request.key) { mutableStateOf(false) }
    var session by remember(request.key) { mutableStateOf<CallSession?>(null) }
    // Not keyed, but it is only read once connectedAt is set, and the ticker refreshes it from
    // then on.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Read when a request arrives and set again by the permission answer; because it keys the
    // effect below, that effect runs again, and the call starts, once this turns true.
    var micGranted by remember(request.key) {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }

    // A grant sets micGranted; a denial shows a notice and clears the request, which closes the
    // overlay.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micGranted = granted
        if (!granted) {
            model.notice = "Microphone needed" to "Allow the microphone so you can talk on calls through the business line."
            model.callRequest = null
        }
    }

    val keyboard = LocalSoftwareKeyboardController.current

    LaunchedEffect(request.key) { keyboard?.hide() }
    // Disposal happens when the request key changes or the overlay leaves composition; it hangs up
    // whatever session the state holds at that moment.
    DisposableEffect(request.key) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            session?.hangUp()
        }
    }

    // If the token is null, no session is created and the status stays "Starting…".
    LaunchedEffect(request.key, micGranted) {
        if (!micGranted) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return@LaunchedEffect
        }
        val token = model.token ?: return@LaunchedEffect
        // The callback receives status text and a done flag. connectedAt is set only on the first
        // "Connected", so a repeated "Connected" does not restart the timer.
        val newSession = CallSession(context.applicationContext, request, token) { s, done ->
            status = s
            if (s == "Connected" && connectedAt == null) connectedAt = System.currentTimeMillis()
            if (done) ended = true
        }
        session = newSession
        // A failed start ends the call at once, falling back to a fixed message when the exception
        // has none.
        runCatching { newSession.start() }.onFailure {
            status = "Call failed: " + (it.message ?: "the business line is unavailable.")
            ended = true
        }
    }

    // Once the call ends, close the overlay after a short pause.
    LaunchedEffect(ended) {
        if (ended) {
            // The final status stays readable for 2200 ms before the request is cleared.
            delay(2200)
            model.callRequest = null
        }
    }

    // Live duration ticker.
    LaunchedEffect(connectedAt) {
        // ended is not a key of this effect, so the loop sees the end on its next one-second check
        // and stops.
        while (connectedAt != null && !ended) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }

    BackHandler(enabled = false) {}

    // The empty pointer input takes every tap that falls on the call screen, so none reaches the
    // screen beneath; only the buttons act.
    Box(Modifier.fillMaxSize().background(Color(0xFF0E1420)).pointerInput(Unit) {}) {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(64.dp))
            InitialsTile(request.name, 96)
            Spacer(Modifier.height(18.dp))
            Text(request.name, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Business line · ${displayPhone(model.chatLine)}", color = Color(0xFFAEBACD), fontSize = 14.sp)
            Spacer(Modifier.height(22.dp))
            // now can still hold a time from before the connect until the ticker runs, so the
            // clamp keeps elapsed from going negative. For example, 125000 ms gives 125 s.
            val elapsed = connectedAt?.let { ((now.longValue - it) / 1000).coerceAtLeast(0) }
            // 125 s formats as "2:05"; before connecting or after the end, the status text is
            // shown instead.
            val timer = if (elapsed != null && !ended) "%d:%02d".format(elapsed / 60, elapsed % 60) else status
            Text(timer, color = Color.White, fontSize = 17.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.weight(1f))
            Text(
                "The customer sees the business number, not yours.",
                color = Color(0xFF7D8799),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(22.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The local flag is flipped first, so the session receives the new value.
                CallButton(
                    icon = if (muted) Icons.Outlined.MicOff else Icons.Outlined.Mic,
                    label = if (muted) "Unmute" else "Mute",
                    background = if (muted) Color.White else Color(0x33FFFFFF),
                    tint = if (muted) Color(0xFF0E1420) else Color.White,
                    onClick = {
                        muted = !muted
                        session?.muted = muted
                    }
                )
                CallButton(
                    icon = Icons.Filled.CallEnd,
                    label = "End",
                    background = Color(0xFFE5484D),
                    tint = Color.White,
                    size = 78,
                    onClick = {
                        if (!ended && session != null) session?.hangUp()
                        else model.callRequest = null
                    }
                )
                // Like mute, the local flag changes first and the session receives the new state.
                CallButton(
                    icon = Icons.Outlined.VolumeUp,
                    label = "Speaker",
                    background = if (speaker) Color.White else Color(0x33FFFFFF),
                    tint = if (speaker) Color(0xFF0E1420) else Color.White,
                    onClick = {
                        speaker = !speaker
                        session?.speaker(speaker)
                    }
                )
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Draws a round tappable icon with a caption; size is the diameter in dp, 64 by default and 78 for
 * the end button.
 */
@Composable
private fun CallButton(
    icon: ImageVector,
    label: String,
    background: Color,
    tint: Color,
    size: Int = 64,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            Modifier.size(size.dp).clip(CircleShape)
                .background(background)
                .noRippleClickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // The icon is 42% of the diameter (64 gives about 26.9 dp), and the label doubles as
            // its content description.
            Icon(icon, label, Modifier.size((size * 0.42f).dp), tint = tint)
        }
        Text(label, color = Color(0xFFAEBACD), fontSize = 12.sp)
    }
}

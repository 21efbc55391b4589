/*
 * Runs a two-way voice call over a WebSocket. start fetches a socket URL and ticket from
 * hub_call_start.php, opens the socket, and reports each JSON event through update. Audio starts
 * only on the "answered" event: a mic thread sends 20 ms PCM frames up the socket, while binary
 * messages are written into an AudioTrack. Every ending path (server events, socket close or
 * failure, hangUp) goes through finish, which runs once, reports ended=true and releases
 * everything. The flags and the socket are volatile because socket callbacks, the mic thread and
 * outside callers all read them.
 */
package au.com.obvelin.rosterr

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * A call from the business line: raw 16-bit 16 kHz mono PCM both ways over a WebSocket.
 *
 * Mic frames go up as-is; downlink arrives as binary PCM and is written straight to an AudioTrack.
 * Mic capture uses the voice-communication source with the platform echo canceller and noise
 * suppressor where available.
 */
class CallSession(
    private val context: Context,
    private val chat: HubChat,
    private val token: String,
    private val update: (status: String, ended: Boolean) -> Unit,
) {
    private val rate = 16000
    /**
     * 16000 / 50 = 320 samples per 20 ms, times 2 bytes gives 640 bytes; the mic thread sends only
     * whole frames of this size.
     */
    private val frameBytes = rate / 50 * 2          // 20 ms of 16-bit mono
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * A read timeout of 0 disables it, so a quiet call keeps its socket open, while 15 s pings
     * keep the connection checked.
     */
    private val client: OkHttpClient = Api.client.newBuilder()
        .pingInterval(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Set once newWebSocket returns; the mic thread and hangUp skip sending while it is null.
     */
    @Volatile private var socket: WebSocket? = null

    /**
     * Decides between "ended/dropped" wording and "didn't connect/cancelled" wording at the end of
     * the call.
     */
    @Volatile private var answered = false
    /**
     * Set only in finish; it stops the mic loop and turns later startAudio and finish calls into
     * no-ops.
     */
    @Volatile private var closed = false
    /**
     * Read by the mic thread for every frame, so toggling takes effect within 20 ms.
     */
    @Volatile var muted = false

    /**
     * Created in startAudio on the "answered" event and released in finish.
     */
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var echo: AcousticEchoCanceler? = null
    private var noise: NoiseSuppressor? = null
    private var micThread: Thread? = null

    suspend fun start() {
        update("Connecting to the business line…", false)
        val body = json("key" to chat.key)
        val r = Api.call("hub_call_start.php", token, body)
        val url = r.text("socket_url")
        val ticket = r.text("ticket")
        // The ticket from the same response authorises the socket as a Bearer token.
        val wsReq = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $ticket")
            .header("User-Agent", "Rosterr/${BuildConfig.VERSION_NAME} Android")
            .build()
        // An End pressed while the request was in flight already ran finish; no socket is opened.
        if (closed) return

        socket = client.newWebSocket(wsReq, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                update("Calling from the business line…", false)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that isn't JSON is dropped, and unknown events fall through the when
                // untouched.
                val o = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (o.text("event")) {
                    "dialing" -> update("Calling ${chat.name.substringBefore(' ')} from the business line…", false)
                    "ringing" -> update("Ringing…", false)
                    "answered" -> { answered = true; startAudio(); update("Connected", false) }
                    "busy" -> finish("The business line is busy. Try again soon.")
                    "no_answer" -> finish("No answer.")
                    "error" -> {
                        // A blank detail is replaced by a generic reason.
                        val detail = o.text("detail")
                        finish("Call failed: " + if (detail.isBlank()) "the business line is unavailable." else detail)
                    }
                    "ended" -> {
                        // A detail is shown only before answer, e.g. "declined" gives "Call didn't
                        // connect: declined".
                        val detail = o.text("detail")
                        finish(
                            if (answered) "Call ended"
                            else "Call didn't connect" + if (detail.isBlank()) "" else ": $detail"
                        )
                    }
                }
            }

            // Downlink: PCM16 mono @ 16 kHz straight into the track.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames that arrive before the answer or after finish are discarded.
                val t = track ?: return
                val b = bytes.toByteArray()
                // In non-blocking mode, bytes that don't fit in a full track buffer are not
                // retried, so the socket thread never stalls.
                runCatching { t.write(b, 0, b.size, AudioTrack.WRITE_NON_BLOCKING) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Completes the server's close handshake with normal code 1000.
                webSocket.close(1000, null)
                // The server's reason is shown only for a non-blank reason on a call that was
                // never answered.
                finish(if (answered || reason.isBlank()) "Call ended" else reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                finish(
                    if (answered) "Call dropped: check your internet"
                    else "Couldn't reach the business line: ${t.message ?: "no connection"}"
                )
            }
        })
    }

    @Synchronized
    private fun startAudio() {
        // Guards against a repeated "answered" event and against starting audio after finish.
        if (record != null || closed) return
        // Communication mode routes playback to the earpiece and makes AEC/NS effective.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        // The recorder buffer is at least 10 frames: 6400 bytes, or 200 ms.
        val minRec = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Voice-communication source: platform AEC + NS + gain control.
        record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            max(minRec, frameBytes * 10),
        ).also { rec ->
            if (AcousticEchoCanceler.isAvailable()) {
                // create may return null; the field then stays null and finish skips it.
                echo = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true }
            }
            if (NoiseSuppressor.isAvailable()) {
                noise = NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true }
            }
        }
        // The track buffer is at least 15 frames: 9600 bytes, or 300 ms of downlink.
        val minTrack = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    // MODE_IN_COMMUNICATION makes USAGE_VOICE_COMMUNICATION the right stream to route to.
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(max(minTrack, frameBytes * 15))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // Playback starts empty; binary socket messages fill it as they arrive.
        track?.play()
        record?.startRecording()
        micThread = Thread {
            val frame = ByteArray(frameBytes)
            val silence = ByteArray(frameBytes)
            // Captured once, so finish nulling the field doesn't affect a running loop.
            val rec = record ?: return@Thread
            while (!closed) {
                var read = 0
                // Fills one frame across short reads and stops early on a zero or error return.
                while (read < frameBytes && !closed) {
                    val n = rec.read(frame, read, frameBytes - read)
                    if (n <= 0) break
                    read += n
                }
                // An incomplete frame is not sent; the next pass refills it from the start.
                if (read < frameBytes) continue
                // Muted calls keep sending frames, but silent ones.
                socket?.send((if (muted) silence else frame).toByteString(0, frameBytes))
            }
        }.apply { name = "rosterr-call-mic"; start() }
    }

    /** Routes call audio to the built-in speaker when [on], back to the default device otherwise. */
    fun speaker(on: Boolean) {
        // API 31 and later uses the communication-device API, and older releases use the
        // speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (on) {
                val dev = audio.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }
                // If no built-in speaker is listed, routing is left unchanged.
                dev?.let { audio.setCommunicationDevice(it) }
            } else {
                audio.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = on
        }
    }

    fun hangUp() {
        // Asks the server to hang up first; a failed send doesn't stop the local teardown.
        runCatching { socket?.send(JSONObject().put("cmd", "hangup").toString()) }
        finish(if (answered) "Call ended" else "Call cancelled")
    }

    /**
     * Synchronized with the closed check, so finish runs once even when socket callbacks and
     * hangUp race, and never while startAudio is still creating what it releases.
     */
    @Synchronized
    private fun finish(status: String) {
        if (closed) return
        closed = true
        // Reports the end before teardown, so the caller sees ended=true at once.
        update(status, true)
        runCatching { socket?.close(1000, null) }
        // Waits up to 300 ms for the mic thread to leave its loop before the recorder it reads is
        // stopped and released.
        runCatching { micThread?.join(300) }
        runCatching { record?.stop() }
        runCatching { record?.release() }; record = null
        runCatching { echo?.release() }; runCatching { noise?.release() }
        runCatching { track?.stop() }
        runCatching { track?.release() }; track = null
        // Routing and mode are reset last, after both audio streams are released.
        runCatching { speaker(false) }
        audio.mode = AudioManager.MODE_NORMAL
    }
}

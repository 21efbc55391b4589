/*
 * Tab 1: the business line's chats and the customers' chats, a search over them with recent
 * searches, and the thread of model.chat with sending and calling.
 */
package au.com.obvelin.rosterr

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows either the thread named by model.chat or the chat list, and the list reloads each time
 * ChatBus.ping emits a new value. The list splits model.chats into business-line chats (flagged
 * wifi) and customer chats, and splits customers again into today's and the rest. Search mode
 * filters the same list by name, phone, title and each job's service and suburb, and remembers
 * recent queries through RecentSearches in shared preferences. Opening a chat sets model.chat,
 * which swaps the whole screen for ChatThread on the next composition. Below that, phone helpers
 * turn numbers into chat keys and display text, and JSON extensions parse hub chat and message
 * entries.
 */
@Composable
fun Chats(model: AppModel) {
    // Collected before the branch, so both the list and an open thread re-run their loads whenever
    // ping changes.
    val ping by ChatBus.ping.collectAsState()
    val key = model.chat
    // Returning early drops every remember below from composition, so search mode, the query and
    // the recent list start fresh when the thread is closed.
    if (key != null) { ChatThread(model, key, ping); return }
    // Keyed on ping only: the list loads on first show and again on each ping, while typing or
    // toggling search never reloads it.
    LaunchedEffect(ping) { model.loadChats() }
    val context = LocalContext.current
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Held in state so that add and remove can replace the list and recompose; preferences are
    // read only on the first composition.
    val recent = remember { mutableStateOf(RecentSearches.list(context)) }
    // A tap made while a query is typed saves that query as a recent search before opening. Taps
    // from the plain list save nothing, because closing search always empties the query.
    val open: (HubChat) -> Unit = { if (query.isNotBlank()) recent.value = RecentSearches.add(context, query); model.chat = it.key }
    val divider = pill
    val wifi = model.chats.filter { it.wifi }
    val customers = model.chats.filterNot { it.wifi }
    Column(Modifier.fillMaxSize()) {
        if (searching) Row(verticalAlignment = Alignment.CenterVertically) {
            // Closing search also empties the query, so the plain list and the open callback see a
            // blank query again.
            IconButton({ searching = false; query = "" }, content = ComposableSingletonsChats.closeSearchIcon)
            OutlinedTextField(query, { query = it }, Modifier.weight(1f).padding(end = 12.dp), placeholder = { Text("Search chats") }, singleLine = true)
        } else Row(Modifier.padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Header(model, "Chats") }
            IconButton({ searching = true }) { Icon(Icons.Outlined.Search, "Search chats", tint = ink) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Three states: searching with a blank query shows recent searches, searching with
            // text shows matches, and otherwise the full list shows.
            if (searching && query.isBlank()) {
                if (recent.value.isNotEmpty()) item(content = ComposableSingletonsChats.recentSearchesTitle)
                // The callback passed here sets the query, so choosing a recent entry moves the
                // screen to the results branch.
                val row = RecentSearchItem(recent.value, { query = it }, context, recent)
                items(recent.value.size) { row(this, it) }
            } else if (searching) {
                // A chat matches when its name, phone, title or any job's service or suburb
                // contains the trimmed query, ignoring case. For example, "rich" finds a chat
                // whose job suburb is "Richmond". The phone is compared as stored, so digits must
                // appear in that same form.
                val found = model.chats.filter { chat ->
                    listOf(chat.name, chat.phone, chat.title).plus(chat.jobs.flatMap { listOf(it.service, it.suburb) })
                        .any { it.contains(query.trim(), ignoreCase = true) }
                }
                // Matches keep the same split as the plain list: business-line chats first, then
                // customers.
                val business = found.filter { it.wifi }
                val people = found.filterNot { it.wifi }
                if (business.isNotEmpty()) item(content = ComposableSingletonsChats.searchBusinessTitle)
                items(business.size) { SearchChatsItem(business, model, open, divider)(this, it) }
                if (people.isNotEmpty()) item(content = ComposableSingletonsChats.searchCustomersTitle)
                items(people.size) { SearchChatsItem(people, model, open, divider)(this, it) }
                // Shown only when neither group has a match, and it quotes the query as typed,
                // untrimmed.
                if (found.isEmpty()) item { EmptyRow("No chats match \"$query\"") }
            } else {
                if (wifi.isNotEmpty()) item(content = ComposableSingletonsChats.businessTitle)
                items(wifi.size) { BusinessChatItem(wifi, model, open, divider).invoke(this, it) }
                // The customers title always shows, even when there are no chats, so the loading
                // and empty rows sit under it.
                item(content = ComposableSingletonsChats.customersTitle)
                // today is the flag from the hub_chats.php entry, so this group follows the server
                // and not the job dates.
                val todays = customers.filter { it.today }
                val others = customers.filterNot { it.today }
                if (todays.isNotEmpty()) {
                    item(content = ComposableSingletonsChats.todaysCustomersTitle)
                    items(todays.size) { TodayChatItem(todays, model, open, todays, divider).invoke(this, it) }
                }
                // Chats not flagged today follow without a heading of their own.
                items(others.size) { OtherChatItem(others, model, open, divider).invoke(this, it) }
                // The spinner shows until the first load finishes, and the no-customers row only
                // after that, so an empty list is not reported while loading.
                if (!model.chatsLoaded) item(content = ComposableSingletonsChats.loadingSpinner)
                else if (customers.isEmpty()) item(content = ComposableSingletonsChats.noCustomersRow)
                // A load error shows beneath whatever rows are already listed, so chats that were
                // loaded earlier stay visible.
                model.chatsError?.let { item { EmptyRow(it) } }
            }
        }
    }
}

/**
 * One list row, showing the photo or initials, the name, a detail line and the last message. onTap
 * carries the whole action, because the row itself knows nothing of navigation.
 */
@Composable
fun ChatRow(model: AppModel, chat: HubChat, onTap: () -> Unit) {
    Row(Modifier.fillMaxWidth().noRippleClickable(onClick = onTap).padding(horizontal = 17.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The photo is used only when the chat has one; otherwise the initials tile stands in. The
        // first letter of the name is also the image's fallback while it is not yet on disk.
        if (chat.photo.isNotBlank()) RemoteImage(chat.photo, model.token, Modifier.size(48.dp).clip(CircleShape), fallback = chat.name.take(1))
        else InitialsTile(chat.name, 48)
        Column(Modifier.weight(1f).padding(start = 13.dp)) {
            // A chat with no name shows its phone in display form, for example "0491 570 156".
            Text(chat.name.ifBlank { displayPhone(chat.phone) }, color = ink, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The server's title wins. Otherwise the line shows chat.job's service and time, and
            // with neither it is left out.
            val detail = chat.title.ifBlank { chat.job?.let { "${it.service} · ${it.whenText}" } ?: "" }
            if (detail.isNotBlank()) Text(detail, color = muted, fontSize = 13.sp, maxLines = 1)
            // A last message with no text reads "Photo".
            chat.last?.let { Text(it.body.ifBlank { "Photo" }, color = muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/**
 * Shows one chat's messages, merged with this chat's pending sends, plus a composer that sends
 * text with an optional picked photo. Sending and calling go through the model, so this screen
 * holds only the draft.
 */
@Composable
private fun ChatThread(model: AppModel, key: String, ping: Long) {
    // A thread opened before the chat list (a notification, a job's chip) loads the list too, for
    // the customer's name and the business line.
    LaunchedEffect(key, ping) { model.loadChat(key); if (!model.chatsLoaded) model.loadChats() }
    val chat = model.chats.firstOrNull { it.key == key } ?: HubChat(key, key, "", false, emptyList(), null)
    val delivered = model.chatMessages[key].orEmpty()
    // A pending copy ("local-" + request key) leaves once the server's copy of that request is in.
    val messages = delivered + model.pendingSends.filter { (chatKey, sent) -> chatKey == key && delivered.none { "local-" + it.id == sent.id } }.map { it.second }
    // Keyed on the chat key, so the draft and the attached photo are cleared when another chat is
    // opened.
    var body by remember(key) { mutableStateOf("") }
    var photo by remember(key) { mutableStateOf<Uri?>(null) }
    // The picker returns null when cancelled, and that clears any photo already attached.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { photo = it }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clearing model.chat returns Chats to the list on its next composition.
            IconButton({ model.chat = null }, content = ComposableSingletonsChats.backToChatsIcon)
            Text(chat.name, Modifier.weight(1f), color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Only customer chats get a call button; business-line chats have none here.
            if (!chat.wifi) IconButton({ model.startCall(chat) }) { Icon(Icons.Outlined.Call, "Call ${chat.name}", tint = ink) }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Ids are used as item keys, so every id must be unique across delivered and pending
            // messages; LazyColumn rejects duplicate keys.
            items(messages, key = { it.id }) { message -> Bubble(model, message) }
        }
        if (photo != null) Text("Photo attached", Modifier.padding(horizontal = 17.dp), color = muted, fontSize = 13.sp)
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ pick.launch("image/*") }) { Icon(Icons.Outlined.PhotoCamera, "Add photo", tint = ink) }
            OutlinedTextField(body, { body = it }, Modifier.weight(1f), placeholder = { Text("Message") })
            // sendChat receives the body and photo read before the fields are cleared. The fields
            // empty at once, without waiting for the send to finish.
            IconButton({ model.sendChat(key, body, photo); body = ""; photo = null }) { Icon(Icons.AutoMirrored.Outlined.Send, "Send", tint = ink) }
        }
    }
}

/**
 * One message bubble, placed at the end for outgoing messages and at the start for incoming ones,
 * up to 300 dp wide.
 */
@Composable
private fun Bubble(model: AppModel, message: HubMessage) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.outgoing) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp))
                .background(if (message.outgoing) blue else pill).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val text = if (message.outgoing) Color.White else ink
            // The sender label shows only on incoming messages.
            if (!message.outgoing && message.label.isNotBlank()) Text(message.label, color = muted, fontSize = 12.sp)
            // Links are drawn white on the blue outgoing bubble and blue on the grey incoming one.
            if (message.body.isNotBlank()) Text(linkedText(message.body, if (message.outgoing) Color.White else blue), color = text)
            // Only the first link found in the body gets a preview card.
            LinkPreviews.links(message.body).firstOrNull()?.let { LinkPreviewCard(it.second) }
            message.images.forEach { RemoteImage(it, model.token, Modifier.size(200.dp), rounded = true) }
            // A message with a local photo shows a "Photo" line, not the image itself.
            if (message.localPhoto != null) Text("Photo", color = text, fontSize = 13.sp)
            // Sending and failed lines come from the message's own flags, so a pending copy
            // carries its state until the server's copy replaces it.
            if (message.sending) Text("Sending…", color = text.copy(alpha = .7f), fontSize = 12.sp)
            if (message.failed) Text("Not sent: ${message.error}", color = Color(0xFFFFC2C2), fontSize = 12.sp)
        }
    }
}

/** Chat keys are the customer's phone digits in national form, as hub_chats.php lists them. */
fun phoneKey(phone: String): String {
    // For example, "+61 491 570 156" gives the 11 digits 61491570156. These start with 61, so the
    // result is 0491570156. Digits of any other length or prefix are returned unchanged.
    val digits = phone.filter { it.isDigit() }
    return if (digits.startsWith("61") && digits.length == 11) "0" + digits.drop(2) else digits
}

/** "+61491570156" reads "0491 570 156"; anything that is not a mobile number is left as given. */
fun displayPhone(number: String): String {
    val key = phoneKey(number)
    // For example, key 0491570156 splits 4-3-3 into "0491 570 156". A key that is not ten digits
    // starting 04 returns the original string, not its digits.
    return if (key.length == 10 && key.startsWith("04")) "${key.take(4)} ${key.substring(4, 7)} ${key.drop(7)}" else number
}

/** Parses a hub_chats.php entry. */
fun JSONObject.hubChat(): HubChat = HubChat(
    key = text("key"),
    name = text("name"),
    phone = text("phone"),
    today = optBoolean("today"),
    jobs = objects("jobs").map {
        HubJob(it.text("job_id"), it.text("assignment_id"), it.text("date"), it.text("time"), it.text("service"), it.text("suburb"), it.text("status"))
    },
    last = optJSONObject("last")?.hubMessage(),
    wifi = optBoolean("wifi"),
    title = text("title"),
    photo = text("photo"),
)

/** Parses a hub_chat.php message; created_at is epoch milliseconds or an ISO time. */
fun JSONObject.hubMessage(): HubMessage = HubMessage(
    id = text("id"),
    outgoing = text("direction") == "outgoing",
    body = text("body"),
    createdMs = optLong("created_ms", timestamp(text("created_at"))?.toEpochMilli() ?: 0L),
    state = text("state"),
    error = text("error"),
    who = text("who"),
    label = text("label"),
    images = strings("images"),
)

/** The last ten chat searches, newest first, kept on this phone. */
object RecentSearches {
    // The list is stored as one JSON array string under "recent" in a private preferences file.
    private fun prefs(context: Context) = context.getSharedPreferences("rosterr_searches", Context.MODE_PRIVATE)

    // A missing key reads as "[]", and a stored value that is not a JSON array gives an empty list
    // instead of throwing.
    fun list(context: Context): List<String> =
        runCatching { JSONArray(prefs(context).getString("recent", "[]")) }.getOrDefault(JSONArray())
            .let { array -> (0 until array.length()).map { array.optString(it) } }

    // Returns the list it was given, so callers can put it straight into state; apply writes it in
    // the background.
    private fun save(context: Context, values: List<String>): List<String> =
        values.also { prefs(context).edit().putString("recent", JSONArray(it).toString()).apply() }

    // The trimmed text moves to the front, any equal older entry is dropped, and the list is cut
    // to ten. For example, adding " oak " to [elm, oak] gives [oak, elm]. The comparison is
    // case-sensitive.
    fun add(context: Context, text: String): List<String> =
        save(context, (listOf(text.trim()) + list(context).filter { it != text.trim() }).take(10))

    // Removes the first entry equal to text exactly. add keeps entries unique, so there is at most
    // one.
    fun remove(context: Context, text: String): List<String> = save(context, list(context) - text)
}

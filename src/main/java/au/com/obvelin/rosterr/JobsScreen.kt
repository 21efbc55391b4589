/*
 * Tab 0: the day's jobs and open offers, earlier days from previous_jobs.php, and the selected
 * job's detail with its action panel, tasks, collect dialog and photos.
 */
package au.com.obvelin.rosterr

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows the jobs tab: either the selected job's detail or a day-by-day list with open offers above
 * it. The selection lives in model.selectedJob and is looked up across offered, accepted and
 * previous jobs together. Earlier days read model.previous, which loads the first time any earlier
 * day is shown; today and later days read model.accepted. The detail screen acts on the job
 * through model calls (start, task, cash, upload, removePhoto) from its action panel and its
 * dialogs. These are a start confirmation, the collect-payment dialog with its paid animation, and
 * a photos dialog with a full-screen viewer that can delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Jobs(model: AppModel) {
    // Offers come first, so an assignment id found in more than one list resolves to the offer.
    val all = model.offered + model.accepted + model.previous
    // The selection holds an assignment id (from a tap or accept) or a job id (from a notification).
    val selected = model.selectedJob?.let { id -> all.firstOrNull { it.assignment == id } ?: all.firstOrNull { it.id == id } }
    // An id found in no list shows the day list. selectedJob stays set, so the detail opens as
    // soon as a load brings that job in.
    if (selected != null) { JobDetail(model, selected); return }
    // The day is remembered only while the list is composed, so it returns to today after the
    // detail view or another tab has replaced it.
    var day by remember { mutableStateOf(today()) }
    // Previous jobs load once, the first time an earlier day is shown; moving to other past days
    // reuses them.
    LaunchedEffect(day) { if (day < today() && !model.previousLoaded) model.loadPrevious() }
    // Days are matched against the job's date string in year-month-day form, so a job dated in any
    // other format appears on no day.
    val jobs = (if (day < today()) model.previous else model.accepted).filter { it.date == day.toString() }
    // The refresh indicator follows model.refreshing, and a pull calls model.pullRefresh.
    PullToRefreshBox(model.refreshing, model::pullRefresh, Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { Header(model, "Jobs") }
            if (model.offline) item { Tag("Offline — showing saved jobs") }
            if (model.offered.isNotEmpty()) {
                item { Text("New offers", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                // Offers show above the day picker on every day, past or future, keyed apart from
                // the day's jobs by the "offer-" prefix.
                items(model.offered, key = { "offer-" + it.assignment }) { JobCard(model, it) }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Days step one at a time with no limit in either direction.
                    IconButton({ day = day.minusDays(1) }, content = previousDayIcon)
                    // Days other than today show in year-month-day form, with a shortcut back to
                    // today.
                    Text(if (day == today()) "Today" else day.toString(), Modifier.weight(1f), color = ink, fontWeight = FontWeight.Bold)
                    if (day != today()) TextButton({ day = today() }, content = todayLabel)
                    IconButton({ day = day.plusDays(1) }, content = nextDayIcon)
                }
            }
            // The loading and error rows show only on past days, since only those read previous
            // jobs.
            if (day < today() && model.previousLoading) item { CircularProgressIndicator() }
            model.previousError?.takeIf { day < today() }?.let { item { Text(it, color = Color(0xFFB94351)) } }
            // The empty row still shows while previous jobs are loading, because the day's list is
            // empty until they arrive.
            if (jobs.isEmpty()) item { EmptyRow("No jobs on this day") }
            // The key joins assignment and job id, so two assignments of one job get different
            // keys.
            items(jobs, key = { "job-" + it.assignment + it.id }) { JobCard(model, it) }
        }
    }
}

/**
 * Tapping selects by assignment id, or by job id when the job has no assignment, which matches the
 * lookup order in Jobs.
 */
@Composable
private fun JobCard(model: AppModel, job: Job) {
    Glass(onClick = { model.selectedJob = job.assignment.ifBlank { job.id } }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(job.name, Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Underscores become spaces, so in_progress reads "in progress".
            Tag(job.status.replace('_', ' '))
        }
        Text("${job.offeredTime} · ${job.service}", color = muted, fontSize = 14.sp)
        if (job.address.isNotBlank()) Text(job.address, color = muted, fontSize = 14.sp)
    }
}

/**
 * Full detail of one job. confirmStart and collect open their dialogs, and photos holds the photo
 * kind being viewed, or null when that dialog is closed.
 */
@Composable
private fun JobDetail(model: AppModel, job: Job) {
    var confirmStart by remember { mutableStateOf(false) }
    var collect by remember { mutableStateOf(false) }
    var photos by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton({ model.selectedJob = null }, content = closeLabel)
        Text(job.name, color = ink, fontSize = 26.sp, fontFamily = Fraunces, fontWeight = FontWeight.Bold)
        Text("${job.offeredTime} · ${job.service}", color = muted)
        if (job.address.isNotBlank()) Text(job.address, color = muted)
        if (job.duration.isNotBlank()) Tag("About ${job.duration}")
        // The action panel only raises these flags. Starting waits for the confirmation, and the
        // kind it passes decides which media list the photos dialog shows.
        Glass { JobActionPanel(model, job, { confirmStart = true }, { collect = true }, { photos = it }) }
        WhatNeedsDoing(model, job)
        // Tasks come from the raw job JSON. A tap sends the task's index with complete or reopen
        // according to its current done flag, so the server must number tasks in this same order.
        job.raw.objects("task_items").forEachIndexed { index, task ->
            val done = task.optBoolean("done")
            Row(
                Modifier.fillMaxWidth().noRippleClickable { model.task(job, index, if (done) "reopen" else "complete") },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                WorkTile(taskWork(task.text("text")), 30)
                Text(task.text("text"), Modifier.weight(1f).padding(start = 10.dp), color = if (done) muted else ink)
                Text(if (done) "Done" else "To do", color = muted, fontSize = 13.sp)
            }
        }
    }
    // model.start runs only from the confirm button, after the flag is cleared, so the dialog
    // closes as the start begins.
    if (confirmStart) AlertDialog(
        onDismissRequest = { confirmStart = false },
        title = ComposableSingletonsJobs.startConfirmTitle,
        text = ComposableSingletonsJobs.startConfirmText,
        confirmButton = { TextButton({ confirmStart = false; model.start(job) }, content = ComposableSingletonsJobs.startJobLabel) },
        dismissButton = { TextButton({ confirmStart = false }, content = ComposableSingletonsJobs.cancelLabel) },
    )
    // The dialogs are composed after the column, outside it, so they open over the detail.
    if (collect) CollectDialog(model, job) { collect = false }
    photos?.let { kind -> PhotosDialog(model, job, kind) { photos = null } }
}

/** Cash, or a card payment through Tap on Mobile; the paid celebration once the job reads paid. */
@Composable
private fun CollectDialog(model: AppModel, job: Job, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The store is built once per dialog. The pending record and visit are read from it when the
    // dialog opens, and read again by the close handler.
    val store = remember { TapStore(context) }
    val workerId = model.worker.text("worker_id")
    val saving = remember { mutableStateOf(false) }
    val opening = remember { mutableStateOf(false) }
    val waiving = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf(store.record(job.id)) }
    val visit = remember { mutableStateOf(store.visit(job.id, workerId)) }
    // Remembered per job, and the same handler serves both dismiss and the Cancel button.
    val back = remember(job) { TapCollectDialogDismiss(onDismiss, saving, opening, waiving, pending, store, job, workerId, visit) }
    var cash by remember { mutableStateOf("") }
    // paid is read from the job, so the dialog switches to the receipt view by itself once a
    // refreshed job reads paid.
    val paid = job.paid
    // Once paid, the badge, title and details spring in one after another.
    val badge = remember { Animatable(0f) }
    val title = remember { Animatable(0f) }
    val details = remember { Animatable(0f) }
    // Runs when paid changes. The three animations run at the same time, each with the timing of
    // its own helper. While unpaid they never start, so all three values stay at 0.
    LaunchedEffect(paid) {
        if (paid) { launch { animateTapPaidBadge(badge) }; launch { animateTapPaidTitle(title) }; launch { animateTapPaidDetails(details) } }
    }
    Dialog(onDismissRequest = back) {
        Box {
            Glass {
                // The badge starts at scale 0, so it grows in as its animation runs.
                if (paid) Box(Modifier.graphicsLayer { scaleX = badge.value; scaleY = badge.value }) { Tag("Paid") }
                Text(
                    if (paid) "Payment received" else "Collect payment", Modifier.graphicsLayer { if (paid) alpha = title.value.coerceIn(0f, 1f) },
                    color = ink, fontSize = 22.sp, fontFamily = Fraunces, fontWeight = FontWeight.Bold,
                )
                if (paid) Text(
                    job.raw.optDouble("quantity_cash_collected", 0.0).let { if (it > 0) "Cash collected: ${"%.2f".format(it)}" else "Payment recorded" }, Modifier.graphicsLayer { alpha = details.value.coerceIn(0f, 1f) },
                    color = muted, fontSize = 14.sp,
                )
                if (!paid) {
                    OutlinedTextField(cash, { cash = it }, Modifier.fillMaxWidth(), label = { Text("Cash amount") }, singleLine = true)
                    // The amount goes to model.cash as typed. The button is disabled while any
                    // model operation is busy.
                    MainButton("Record cash", Modifier.fillMaxWidth(), enabled = !model.busy) { model.cash(job, cash) }
                    // opening blocks a second tap and blocks closing while the launch runs. It is
                    // cleared as soon as open returns, whether or not the app opened.
                    if (TapApp.installed(context)) MainButton("Card with Tap on Mobile", Modifier.fillMaxWidth(), enabled = !opening.value) {
                        opening.value = true
                        if (!TapApp.open(context)) model.toast("Tap on Mobile could not be opened")
                        opening.value = false
                    } else Text("Install Tap on Mobile on this phone to take card payments.", color = muted, fontSize = 14.sp)
                }
                // Cancel uses the same guarded handler as dismiss.
                TextButton(back, content = ComposableSingletonsJobs.cancelLabel)
            }
            // Composed after the card inside the Box, so the confetti lies on top and fills it.
            // Its spec comes from the job's paid_animation and service.
            if (paid) PaidConfetti(paidSpec(job.raw.optJSONObject("paid_animation"), job.service), Rect(0f, 0f, 320f, 480f), true, Modifier.matchParentSize())
        }
    }
}

/** Back out of the collect dialog: ignored while a save or launch runs, otherwise it closes. */
internal fun tapCollectDialogBack(
    onDismiss: () -> Unit, saving: MutableState<Boolean>, opening: MutableState<Boolean>, waiving: MutableState<Boolean>,
    pending: MutableState<JSONObject?>, store: TapStore, job: Job, workerId: String, visit: MutableState<TapVisit?>,
) {
    // While a save or an app launch is running, back does nothing and the dialog stays open.
    if (saving.value || opening.value) return
    waiving.value = false
    // Resets waiving and rereads the pending record and visit from the store before onDismiss is
    // called.
    pending.value = store.record(job.id)
    visit.value = store.visit(job.id, workerId)
    onDismiss()
}

/**
 * Lists one kind's uploaded photos, queued uploads with their states, and a picker that uploads to
 * that kind.
 */
@Composable
private fun PhotosDialog(model: AppModel, job: Job, kind: String, onDismiss: () -> Unit) {
    // A cancelled pick returns null and uploads nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> uri?.let { model.upload(it, job, kind) } }
    // before_photo reads before_photos and after_photo reads after_photos; any other kind reads
    // materials_receipts.
    val media = job.raw.obj("media").objects(mapOf("before_photo" to "before_photos", "after_photo" to "after_photos").getOrDefault(kind, "materials_receipts"))
    var gallery by remember { mutableStateOf<Gallery?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        Glass {
            // For example, before_photo is titled "Before photo".
            Text(kind.replace('_', ' ').replaceFirstChar { it.uppercase() }, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (media.isEmpty()) Text("No photos yet", color = muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                media.forEachIndexed { index, item ->
                    Box(Modifier.noRippleClickable { gallery = Gallery(media, index, item.optBoolean("can_delete")) }) {
                        RemoteImage(item.text("url"), model.token, Modifier.size(64.dp), rounded = true)
                    }
                }
            }
            // Each queued receipt file holds JSON, and its state is shown; an unreadable file
            // shows an empty line. A tap retries only when the state text contains "retry".
            model.queued(job, kind).forEach { receipt ->
                val state = runCatching { JSONObject(receipt.readText()).text("state") }.getOrDefault("")
                Text(state, Modifier.noRippleClickable { if ("retry" in state) model.retry(receipt) }, color = muted, fontSize = 14.sp)
            }
            MainButton("Add photo", Modifier.fillMaxWidth()) { pick.launch("image/*") }
            TextButton(onDismiss, content = closeLabel)
        }
    }
    // The viewer is composed outside the photos dialog and opens as a separate dialog above it;
    // move replaces the gallery state.
    gallery?.let { PhotoViewer(model, it, { gallery = it }) { gallery = null } }
}

/**
 * Shows one photo of the gallery at full width, fitted rather than cropped, with previous and next
 * buttons and a confirmed delete.
 */
@Composable
private fun PhotoViewer(model: AppModel, gallery: Gallery, move: (Gallery) -> Unit, close: () -> Unit) {
    val item = gallery.items[gallery.index]
    var confirm by remember { mutableStateOf(false) }
    Dialog(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().background(Color.Black).padding(8.dp)) {
            Row {
                IconButton(close, content = photoCloseIcon)
                Box(Modifier.weight(1f))
                if (gallery.canDelete) IconButton({ confirm = true }, content = ComposableSingletonsJobs.deletePhotoIcon)
            }
            RemoteImage(item.text("url"), model.token, Modifier.fillMaxWidth().size(360.dp), crop = false)
            Row {
                // The index stays in range at both ends. With 3 photos, next from index 2 stays at
                // 2, and previous from 0 stays at 0.
                IconButton({ move(gallery.copy(index = (gallery.index - 1).coerceAtLeast(0))) }, content = ComposableSingletonsJobs.previousPhotoIcon)
                Box(Modifier.weight(1f))
                IconButton({ move(gallery.copy(index = (gallery.index + 1).coerceAtMost(gallery.items.size - 1))) }, content = ComposableSingletonsJobs.nextPhotoIcon)
            }
        }
    }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = ComposableSingletonsJobs.deleteConfirmTitle,
        text = ComposableSingletonsJobs.deleteConfirmText,
        confirmButton = { TextButton({ confirm = false; model.removePhoto(item.text("id"), close) }, content = ComposableSingletonsJobs.deleteLabel) },
        dismissButton = { TextButton({ confirm = false }, content = ComposableSingletonsJobs.deleteCancelLabel) },
    )
}

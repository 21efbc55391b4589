/*
 * Infers the kinds of work a job involves by running case-insensitive regex patterns over its
 * description, scope brief and task lines, then draws each kind as a tinted icon tile or a remote
 * image. jobWork takes its kinds from catalogKinds when the supplied JSON has a non-empty "kinds"
 * array, and otherwise from the built-in workKinds list. catalogKinds keeps one compiled list in a
 * file-level cache keyed on the kinds' JSON. Matching prefers kinds in the
 * job's trade group, orders them by first match position, drops broad kinds when more than two
 * match, and falls back to the job's service text when nothing else matches. taskWork classifies a
 * single line against the built-in list only. WhatNeedsDoing lists the result, and WorkArt chooses
 * between a remote image and WorkTile.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Carpenter
import androidx.compose.material.icons.outlined.Chair
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Deck
import androidx.compose.material.icons.outlined.DoorFront
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.ElectricalServices
import androidx.compose.material.icons.outlined.Fence
import androidx.compose.material.icons.outlined.FormatPaint
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.LocalFlorist
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.Plumbing
import androidx.compose.material.icons.outlined.Recycling
import androidx.compose.material.icons.outlined.Roofing
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.icons.outlined.Yard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** A recognisable piece of work, inferred from a job's description. */
data class WorkKind(
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    val pattern: Regex,
    /** Illustration URL for this class; null falls back to the canned icon. */
    val imageUrl: String? = null,
    /** Trade group like gardening/cleaning; empty = trade-neutral. */
    val group: String = "",
    /** Broad class; dropped when more than two classes match. */
    val umbrella: Boolean = false,
)

// Palette — greens, browns, blues and slates.
private val green = Color(0xFF1E9A5A)
/**
 * Each literal is ARGB with a leading 0xFF, so every palette colour is fully opaque; WorkTile adds
 * its own alpha for the background.
 */
private val teal = Color(0xFF138A8A)
private val leaf = Color(0xFF5B8C1E)
private val brown = Color(0xFF9A6A2F)
val blue = Color(0xFF2F74D0)
private val violet = Color(0xFF6B55C9)
private val orange = Color(0xFFD46B1E)
private val slate = Color(0xFF55657A)
private val rose = Color(0xFFC0466B)

// Built-in catalog, used when no backend task catalog is supplied.
val workKinds = listOf(
    WorkKind("Hedge trimming", Icons.Outlined.ContentCut, teal, rx("\\bhedg")),
    WorkKind("Lawn mowing", Icons.Outlined.Grass, green, rx("\\bmow|\\blawns?\\b(?!\\s*(?:seed|turf))")),
    WorkKind("Edging", Icons.Outlined.Straighten, green, rx("\\bedg(?:e|es|ing)\\b|whipper|brush ?cut|line ?trim")),
    WorkKind("Tree work", Icons.Outlined.Park, leaf, rx("\\btrees?\\b|\\blop(?:ping)?\\b|\\bbranch")),
    WorkKind("Pruning", Icons.Outlined.LocalFlorist, rose, rx("\\bprun|\\bshrubs?\\b|\\bbush(?:es)?\\b|\\broses?\\b")),
    WorkKind("Weeding", Icons.Outlined.Eco, leaf, rx("\\bweed")),
    WorkKind("Leaf clean-up", Icons.Outlined.Air, orange, rx("\\bleaf|\\bleaves|\\bblow(?:er|ing)?\\b")),
    WorkKind("Mulching", Icons.Outlined.Landscape, brown, rx("\\bmulch|\\bgarden beds?\\b|\\bsoil\\b")),
    WorkKind("Planting", Icons.Outlined.Spa, green, rx("\\bplant(?:ing|s)?\\b|\\bturf|\\bseed")),
    WorkKind("Green waste removal", Icons.Outlined.Recycling, leaf,
        rx("green ?waste|rubbish|\\bremov(?:e|al)\\b.*\\b(?:waste|clippings|rubbish|debris)|take (?:it )?away|tip run|dispos")),
    WorkKind("Garden clean-up", Icons.Outlined.Yard, green, rx("clean[ -]?ups?\\b|\\btidy")),
    WorkKind("Gutter cleaning", Icons.Outlined.Roofing, slate, rx("\\bgutter")),
    WorkKind("Pressure washing", Icons.Outlined.WaterDrop, blue, rx("pressure|power ?wash|gurney|high[ -]pressure")),
    WorkKind("Irrigation", Icons.Outlined.WaterDrop, blue, rx("irrigat|sprinkler|\\bdrip line")),
    WorkKind("Fencing", Icons.Outlined.Fence, brown, rx("\\bfenc|\\bgates?\\b")),
    WorkKind("Decking", Icons.Outlined.Deck, brown, rx("\\bdeck")),
    WorkKind("Painting", Icons.Outlined.FormatPaint, violet, rx("\\bpaint")),
    WorkKind("Plastering", Icons.Outlined.Layers, slate, rx("plaster|\\bpatch|gyprock|\\bholes?\\b")),
    WorkKind("TV mounting", Icons.Outlined.Tv, slate, rx("\\btv\\b|television")),
    WorkKind("Shelving & hanging", Icons.Outlined.ViewAgenda, slate, rx("\\bshel(?:f|ves|ving)\\b|\\bhang|curtain|\\bblinds?\\b|\\bmount")),
    WorkKind("Furniture assembly", Icons.Outlined.Chair, violet, rx("assembl|flat ?pack|ikea")),
    WorkKind("Doors & locks", Icons.Outlined.DoorFront, brown, rx("\\bdoors?\\b|\\blocks?\\b|\\bhinges?\\b|\\bhandles?\\b")),
    WorkKind("Carpentry", Icons.Outlined.Carpenter, brown, rx("carpent|\\btimber|\\bskirting|\\barchitrave")),
    WorkKind("Plumbing", Icons.Outlined.Plumbing, blue, rx("plumb|\\btaps?\\b|\\bleak|\\btoilet|\\bdrain")),
    WorkKind("Electrical", Icons.Outlined.ElectricalServices, orange, rx("electric|\\blights?\\b|power ?point|\\bswitch")),
    // "cleaned up … leaf blow" is a clean-up job, not indoor cleaning — the
    // lookahead keeps those lines out of this class.
    WorkKind("Cleaning", Icons.Outlined.CleaningServices, blue, rx("\\bclean(?:ing|ed)?\\b(?![ -]?up)")),
    WorkKind("Removals", Icons.Outlined.LocalShipping, orange, rx("\\bremovals?\\b|\\bmov(?:e|ing)\\b.*\\b(?:house|furniture|items)")),
    WorkKind("Repairs", Icons.Outlined.Build, slate, rx("\\brepair|\\bfix")),
)

// Group → icon for backend catalog kinds.
private val groupIcons: Map<String, ImageVector> = mapOf(
    "gardening" to Icons.Outlined.Grass,
    "handyman" to Icons.Outlined.Build,
    "electrician" to Icons.Outlined.ElectricalServices,
    "cleaning" to Icons.Outlined.CleaningServices,
    "plumbing" to Icons.Outlined.Plumbing,
    "removal" to Icons.Outlined.LocalShipping,
)

/**
 * Every built-in pattern goes through here, so case never matters: "TV", "Tv" and "tv" all satisfy
 * \btv\b.
 */
private fun rx(pattern: String): Regex = Regex(pattern, RegexOption.IGNORE_CASE)

// Kinds compiled from the backend catalog; null when it's absent, so callers
// fall back to the bundled list. Memoised on the kinds' JSON so an
// unchanged catalog isn't recompiled on every recompose.
private var catalogCache: Pair<String, List<WorkKind>>? = null

/**
 * Returns null when the catalog is null or has no kinds, which tells callers to use workKinds. A
 * kind whose pattern fails to compile is dropped. A bad tint becomes slate, and an unknown group
 * gets the TaskAlt icon.
 */
fun catalogKinds(catalog: JSONObject?): List<WorkKind>? {
    val arr = catalog?.objects("kinds")?.takeIf { it.isNotEmpty() } ?: return null
    // Every field of every kind feeds the key, so a changed label, tint, group or umbrella
    // flag builds the list again.
    val key = arr.joinToString("|") { it.toString() }
    // On a hit, the same list instance is returned without compiling any Regex.
    catalogCache?.takeIf { it.first == key }?.let { return it.second }
    // mapNotNull lets one bad pattern skip only its own kind, not the whole catalog.
    val built = arr.mapNotNull { k ->
        val pattern = runCatching { rx(k.text("pattern")) }.getOrNull() ?: return@mapNotNull null
        WorkKind(
            label = k.text("label"),
            icon = groupIcons[k.text("group")] ?: Icons.Outlined.TaskAlt,
            tint = runCatching { Color(android.graphics.Color.parseColor(k.text("tint"))) }
                .getOrDefault(slate),
            pattern = pattern,
            imageUrl = k.text("image_url").takeIf(String::isNotBlank),
            group = k.text("group"),
            umbrella = k.optBoolean("umbrella"),
        )
    }
    // The cache holds a single entry, so a catalog with a different key replaces it.
    catalogCache = key to built
    return built
}

// Classes matched in the job's text, ordered by first occurrence. When more
// than two match, umbrella classes and "Garden clean-up" are dropped; at most
// eight surface.
fun jobWork(job: Job, catalog: JSONObject? = null): List<WorkKind> {
    // Uses the texts of the structured task_items; only when that array is empty does it split
    // ai_task_list on newlines.
    val listed = job.raw.objects("task_items").map { it.text("text") }
        .ifEmpty { job.raw.text("ai_task_list").split('\n') }
    // The description comes first, so its matches get the lowest offsets and sort ahead of matches
    // that appear only in the task list.
    val text = listOf(
        job.raw.text("customer_description"),
        job.raw.text("scope_brief"),
        listed.joinToString("\n"),
    ).joinToString("\n")
    val kinds = catalogKinds(catalog) ?: workKinds
    // The job's own task_group wins; a blank one falls back to the catalog's top-level group.
    val group = job.raw.text("task_group").ifBlank { catalog?.text("group").orEmpty() }
    // Built-in kinds all keep the default group, so with no catalog a non-blank group filters to
    // nothing, and matched then comes from the whole list.
    val inGroup = if (group.isNotBlank()) kinds.filter { it.group == group } else kinds
    // Sorted by first match offset, with ties kept in catalog order because sortedBy is stable. In
    // "Mow lawn and trim hedges", Lawn mowing matches at 0 and Hedge trimming at 18, so mowing is
    // listed first.
    fun List<WorkKind>.matches() =
        filter { it.pattern.containsMatchIn(text) }.sortedBy { it.pattern.find(text)?.range?.first ?: 0 }
    // Prefer the job's own trade (gardening jobs show gardening classes), then
    // fall back to the whole catalog.
    val matched = inGroup.matches().ifEmpty { kinds.matches() }
    // With three matches such as Weeding, Mulching and Garden clean-up, Garden clean-up is
    // removed. With exactly two matches, both are kept even if one is an umbrella.
    val kept = if (matched.size > 2) matched.filterNot { it.umbrella || it.label == "Garden clean-up" } else matched
    // When filtering removes everything, or nothing matched, the single fallback is the first kind
    // whose pattern matches job.service, with in-group kinds tried first. take(8) caps every path.
    return kept.ifEmpty {
        (inGroup + kinds).filter { it.pattern.containsMatchIn(job.service) }.take(1)
    }.take(8)
}

// Per-line class — first match in the line, so "Edge and trim up around trees"
// reads Edging while "Remove all rubbish" reads Green waste removal.
fun taskWork(text: String): WorkKind? =
    workKinds.minByOrNull { it.pattern.find(text)?.range?.first ?: Int.MAX_VALUE }
        ?.takeIf { it.pattern.containsMatchIn(text) }

// ---- Rendering ----------------------------------------------------------

@Composable
fun WorkTile(kind: WorkKind?, size: Int = 30) {
    // The dark-theme flag drives both the background alpha and whether the icon colour is
    // lightened.
    val dark = isSystemInDarkTheme()
    // A null kind still draws a tile, using the muted colour and the TaskAlt icon.
    val tint = kind?.tint ?: muted
    // The corner radius is 32% of the tile size, so the default 30 gives 9.6dp. The background is
    // the tint at 26% alpha in dark theme and 13% in light.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size * 0.32f).dp))
            .background(tint.copy(alpha = if (dark) 0.26f else 0.13f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon fills 60% of the tile, 18dp at size 30. contentDescription is null, so the
        // adjacent label is what carries the meaning.
        Icon(
            imageVector = kind?.icon ?: Icons.Outlined.TaskAlt,
            contentDescription = null,
            modifier = Modifier.size((size * 0.6f).dp),
            tint = if (dark) tint.mixWith(Color.White, 0.35f) else tint,
        )
    }
}

/**
 * Linear blend per RGB channel that keeps the receiver's alpha. Amount 0 returns the receiver, and
 * 1 returns other's channels. A red of 0.2 mixed 0.35 toward white gives 0.2*0.65+0.35 = 0.48.
 */
private fun Color.mixWith(other: Color, amount: Float): Color = Color(
    red = red * (1 - amount) + other.red * amount,
    green = green * (1 - amount) + other.green * amount,
    blue = blue * (1 - amount) + other.blue * amount,
    alpha = alpha,
)

@Composable
fun WhatNeedsDoing(model: AppModel, job: Job) {
    // optJSONObject returns null when payload has no "task_catalog" object, and jobWork then uses
    // the built-in kinds.
    val works = jobWork(job, model.payload?.optJSONObject("task_catalog"))
    // Returning before the Column means a job with no recognised work shows no "Tasks" heading at
    // all.
    if (works.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Tasks", color = ink, fontWeight = FontWeight.SemiBold)
        // One row per kind, in jobWork's order, so at most eight rows.
        works.forEach {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The art is 52dp here, smaller than WorkArt's 64 default.
                WorkArt(model, it, 52)
                Spacer(Modifier.width(12.dp))
                Text(
                    it.label,
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
fun WorkArt(model: AppModel, kind: WorkKind, size: Int = 64) {
    val url = kind.imageUrl
    val token = model.token
    // Both the image URL and the model token are needed; without a token, a kind with a URL still
    // shows the icon tile.
    if (url != null && token != null) {
        // The token is handed to RemoteImage together with the URL. The image is not zoomable and
        // has rounded corners.
        RemoteImage(url, token, Modifier.size(size.dp), zoomable = false, rounded = true)
    } else {
        // The tile receives the same size, so both branches take up the same space in the row.
        WorkTile(kind, size)
    }
}

/*
 * Chooses a celebration look for a service, either from a server JSON spec or from keyword-matched
 * built-in themes, then animates it as confetti on a Compose Canvas. paidSpec returns a PaidSpec;
 * when PaidConfetti is asked to play over a laid-out area, it calls makeBurst once or twice to
 * pre-roll every piece's random start state. A frame loop then only advances `now`. Each redraw
 * computes every piece's position, fade and orientation in closed form from elapsed time in
 * drawPiece, so pieces hold no mutable state. drawShape then paints the shape around the origin
 * that drawPiece has translated, rotated and flipped.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

// Completion confetti: shapes (leaves, clippings, twigs, chips, flowers, tools, drops, bubbles,
// stars) tumbling under gravity with drag, a sideways flutter, cross-flip and spin, plus an
// optional second puff.

enum class PaidTheme { MOWING, CLEANUP, PRUNING, GUTTER, PRESSURE, CLEANING, HANDYMAN, PLASTER, GARDEN, WATER, REMOVAL, LIGHTING }

/**
 * The service name is lowercased and matched by substring, and the first matching branch wins, so
 * order decides overlaps: "pressure wash" becomes PRESSURE before WATER's "wash" is tried, "window
 * cleaning" becomes WATER before the "clean" branch, and "gutter clean" becomes GUTTER. A name
 * matching nothing, including an empty one, becomes GARDEN.
 */
fun paidTheme(service: String): PaidTheme {
    val s = service.lowercase()
    return when {
        listOf("mow", "lawn", "slash", "turf", "grass", "weed").any { it in s } -> PaidTheme.MOWING
        listOf("garden clean", "yard clean", "green waste").any { it in s } -> PaidTheme.CLEANUP
        listOf("prun", "trim", "hedge", "tree").any { it in s } -> PaidTheme.PRUNING
        "gutter" in s -> PaidTheme.GUTTER
        listOf("pressure", "gurney", "power wash", "high pressure", "driveway").any { it in s } -> PaidTheme.PRESSURE
        listOf("window", "wash").any { it in s } -> PaidTheme.WATER
        "clean" in s && "garden clean" !in s -> PaidTheme.CLEANING
        "plaster" in s -> PaidTheme.PLASTER
        listOf("light", "electric").any { it in s } -> PaidTheme.LIGHTING
        listOf("rubbish", "removal", "mattress", "junk").any { it in s } -> PaidTheme.REMOVAL
        listOf("handyman", "carpentry", "furniture", "fenc", "deck", "hanging", "assembly").any { it in s } -> PaidTheme.HANDYMAN
        else -> PaidTheme.GARDEN
    }
}

/**
 * BUBBLE, DUST and STREAK are painted by drawPiece itself without the spin and flip transform;
 * every other shape goes through drawShape.
 */
enum class Shape { BLADE, CLIPPING, LEAF, FLOWER, TWIG, CHIP, DROPLET, STAR, SPRIG, BUBBLE, DUST, STREAK, HAMMER, NAIL, TROWEL, WRENCH, SCREW, PUTTY }

// A themed animation definition, built locally from the theme or from a server-provided spec.
class PaidSpec(
    internal val shapes: List<Shape>,
    internal val colors: List<Color>,
    val count: Int,
    val launch: String,                 // "spray" | "kick" | "sweep" | "float" | "jet" | "mixed"
    val puffs: Int,                     // 1 or 2 staggered bursts
    internal val shapeColors: Map<Shape, Color> = emptyMap(),  // per-shape colour overrides (all else uses colors)
)

/**
 * A piece's launch state; position at any moment is derived from it rather than stored.
 * Coordinates share the units of the area Rect and are multiplied by density when drawn;
 * velocities are per second, spin and flip are radians per second, delay is seconds after the
 * burst starts, and wobble is a phase in radians used for both sway and starting rotation.
 */
private data class Piece(
    val x0: Double, val y0: Double, val vx: Double, val vy: Double,
    val spin: Double, val flip: Double, val size: Double, val color: Color,
    val shape: Shape, val delay: Double, val wobble: Double,
)

/**
 * startNanos is on the same frame clock as withFrameNanos; floats switches drawPiece to weak drag
 * and upward gravity.
 */
private class Burst(val startNanos: Long, val floats: Boolean, val pieces: List<Piece>)

/**
 * Seconds a burst is drawn after its start. Normal pieces finish fading at 2.5 + 1.1 = 3.6 s after
 * their own delay, and the largest delay is 0.9 s, so 3.6 + 0.9 = 4.5 s stays inside this window.
 */
private const val LIFETIME = 4.6

/**
 * Components are fractions in 0..1, not 0..255.
 */
private fun rgb(r: Double, g: Double, b: Double) = Color(r.toFloat(), g.toFloat(), b.toFloat())

/**
 * Base palette used by several themes and as the fallback when a server spec supplies no parsable
 * colours.
 */
private val grass = listOf(
    rgb(0.36, 0.66, 0.24), rgb(0.49, 0.78, 0.29),
    rgb(0.24, 0.52, 0.22), rgb(0.62, 0.82, 0.33),
)
/**
 * CLEANUP borrows only entries 0, 1 and 3 of this list.
 */
private val hedge = listOf(
    rgb(0.18, 0.45, 0.2), rgb(0.26, 0.56, 0.24),
    rgb(0.36, 0.64, 0.27), rgb(0.14, 0.38, 0.19),
)

/**
 * Piece count for the first burst; a second puff gets half of it.
 */
private val PaidTheme.count: Int
    get() = when (this) {
        PaidTheme.MOWING -> 130
        PaidTheme.CLEANUP -> 120
        PaidTheme.PRESSURE -> 150
        PaidTheme.GUTTER -> 85
        PaidTheme.CLEANING -> 46
        PaidTheme.HANDYMAN -> 54
        PaidTheme.PLASTER -> 56
        else -> 90
    }
/**
 * These themes get a single burst (puffs = 1); all others get two.
 */
private val PaidTheme.singlePass: Boolean get() = this == PaidTheme.PRESSURE || this == PaidTheme.GUTTER
private val PaidTheme.floats: Boolean get() = this == PaidTheme.CLEANING

/**
 * Repeated entries weight the uniform random pick: MOWING draws BLADE 3 times in 5, so about 60%
 * of its pieces are blades.
 */
private val PaidTheme.shapes: List<Shape>
    get() = when (this) {
        PaidTheme.MOWING -> listOf(Shape.BLADE, Shape.BLADE, Shape.BLADE, Shape.CLIPPING, Shape.CLIPPING)
        PaidTheme.CLEANUP -> listOf(Shape.BLADE, Shape.BLADE, Shape.CLIPPING, Shape.SPRIG, Shape.SPRIG, Shape.LEAF)
        PaidTheme.PRESSURE -> listOf(Shape.STREAK, Shape.STREAK, Shape.STREAK, Shape.STREAK, Shape.DROPLET, Shape.DROPLET, Shape.DUST, Shape.CHIP)
        PaidTheme.GUTTER -> listOf(Shape.LEAF, Shape.LEAF, Shape.LEAF, Shape.TWIG, Shape.CHIP, Shape.DROPLET)
        PaidTheme.CLEANING -> listOf(Shape.BUBBLE, Shape.BUBBLE, Shape.BUBBLE, Shape.STAR)
        PaidTheme.HANDYMAN -> listOf(Shape.HAMMER, Shape.HAMMER, Shape.HAMMER, Shape.NAIL, Shape.NAIL, Shape.SCREW, Shape.SCREW, Shape.WRENCH)
        PaidTheme.PLASTER -> listOf(Shape.TROWEL, Shape.TROWEL, Shape.PUTTY, Shape.PUTTY, Shape.DUST, Shape.CHIP)
        PaidTheme.GARDEN -> listOf(Shape.LEAF, Shape.LEAF, Shape.FLOWER, Shape.FLOWER, Shape.BLADE)
        PaidTheme.PRUNING -> listOf(Shape.SPRIG, Shape.SPRIG, Shape.SPRIG, Shape.LEAF, Shape.LEAF)
        PaidTheme.WATER -> listOf(Shape.DROPLET, Shape.DROPLET, Shape.DROPLET, Shape.BUBBLE)
        PaidTheme.REMOVAL -> listOf(Shape.LEAF, Shape.CHIP, Shape.STAR)
        PaidTheme.LIGHTING -> listOf(Shape.STAR, Shape.STAR, Shape.DUST)
    }

/**
 * Each piece picks one of these uniformly unless the spec's shapeColors has an entry for its
 * shape.
 */
private val PaidTheme.colors: List<Color>
    get() = when (this) {
        PaidTheme.MOWING -> grass
        PaidTheme.CLEANUP -> grass + listOf(hedge[0], hedge[1], hedge[3])
        PaidTheme.PRESSURE -> listOf(rgb(0.36, 0.68, 0.94), rgb(0.55, 0.82, 0.98), rgb(0.75, 0.9, 1.0), rgb(0.92, 0.97, 1.0))
        PaidTheme.GUTTER -> listOf(rgb(0.85, 0.52, 0.2), rgb(0.72, 0.4, 0.16), rgb(0.8, 0.66, 0.25), rgb(0.52, 0.55, 0.22), rgb(0.6, 0.42, 0.24))
        PaidTheme.CLEANING -> listOf(rgb(0.55, 0.8, 0.95), rgb(0.72, 0.88, 0.98), rgb(0.8, 0.75, 0.97))
        PaidTheme.HANDYMAN -> listOf(rgb(0.86, 0.67, 0.42), rgb(0.78, 0.56, 0.32), rgb(0.93, 0.79, 0.56), rgb(0.65, 0.45, 0.27))
        PaidTheme.PLASTER -> listOf(rgb(0.93, 0.92, 0.89), rgb(0.85, 0.84, 0.8), rgb(0.78, 0.77, 0.74))
        PaidTheme.GARDEN -> grass + listOf(rgb(0.93, 0.36, 0.55), rgb(0.98, 0.55, 0.68), rgb(0.99, 0.78, 0.25), rgb(0.24, 0.69, 0.66))
        PaidTheme.PRUNING -> hedge
        PaidTheme.WATER -> listOf(rgb(0.30, 0.62, 0.90), rgb(0.49, 0.78, 0.95), rgb(0.65, 0.86, 0.98))
        PaidTheme.REMOVAL -> grass + listOf(rgb(0.78, 0.56, 0.32), rgb(0.99, 0.78, 0.25))
        PaidTheme.LIGHTING -> listOf(rgb(0.99, 0.8, 0.25), rgb(1.0, 0.9, 0.55), rgb(0.98, 0.65, 0.2))
    }

/**
 * Android's parser accepts forms such as #RRGGBB and #AARRGGBB; anything it rejects throws, which
 * is turned into null so callers simply skip the value.
 */
private fun hexColor(s: String): Color? =
    try { Color(android.graphics.Color.parseColor(s)) } catch (_: Throwable) { null }

// Use the server-provided spec when it names at least one known shape; otherwise fall back to the
// built-in theme for the service. Only fixed shape/launch names and hex colours are read.
fun paidSpec(server: JSONObject?, service: String): PaidSpec {
    if (server != null) {
        // A missing "shapes" array gives zero iterations, leading to the theme fallback.
        val arr = server.optJSONArray("shapes")
        val parsed = ArrayList<Shape>()
        for (i in 0 until (arr?.length() ?: 0)) {
            val name = arr?.optString(i) ?: continue
            // Names match enum constants case-insensitively; unknown names are dropped and
            // duplicates are kept, so ["leaf","leaf","star"] draws LEAF two times in three.
            Shape.values().firstOrNull { it.name.equals(name, true) }?.let(parsed::add)
        }
        // Only a spec with at least one recognised shape is used; otherwise control drops to the
        // theme fallback below.
        if (parsed.isNotEmpty()) {
            val colors = ArrayList<Color>()
            // Unparsable colour strings are skipped one by one rather than rejecting the spec.
            for (i in 0 until (server.optJSONArray("colors")?.length() ?: 0)) hexColor(server.optJSONArray("colors")?.optString(i) ?: "")?.let(colors::add)
            val overrides = LinkedHashMap<Shape, Color>()
            // Entries count only when both the key names a known shape and the value parses; if
            // two keys differ only in case, the later one read overwrites the earlier.
            server.optJSONObject("shape_colors")?.let { obj ->
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val shape = Shape.values().firstOrNull { it.name.equals(k, true) }
                    val c = hexColor(obj.optString(k))
                    if (shape != null && c != null) overrides[shape] = c
                }
            }
            // count defaults to 90 and is clamped, so 0 becomes 1 and 1000 becomes 300. puffs
            // becomes 2 for any value other than exactly 1, including 0 or 3. A launch string that
            // makeBurst does not name falls into its spray branch.
            return PaidSpec(
                shapes = parsed,
                colors = colors.ifEmpty { grass },
                count = server.optInt("count", 90).coerceIn(1, 300),
                launch = server.optString("launch", "spray").ifBlank { "spray" },
                puffs = if (server.optInt("puffs", 2) == 1) 1 else 2,
                shapeColors = overrides,
            )
        }
    }
    // Theme fallback: launch style, palette, shapes, count and puff count all come from the
    // keyword-matched theme.
    val t = paidTheme(service)
    val launch = when (t) {
        PaidTheme.MOWING -> "kick"
        PaidTheme.CLEANUP -> "mixed"
        PaidTheme.PRESSURE -> "jet"
        PaidTheme.GUTTER -> "sweep"
        PaidTheme.CLEANING -> "float"
        else -> "spray"
    }
    // Shape-defining colours for themes whose look goes beyond the base palette.
    val overrides: Map<Shape, Color> = when (t) {
        PaidTheme.PRESSURE -> mapOf(Shape.CHIP to rgb(0.52, 0.40, 0.29))
        PaidTheme.GUTTER -> mapOf(Shape.DROPLET to rgb(0.45, 0.72, 0.95))
        else -> emptyMap()
    }
    // Positional order matches PaidSpec's constructor: shapes, colors, count, launch, puffs,
    // shapeColors.
    return PaidSpec(t.shapes, t.colors, t.count, launch, if (t.singlePass) 1 else 2, overrides)
}

/**
 * Uniform value in [lo, hi); if lo > hi the range simply runs the other way.
 */
private fun Random.between(lo: Double, hi: Double) = lo + (hi - lo) * nextDouble()

/**
 * Builds count pieces with independent random shape, colour, start point, velocity, delay and
 * tumble; power scales launch speeds for most styles, and startNanos is when the burst's clock
 * begins.
 */
private fun makeBurst(spec: PaidSpec, area: Rect, count: Int, power: Double, startNanos: Long): Burst {
    val rnd = Random.Default
    val aw = (area.right - area.left).toDouble()
    val ah = (area.bottom - area.top).toDouble()
    val ax = area.left.toDouble(); val ay = area.top.toDouble()
    // The float-physics flag comes from the launch string, so only "float" launches get upward
    // drift.
    return Burst(startNanos, spec.launch == "float", List(count) {
        val shape = spec.shapes.random(rnd)
        // Start x keeps a 20-unit margin each side; maxOf keeps the range valid on narrow areas,
        // so a 30-wide area gives x between 20 and 21 from the left edge.
        var x = ax + rnd.between(20.0, maxOf(21.0, aw - 20.0))
        var y: Double; var vx: Double; var vy: Double; var delay = rnd.between(0.0, 0.18)
        // A defined colour for this shape always wins over the shared palette.
        val chosen = spec.shapeColors[shape] ?: spec.colors.random(rnd)
        when (spec.launch) {
            "float" -> { y = ay + ah / 2 + rnd.between(0.0, ah / 2); vx = rnd.between(-40.0, 40.0); vy = rnd.between(-260.0, -120.0) * power }
            "kick" -> { y = ay + ah - rnd.between(0.0, 30.0); vx = rnd.between(-260.0, 260.0) * power; vy = rnd.between(-1050.0, -520.0) * power }
            "jet" -> {
                // Jet pieces are staggered over up to 0.85 s so they stream out instead of leaving
                // together.
                delay = rnd.between(0.0, 0.85)
                // Chips start in the lower-right quarter with small speeds not scaled by power, so
                // they appear to drop off the surface rather than fly.
                if (shape == Shape.CHIP) { x = ax + rnd.between(aw / 2, aw - 10); y = ay + rnd.between(ah / 2, ah - 6); vx = rnd.between(-60.0, 80.0); vy = rnd.between(-200.0, -40.0) }
                else { x = ax + rnd.between(0.04, 0.16) * aw; y = ay + ah - rnd.between(0.0, 14.0)
                   // Angles between -1.25 and -0.42 rad point up and to the right, since screen y
                   // grows downward; dust travels at half speed.
                   val angle = rnd.between(-1.25, -0.42); val speed = rnd.between(700.0, 1300.0) * power * (if (shape == Shape.DUST) 0.5 else 1.0)
                   // Example: angle -0.8 and speed 1000 give vx ≈ 697 and vy ≈ -717, a steep
                   // rightward climb.
                   vx = cos(angle) * speed; vy = speed * sin(angle) }
            }
            "sweep" -> { delay = rnd.between(0.0, 0.9); x = ax + rnd.between(0.0, aw * 0.35); y = ay + rnd.between(0.10, 0.32) * ah
                         // vx is always positive, so the stream runs rightward, with only a mild
                         // vertical start.
                         vx = rnd.between(380.0, 820.0) * power; vy = rnd.between(-220.0, 40.0) * power }
            else -> {
                // Only blades and clippings kick from the bottom in mixed mode; the other shapes
                // of a mixed spec use the spray fan below.
                if (spec.launch == "mixed" && (shape == Shape.BLADE || shape == Shape.CLIPPING)) {
                    // mixed: grass shapes kick
                    y = ay + ah - rnd.between(0.0, 30.0)
                    vx = rnd.between(-260.0, 260.0) * power; vy = rnd.between(-1050.0, -520.0) * power
                } else {
                    // Spray pieces start anywhere from a quarter of the way down to 10 units above
                    // the bottom.
                    y = rnd.between(ay + 0.25 * ah, ay + ah - 10.0)
                    // upward fan, roughly 166° to 14° above the horizontal
                    val angle = rnd.between(-0.92 * PI, -0.08 * PI)
                    val speed = rnd.between(420.0, 980.0) * power
                    vx = cos(angle) * speed; vy = speed * sin(angle)
                }
            }
        }
        // Base size before density scaling; tool shapes get larger or narrower ranges than the 6
        // to 12 default.
        val size = when (shape) { Shape.BUBBLE -> rnd.between(8.0, 20.0); Shape.DUST -> rnd.between(5.0, 14.0); Shape.SPRIG -> rnd.between(13.0, 19.0); Shape.HAMMER, Shape.WRENCH -> rnd.between(9.0, 13.0); Shape.NAIL, Shape.SCREW -> rnd.between(5.5, 8.0); Shape.TROWEL -> rnd.between(11.0, 15.0); Shape.PUTTY -> rnd.between(9.0, 13.0); else -> rnd.between(6.0, 12.0) }
        // Spin is ±7 rad/s, edge-flip 3 to 10 rad/s, and wobble a random phase over a full turn.
        Piece(x, y, vx, vy, rnd.between(-7.0, 7.0), rnd.between(3.0, 10.0), size, chosen, shape, delay, rnd.between(0.0, 2 * PI))
    })
}

/**
 * Plays once per change of play or area; nothing is drawn while no burst is active.
 */
@Composable
fun PaidConfetti(spec: PaidSpec, area: Rect?, play: Boolean, modifier: Modifier = Modifier) {
    // Replaced as a whole, never mutated, so the Canvas sees a new list when bursts start and end.
    var bursts by remember { mutableStateOf<List<Burst>>(emptyList()) }
    // Latest frame time; writing it each frame is what makes the Canvas redraw.
    var now by remember { mutableLongStateOf(0L) }

    // A change to play or area cancels the running loop, clears what it left, and starts again
    // with fresh random bursts.
    LaunchedEffect(play, area) {
        bursts = emptyList()
        // Only runs when asked to play.
        if (!play) return@LaunchedEffect
        if (area == null || area.width <= 0f) return@LaunchedEffect  // needs a laid-out area
        // Anchors start to the frame clock so burst times compare directly with later frame
        // timestamps.
        val start = withFrameNanos { it }
        bursts = buildList {
            // The first burst starts 0.3 s in at full power; the optional second starts at 0.9 s
            // with 70% speed and half the count, so a count of 130 gives 65 more pieces.
            add(makeBurst(spec, area, spec.count, 1.0, start + 300_000_000L))
            // a second, smaller puff when the spec asks for two.
            if (spec.puffs > 1) add(makeBurst(spec, area, spec.count / 2, 0.7, start + 900_000_000L))
        }
        // Runs 5.6 s in total, which covers the second burst's end at 0.9 + 4.6 = 5.5 s.
        val end = start + (LIFETIME * 1e9 + 1e9).toLong()
        while (true) {
            // Each suspension waits for the next frame, so this loop ticks once per frame.
            val t = withFrameNanos { it }
            now = t
            if (t > end) break
        }
        // Clearing the list removes all pieces once the window ends.
        bursts = emptyList()
    }

    Canvas(modifier) {
        for (b in bursts) {
            // Seconds since this burst's start; negative until its start time is reached.
            val t = (now - b.startNanos) / 1e9
            if (t < 0 || t >= LIFETIME) continue
            // Each piece gets its own clock shifted by its delay, and drawPiece skips it until
            // that is positive.
            for (p in b.pieces) drawPiece(p, t - p.delay, b.floats, density)
        }
    }
}

/**
 * Motion solves v' = g - k·v per axis. With f = (1 - e^(-k·t))/k, position is x0 + vx·f
 * horizontally and y0 + (g/k)·t + (vy - g/k)·f vertically, so speed tends toward the terminal
 * value g/k: 575 downward normally, 100 upward when floating. Example: k = 2 and t = 1 give f ≈
 * 0.432.
 */
private fun DrawScope.drawPiece(p: Piece, t: Double, floats: Boolean, d: Float) {
    if (t <= 0) return
    val k = if (floats) 0.6 else 2.0     // air drag (1/s)
    val g = if (floats) -60.0 else 1150.0 // gravity (negative = up)

    val f = (1 - exp(-k * t)) / k
    // Sideways sway is sinusoidal in time with a per-piece phase, and its amplitude ramps from
    // zero to full over the first 2/3 s so pieces leave cleanly.
    val sway = sin(t * (if (floats) 2.2 else 2.8) + p.wobble) * (if (floats) 22 else 16) * min(1.0, t * 1.5)
    // Physics runs in area units; multiplying by density converts to pixels for drawing.
    val px = ((p.x0 + p.vx * f) + sway).toFloat() * d
    val py = ((p.y0 + (g / k) * t + (p.vy - g / k) * f)).toFloat() * d

    val fadeAt = if (floats) 1.6 else 2.5
    // Opacity holds at 1 until fadeAt, then falls linearly to zero over 1.1 s; at t = 3.0 a normal
    // piece has alpha ≈ 1 - 0.5/1.1 ≈ 0.55.
    val alpha = (if (t > fadeAt) max(0.0, 1 - (t - fadeAt) / 1.1) else 1.0).toFloat()
    if (alpha <= 0f) return
    val s = p.size.toFloat() * d

    when (p.shape) {
        Shape.BUBBLE -> {
            // Bubbles grow by up to 40%, reaching that size at t = 1.6 s.
            val r = s * (1f + min(0.4, 0.25 * t).toFloat()) / 2
            // Faint fill, a full-strength ring, then a small white highlight toward the upper
            // left.
            drawCircle(p.color, r, Offset(px, py), alpha * 0.18f)
            drawCircle(p.color, r, Offset(px, py), alpha, style = Stroke(1.4f * d))
            drawOval(Color.White,
                Offset(px - 0.56f * r, py - 0.64f * r), Size(0.44f * r, r * 0.32f), alpha * 0.9f)
        }
        Shape.DUST -> drawCircle(p.color, s / 2, Offset(px, py), alpha * 0.75f)
        Shape.STREAK -> {
            // The time derivative of the position formulas gives the current velocity, without
            // sway.
            val currentVx = p.vx * exp(-k * t)
            val currentVy = (g / k) + (p.vy - g / k) * exp(-k * t)
            // The streak is aligned to its current direction of travel, so it curves as drag and
            // gravity bend the path.
            val ang = atan2(currentVy, currentVx)
            val deg = Math.toDegrees(ang).toFloat()
            withTransform({
                translate(px, py); rotate(deg, pivot = Offset.Zero)
            }) {
                // A capsule 2.6·s long, centred on the piece position.
                drawRoundRect(p.color,
                    topLeft = Offset(-1.3f * s, -s * 0.16f),
                    size = Size(2.6f * s, s * 0.32f),
                    cornerRadius = CornerRadius(s * 0.16f),
                    alpha = alpha)
            }
        }
        else -> {
            // Order matters: translate to the piece, rotate by spin plus the wobble phase, then
            // scale x in that rotated frame. cos(flip·t) swings the width between -1 and 1, so the
            // shape thins to an edge and mirrors as it tumbles.
            withTransform({
                translate(px, py)
                rotate(Math.toDegrees(p.spin * t + p.wobble).toFloat(), pivot = Offset.Zero)
                scale(cos(p.flip * t).toFloat(), 1f, pivot = Offset.Zero)  // tumbling edge-flip
            }) { drawShape(p, s, alpha, d) }
        }
    }
}

/**
 * Draws in a local frame centred on the origin, with s already in pixels. TWIG and the tool shapes
 * use fixed colours, ignoring p.color, so colour overrides for them have no visible effect, and
 * SPRIG uses p.color only for its leaves.
 */
private fun DrawScope.drawShape(p: Piece, s: Float, a: Float, d: Float) {
    when (p.shape) {
        Shape.BLADE -> {
            // A blade is 2.2·s tall, built from two curves that meet at a tip above and close
            // across a narrow base.
            val l = 2.2f * s
            val path = Path().apply {
                moveTo(-s * 0.18f, l / 2); quadraticBezierTo(-s * 0.3f, 0f, s * 0.25f, -l / 2)
                quadraticBezierTo(s * 0.1f, 0f, s * 0.18f, l / 2); close()
            }
            drawPath(path, p.color, a)
        }
        // The corner radius is one density unit, so it stays small at any piece size.
        Shape.CLIPPING -> drawRoundRect(p.color, topLeft = Offset(-s * 0.15f, -s * 0.45f),
            size = Size(s * 0.3f, s * 0.9f), cornerRadius = CornerRadius(d), alpha = a)
        Shape.LEAF -> {
            val path = Path().apply {
                // Two quadratic curves from top to bottom and back; with controls at ±0.9·s the
                // leaf is about 0.45·s wide on each side.
                moveTo(0f, -s); quadraticBezierTo(s * 0.9f, 0f, 0f, s); quadraticBezierTo(-s * 0.9f, 0f, 0f, -s)
            }
            drawPath(path, p.color, a)
            // A faint dark midrib drawn over the leaf.
            drawLine(Color.Black.copy(alpha = 0.18f), Offset(0f, -s * 0.8f), Offset(0f, s * 1.15f), strokeWidth = 0.8f * d, alpha = a)
        }
        Shape.FLOWER -> {
            val r = s * 0.42f
            // Five petals spaced 72° apart on a ring of radius 0.42·s, with a fixed-colour centre
            // drawn last on top.
            for (i in 0 until 5) {
                val ang = 2 * PI * i / 5
                drawCircle(p.color, r * 0.75f, Offset((cos(ang) * r).toFloat(), (sin(ang) * r).toFloat()), a)
            }
            drawCircle(Color(1f, 0.85f, 0.3f), r * 0.55f, Offset.Zero, a)
        }
        Shape.TWIG -> {
            val b = rgb(0.55, 0.38, 0.22)
            drawLine(b, Offset(-s, 0f), Offset(s, 0f), strokeWidth = 2f * d, cap = StrokeCap.Round, alpha = a)
            drawLine(b, Offset(s * 0.1f, 0f), Offset(s * 0.55f, -s * 0.5f), strokeWidth = 2f * d, cap = StrokeCap.Round, alpha = a)
        }
        Shape.CHIP -> {
            val path = Path().apply { moveTo(-s * 0.5f, -s * 0.3f); lineTo(s * 0.45f, -s * 0.4f); lineTo(s * 0.3f, s * 0.35f); lineTo(-s * 0.4f, s * 0.3f); close() }
            drawPath(path, p.color, a)
        }
        Shape.DROPLET -> {
            val path = Path().apply {
                moveTo(0f, -s); quadraticBezierTo(s * 0.5f, -s * 0.2f, s * 0.55f, s * 0.25f)
                arcTo(Rect(Offset(0f, s * 0.25f), s * 0.55f), 0f, 180f, false)
                quadraticBezierTo(-s * 0.5f, -s * 0.2f, 0f, -s); close()
            }
            drawPath(path, p.color, a)
        }
        Shape.STAR -> {
            val path = Path()
            for (i in 0 until 8) {
                val ang = 2 * PI * i / 8 - PI / 2
                // Eight vertices alternate between a long and short radius, giving four points;
                // the -π/2 offset puts the first point straight up.
                val rr = (if (i % 2 == 0) s * 0.75f else s * 0.22f)
                val x = (cos(ang) * rr).toFloat(); val y = (sin(ang) * rr).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            drawPath(path, p.color, a)
        }
        Shape.SPRIG -> {
            val stemColor = rgb(0.42, 0.33, 0.18)
            val stem = Path().apply { moveTo(0f, s); quadraticBezierTo(s * 0.25f, 0f, 0f, -s) }
            drawPath(stem, stemColor, a, style = Stroke(width = 1.4f * d, cap = StrokeCap.Round))
            // Four leaves on the stem alternate right and left, each a two-curve lobe rooted just
            // right of the stem.
            for ((i, yf) in listOf(-0.75f, -0.3f, 0.15f, 0.6f).withIndex()) {
                val dir = if (i % 2 == 0) 1f else -1f
                val ly = yf * s; val r = s * 0.42f
                val leaf = Path().apply {
                    moveTo(s * 0.06f, ly)
                    quadraticBezierTo(s * 0.06f + dir * r * 0.55f, ly - r, s * 0.06f + dir * r * 1.25f, ly - r * 0.55f)
                    quadraticBezierTo(s * 0.06f + dir * r * 0.85f, ly + r * 0.15f, s * 0.06f, ly)
                }
                drawPath(leaf, p.color, a)
            }
        }
        // Unreachable in practice, since drawPiece handles these shapes before calling drawShape;
        // listed so the when covers every Shape.
        Shape.BUBBLE, Shape.DUST, Shape.STREAK -> { /* drawn directly in drawPiece */ }
        // Built from stacked pieces: handle, coloured grip end, grey head, curved claw on the left
        // and a darker face strip on the right.
        Shape.HAMMER -> {
            val handle = rgb(0.72, 0.48, 0.26)
            drawRoundRect(handle, topLeft = Offset(-s * 0.13f, -s * 0.55f), size = Size(s * 0.26f, s * 1.65f),
                cornerRadius = CornerRadius(s * 0.1f), alpha = a)
            drawRoundRect(rgb(0.85, 0.25, 0.2), topLeft = Offset(-s * 0.13f, s * 0.55f), size = Size(s * 0.26f, s * 0.55f),
                cornerRadius = CornerRadius(s * 0.1f), alpha = a)
            val head = rgb(0.55, 0.58, 0.62)
            drawRoundRect(head, topLeft = Offset(-s * 0.2f, -s * 0.9f), size = Size(s * 0.75f, s * 0.42f),
                cornerRadius = CornerRadius(s * 0.06f), alpha = a)
            val claw = Path().apply {
                moveTo(-s * 0.2f, -s * 0.88f); quadraticBezierTo(-s * 0.55f, -s * 0.95f, -s * 0.72f, -s * 0.55f)
                lineTo(-s * 0.62f, -s * 0.5f); quadraticBezierTo(-s * 0.4f, -s * 0.62f, -s * 0.2f, -s * 0.5f); close()
            }
            drawPath(claw, head, a)
            drawRect(rgb(0.42, 0.45, 0.5), topLeft = Offset(s * 0.42f, -s * 0.9f), size = Size(s * 0.13f, s * 0.42f), alpha = a)
        }
        // A flat head bar on top and a shank tapering to a point at 0.95·s.
        Shape.NAIL -> {
            val steel = rgb(0.62, 0.65, 0.69)
            drawRoundRect(steel, topLeft = Offset(-s * 0.45f, -s * 0.9f), size = Size(s * 0.9f, s * 0.18f),
                cornerRadius = CornerRadius(s * 0.05f), alpha = a)
            val shank = Path().apply {
                moveTo(-s * 0.09f, -s * 0.72f); lineTo(s * 0.09f, -s * 0.72f); lineTo(s * 0.09f, s * 0.7f)
                lineTo(0f, s * 0.95f); lineTo(-s * 0.09f, s * 0.7f); close()
            }
            drawPath(shank, steel, a)
        }
        Shape.SCREW -> {
            val brass = rgb(0.80, 0.66, 0.32)
            drawOval(brass, topLeft = Offset(-s * 0.42f, -s * 0.95f), size = Size(s * 0.84f, s * 0.36f), alpha = a)
            val shank = Path().apply {
                moveTo(-s * 0.16f, -s * 0.65f); lineTo(s * 0.16f, -s * 0.65f); lineTo(s * 0.1f, s * 0.65f)
                lineTo(0f, s * 0.95f); lineTo(-s * 0.1f, s * 0.65f); close()
            }
            drawPath(shank, brass, a)
            // Four slanted thread lines spaced 0.32·s apart, from -0.5·s to about 0.46·s.
            for (i in 0..3) {
                val y = -s * 0.5f + i * s * 0.32f
                drawLine(rgb(0.6, 0.47, 0.2), Offset(-s * 0.17f, y + s * 0.08f), Offset(s * 0.17f, y - s * 0.06f), strokeWidth = d, alpha = a)
            }
        }
        // Blade first, then its lighter edge strip, the metal post, and the handle bar above.
        Shape.TROWEL -> {
            val steel = rgb(0.72, 0.75, 0.79)
            drawRoundRect(steel, topLeft = Offset(-s * 0.8f, s * 0.05f), size = Size(s * 1.6f, s * 0.62f),
                cornerRadius = CornerRadius(s * 0.1f), alpha = a)
            // lighter strip along the top edge of the blade
            drawRect(rgb(0.86, 0.88, 0.91), topLeft = Offset(-s * 0.8f, s * 0.05f), size = Size(s * 1.6f, s * 0.12f), alpha = a)
            drawRect(rgb(0.55, 0.58, 0.62), topLeft = Offset(-s * 0.06f, -s * 0.25f), size = Size(s * 0.12f, s * 0.32f), alpha = a)
            drawRoundRect(rgb(0.72, 0.48, 0.26), topLeft = Offset(-s * 0.55f, -s * 0.55f), size = Size(s * 1.1f, s * 0.32f),
                cornerRadius = CornerRadius(s * 0.16f), alpha = a)
        }
        // The blade widens downward from the neck to a cream edge strip; neck and dark handle sit
        // above.
        Shape.PUTTY -> {
            val knife = Path().apply { moveTo(-s * 0.45f, s * 0.95f); lineTo(s * 0.45f, s * 0.95f); lineTo(s * 0.16f, 0f); lineTo(-s * 0.16f, 0f); close() }
            drawPath(knife, rgb(0.74, 0.77, 0.81), a)
            drawRoundRect(rgb(0.93, 0.92, 0.88), topLeft = Offset(-s * 0.45f, s * 0.78f), size = Size(s * 0.9f, s * 0.17f),
                cornerRadius = CornerRadius(s * 0.05f), alpha = a)
            drawRect(rgb(0.62, 0.64, 0.68), topLeft = Offset(-s * 0.18f, -s * 0.12f), size = Size(s * 0.36f, s * 0.14f), alpha = a)
            drawRoundRect(rgb(0.20, 0.22, 0.27), topLeft = Offset(-s * 0.15f, -s * 0.95f), size = Size(s * 0.3f, s * 0.85f),
                cornerRadius = CornerRadius(s * 0.12f), alpha = a)
        }
        Shape.WRENCH -> {
            val steel = rgb(0.60, 0.63, 0.68)
            drawRoundRect(steel, topLeft = Offset(-s * 0.13f, -s * 0.6f), size = Size(s * 0.26f, s * 1.25f),
                cornerRadius = CornerRadius(s * 0.1f), alpha = a)
            // open-jaw head: a thick arc
            drawArc(steel, startAngle = -60f, sweepAngle = 300f, useCenter = false,
                topLeft = Offset(-s * 0.32f, -s * 0.75f - s * 0.32f), size = Size(s * 0.64f, s * 0.64f),
                alpha = a, style = Stroke(width = s * 0.2f, cap = StrokeCap.Round))
            // round socket end
            drawOval(steel, topLeft = Offset(-s * 0.26f, s * 0.55f), size = Size(s * 0.52f, s * 0.52f), alpha = a, style = Stroke(width = s * 0.16f))
        }
    }
}

package com.quadatra.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import org.json.JSONArray
import org.json.JSONObject

/* ---------------- icons ---------------- */

// Maps an icon name to an "lc_" drawable, falling back to the question-mark glyph.
fun iconRes(ctx: Context, name: String): Int {
    // Collapses each run of non-alphanumerics to one underscore, then trims the ends, so "Arrow
    // Right!" becomes "lc_arrow_right".
    val key = "lc_" + name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
    val id = ctx.resources.getIdentifier(key, "drawable", ctx.packageName)
    // getIdentifier returns 0 for a missing drawable, so unknown names get the question-mark icon;
    // if that drawable is absent too, 0 is returned.
    return if (id != 0) id else ctx.resources.getIdentifier("lc_circle_question_mark", "drawable", ctx.packageName)
}

@Composable
private fun Icon(name: String, dpSize: Dp, colour: ColorProvider, rc: RC, mod: GlanceModifier = GlanceModifier) {
    Image(
        provider = ImageProvider(iconRes(rc.ctx, name)), contentDescription = name,
        modifier = mod.size(dpSize), colorFilter = ColorFilter.tint(colour),
    )
}

@Composable
private fun IconNode(j: JSONObject, rc: RC, m: GlanceModifier) {
    val size = (rc.n(j, "size")?.toFloat() ?: 18f).dp
    val action = actionOf(j.opt("onClick"), rc)
    val mod = (if (action != null) m.clickable(action) else m)
        .let { if (j.has("padding")) padding(it, j.opt("padding"), rc) else it }
    Icon(rc.s(j, "name"), size, rc.color(j.opt("color"), "foreground"), rc, mod)
}

/* ---------------- presentational nodes ---------------- */

@Composable
private fun ImageNode(j: JSONObject, rc: RC, m: GlanceModifier, wide: Boolean) {
    val bmp = Bitmaps.cached(rc.ctx, rc.s(j, "src"))
    val mod = decorate(j, rc, m, wide, radius = rc.radius)
    // When there is no bitmap, a muted placeholder with an image icon is drawn in the same
    // decorated box.
    if (bmp == null) {
        Box(mod.background(rc.color("muted")), contentAlignment = Alignment.Center) {
            Icon("image", 18.dp, rc.color("muted-foreground"), rc)
        }
        return
    }
    // Any fit value other than "fit" or "fill" falls back to Crop.
    val scale = when (rc.s(j, "fit", "cover")) {
        "fit" -> ContentScale.Fit
        "fill" -> ContentScale.FillBounds
        else -> ContentScale.Crop        // default cover
    }
    // An empty description becomes null rather than an empty label.
    Image(provider = ImageProvider(bmp), contentDescription = rc.s(j, "description").ifEmpty { null }, modifier = mod, contentScale = scale)
}

@Composable
private fun AvatarNode(j: JSONObject, rc: RC, m: GlanceModifier) {
    val size = (rc.n(j, "size")?.toFloat() ?: 32f)
    val bmp = if (j.has("src")) Bitmaps.cached(rc.ctx, rc.s(j, "src"), 256) else null
    // A corner radius of half the size makes the avatar a circle, e.g. 32dp gives 16dp.
    val base = m.size(size.dp).cornerRadius((size / 2f).dp)
    val action = actionOf(j.opt("onClick"), rc)
    val mod = if (action != null) base.clickable(action) else base
    if (bmp != null) {
        Image(provider = ImageProvider(bmp), contentDescription = rc.s(j, "text").ifEmpty { null },
            modifier = mod, contentScale = ContentScale.Crop)
        return
    }
    Box(mod.background(if (j.has("background")) rc.color(j.opt("background"), "muted") else rc.color("muted")),
        contentAlignment = Alignment.Center) {
        // Takes the first two characters of the text, not word initials; empty text draws nothing.
        val initials = rc.s(j, "text").take(2).uppercase()
        Text(initials, style = TextStyle(
            color = rc.color(j.opt("color"), "muted-foreground"),
            fontSize = (size * 0.38f).sp, fontWeight = FontWeight.Medium))
    }
}

/* ---------------- BADGE ---------------- */

/** Returns (background, foreground) token names for a variant. */
private fun pairFor(variant: String): Pair<String?, String> = when (variant) {
    "secondary" -> "secondary" to "secondary-foreground"
    "outline" -> null to "foreground"
    "destructive" -> "destructive" to "destructive-foreground"
    "success" -> "success" to "success-foreground"
    "warning" -> "warning" to "warning-foreground"
    "ghost" -> null to "foreground"
    "link" -> null to "primary"
    else -> "primary" to "primary-foreground"           // "default"
}

@Composable
private fun BadgeNode(j: JSONObject, rc: RC, m: GlanceModifier, wide: Boolean) {
    val variant = rc.s(j, "variant", "default")
    val (bg, fg) = pairFor(variant)
    val colour = rc.color(j.opt("color"), fg)
    // The 999dp radius draws a pill, and only the outline variant gets a border.
    Bordered(j, rc, m, wide, bg, if (variant == "outline") "border" else null,
        999f.dp, JSONArray().put(2).put(8)) { inner ->
        Row(modifier = inner, verticalAlignment = Alignment.CenterVertically) {
            // The 4dp end padding spaces the icon from the text.
            if (j.has("icon")) { Icon(rc.s(j, "icon"), 11.dp, colour, rc, GlanceModifier.padding(end = 4.dp)) }
            if (j.has("text")) {
                Text(rc.s(j, "text"), style = TextStyle(color = colour, fontSize = 11.sp, fontWeight = FontWeight.Medium))
            }
        }
    }
}

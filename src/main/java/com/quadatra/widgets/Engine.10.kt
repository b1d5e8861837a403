package com.quadatra.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects the image URLs referenced by the widget definition (image/avatar sources and
 * background images), expanding list/grid templates over at most 200 items.
 * Only https URLs are returned.
 */
fun imageUrls(model: WidgetModel): Set<String> {
    // The set removes duplicate URLs, so an image repeated across many items appears once.
    val out = linkedSetOf<String>()
    collectImageUrls(out, model.def, Scope(model.data, model.state))
    return out.filterTo(mutableSetOf()) { it.startsWith("https://") }
}

private fun collectImageUrls(out: MutableSet<String>, node: Any?, scope: Scope) {

    when (node) {

        is JSONObject -> {

            when (node.optString("type")) {
                "image", "avatar" -> if (node.has("src")) {
                    out += Expr.string(node.opt("src"), scope)
                }
            }
            node.optJSONObject("background")
                ?.takeIf { it.has("image") }
                ?.let { out += Expr.string(it.opt("image"), scope) }

            // A nested list inside a template is expanded again for each outer item, so the number
            // of walks multiplies per level.
            if (node.optString("type") in arrayOf("list", "grid") && node.has("template")) {

                val itemsVal = Expr.resolve(node.opt("items"), scope)
                val items = if (itemsVal is JSONArray) itemsVal else null

                // A non-array "items" value expands nothing, so that template's images are never
                // collected. At most the first 200 items are walked.
                val n = if (items != null) minOf(items.length(), 200) else 0

                for (i in 0 until n)
                    // The non-null assertion holds because n is above zero only when items is
                    // non-null.
                    collectImageUrls(out, node.opt("template"), scope.withItem(items!!.opt(i), i))

            }

            // Templates are only walked through their expanded items above.
            for (key in node.keys())
                // The template key is skipped here because it only makes sense with an item in
                // scope. Walking it with the outer scope would resolve item references against the
                // wrong data.
                if (key != "template") collectImageUrls(out, node.opt(key), scope)
        }

        is JSONArray ->
            for (i in 0 until node.length()) collectImageUrls(out, node.opt(i), scope)

     else -> Unit
    }
}

@Composable
private fun StatNode(
    obj: JSONObject,
    rc: RC,
    mod: GlanceModifier,
    decorated: Boolean
) {
    Column(modifier = decorate(obj, rc, mod, decorated)) {

        if (obj.has("label") || obj.has("icon")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (obj.has("icon")) {
                    Icon(rc.s(obj, "icon"), 14.dp, rc.color("muted-foreground"), rc)
                    Spacer(GlanceModifier.width(6.dp))
                }
                Text(
                    text = rc.s(obj, "label"),
                    style = TextStyle(
                        color = rc.color("muted-foreground"),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
        }

        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = rc.s(obj, "value"),
                style = TextStyle(
                    color = rc.color(obj.opt("color"), "foreground"),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
            if (obj.has("delta")) {
                Spacer(GlanceModifier.width(8.dp))
                val trend = rc.s(obj, "trend", "flat")
                val tc = when (trend) {
                    "up" -> rc.color("success")
                    "down" -> rc.color("destructive")
                    else -> rc.color("muted-foreground")
                }
                Row(
                    modifier = GlanceModifier.padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A "flat" trend shows no icon, but the 3dp spacer below is still added before
                    // the delta text.
                    if (trend != "flat") {
                        Icon(
                            if (trend == "up") "trending-up" else "trending-down",
                            14.dp,
                            tc,
                            rc
                        )
                    }
                    Spacer(GlanceModifier.width(3.dp))
                    Text(
                        text = rc.s(obj, "delta"),
                        style = TextStyle(
                            color = tc, fontSize = 12.sp, fontWeight = FontWeight.Medium
                        ),
                        maxLines = 1
                    )
                }
            }
        }

        if (obj.has("hint")) {
            Text(
                text = rc.s(obj, "hint"),
                style = TextStyle(color = rc.color("muted-foreground"), fontSize = 11.sp),
                maxLines = 1
            )
        }
    }
}

@Composable
private fun AlertNode(
    obj: JSONObject,
    rc: RC,
    mod: GlanceModifier,
    decorated: Boolean
) {
    val variant = rc.s(obj, "variant", "default")
    // Unknown variants fall back to the "foreground" tone and the "info" icon.
    val tone = when (variant) {
        "destructive" -> "destructive"
        "warning" -> "warning"
        "success" -> "success"
        else -> "foreground"
    }
    val defaultIcon = when (variant) {
        "destructive" -> "circle-alert"
        "warning" -> "triangle-alert"
        "success" -> "circle-check"
        else -> "info"
    }
    val icon = rc.s(obj, "icon", defaultIcon)
    // Only the exact "default" variant gets the neutral "border" color. Every other variant,
    // including unknown ones, tints the border with its tone.
    Bordered(obj, rc, mod, decorated, "card",
        if (variant == "default") "border" else tone,
        (rc.theme.radius + 2f).dp, 10) { m ->
        Row(modifier = m) {
            Icon(icon, 16.dp, rc.color(tone), rc)
            Spacer(GlanceModifier.width(8.dp))
            Column {
                if (obj.has("title")) Text(
                    rc.s(obj, "title"),
                    style = TextStyle(color = rc.color(tone), fontSize = 13.sp, fontWeight = FontWeight.Bold),
                    maxLines = 2
                )
                if (obj.has("text")) Text(
                    rc.s(obj, "text"),
                    style = TextStyle(color = rc.color("muted-foreground"), fontSize = 12.sp),
                    maxLines = 4
                )
            }
        }
    }
}

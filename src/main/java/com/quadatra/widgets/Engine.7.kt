package com.quadatra.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import org.json.JSONArray
import org.json.JSONObject

// ── Leaves ─────────────────────────────────────────────────────────────────────

@Composable
private fun RowScope.SwitchNode(node: JSONObject, rc: RC, on: Boolean) {
    if (node.has("text")) {
        Text(rc.s(node, "text"), maxLines = 2,
            style = TextStyle(color = rc.color("foreground"), fontSize = 14.sp),
            modifier = GlanceModifier.defaultWeight())
        Spacer(GlanceModifier.width(10.dp))
    }
    // The thumb sits on the side that matches the state.
    Box(GlanceModifier
            .width(38.dp).height(22.dp).cornerRadius(999.dp)
            .background(rc.color(if (on) "primary" else "border"))
            .padding(3.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart) {
        // 22 dp track minus 3 dp padding on each side leaves exactly 16 dp, so the thumb fills the
        // track's height.
        Box(GlanceModifier.size(16.dp).cornerRadius(999.dp)
            .background(rc.color(if (on) "primary-foreground" else "background"))) {}
    }
}

@Composable
private fun ProgressNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // A missing value counts as 0, and out-of-range values are clamped to 0..1.
    val v = (rc.n(node, "value") ?: 0.0).coerceIn(0.0, 1.0)
    val fg = rc.color(node.opt("color"), "primary")
    val bg = rc.color(node.opt("track"), "secondary")

    if (rc.s(node, "kind") == "circular") {
        // Height wins over width, and 40 dp is used when neither is given.
        val diameter = (if (node.has("height")) rc.n(node, "height") else rc.n(node, "width")) ?: 40.0
        // The bitmap is sized in pixels, e.g. 40 dp at density 2.5 gives a 100 px square.
        val px = (rc.density * diameter).toInt()
        // The two slices always sum to 1, e.g. v = 0.3 gives 0.3 and 0.7.
        val bmp = Bitmaps.chart("donut", listOf(v, 1.0 - v), px, px,
            rc.argb(node.opt("color"), "primary"),
            intArrayOf(rc.argb(node.opt("color"), "primary"), 0),
            rc.argb(node.opt("track"), "secondary"),
            density = rc.density)
        // The percentage is truncated, so 0.999 reads as 99%.
        Image(ImageProvider(bmp), contentDescription = "${(v * 100).toInt()}%",
            modifier = modifier.size(diameter.toFloat().dp))
        return
    }

    val thickness = (rc.n(node, "thickness") ?: 6.0).toFloat().dp
    // Only the width hint is passed on for sizing; without one the bar fills the width.
    val m = if (node.has("width"))
        sized(modifier, JSONObject().put("width", node.opt("width")), rc, fillHint)
    else modifier.fillMaxWidth()
    LinearProgressIndicator(
        progress = v.toFloat(), modifier = m.height(thickness).cornerRadius(999.dp),
        color = fg, backgroundColor = bg
    )
}

@Composable
private fun SeparatorNode(node: JSONObject, rc: RC, modifier: GlanceModifier) {
    val m = if (rc.b(node, "vertical"))
        modifier.width(1.dp).fillMaxHeight()
    else modifier.fillMaxWidth().height(1.dp)
    Box(m.background(rc.color(node.opt("color"), "border"))) {}
}

@Composable
private fun SpacerNode(node: JSONObject, rc: RC, modifier: GlanceModifier) {
    val size = rc.r(node.opt("size"))
    // "expand" or no size gives a spacer with only the outer modifier, and a non-numeric size
    // falls back to 8 dp.
    if (size != "expand" && size != null) {
        Spacer(modifier.size((Expr.number(size) ?: 8.0).toFloat().dp))
    } else {
        Spacer(modifier)
    }
}

// ── Lists ──────────────────────────────────────────────────────────────────────

/**
 * Modifier for a scrolling region: full width unless a width is given, and full
 * height when no height is given and no outer modifier was passed.
 */
private fun scrollArea(node: JSONObject, rc: RC, outer: GlanceModifier, fillHint: Boolean): GlanceModifier {
    var m = decorate(node, rc, outer, fillHint)
    if (!node.has("width")) m = m.fillMaxWidth()
    // Comparing with the bare GlanceModifier means full height is applied only when the caller
    // passed no modifier of its own.
    if (!node.has("height") && outer == GlanceModifier) m = m.fillMaxHeight()
    return m
}

private fun items(node: JSONObject, rc: RC): List<Any?> {
    // A missing or non-array "items" yields an empty list, which shows the empty-state text.
    val arr = rc.r(node.opt("items")) as? JSONArray ?: return emptyList()
    // At most 200 items are kept; any beyond that are dropped.
    return (0 until minOf(arr.length(), 200)).map { arr.opt(it) }
}

/**
 * A list of items rendered from the node's template; a plain column when static
 * lists are enabled, a lazy column otherwise.
 */
@Composable
private fun ListNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    val source = items(node, rc)
    // Without a template nothing is rendered, not even the empty-state text.
    val template = node.optJSONObject("template") ?: return
    val outer = scrollArea(node, rc, modifier, fillHint)

    if (source.isEmpty()) {
        Box(outer, contentAlignment = Alignment.Center) {
            Text(rc.s(node, "empty", "Nothing here"),
                style = TextStyle(color = rc.color("muted-foreground"), fontSize = 13.sp))
        }
        return
    }

    val gap = (rc.n(node, "gap") ?: 0.0).toFloat()
    val divider = rc.b(node, "divider")

    if (EngineFlags.staticLists) {
        Column(outer) {
            listNodeLambda94(source, gap, template, rc, this)
        }
    } else {
        LazyColumn(outer) {
            listNodeLambda100Lambda99(source, rc, gap, template, divider, this)
        }
    }
}

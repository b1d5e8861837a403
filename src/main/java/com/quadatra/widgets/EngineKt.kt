package com.quadatra.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import org.json.JSONObject

@Composable
fun Node(node: JSONObject, rc: RC, modifier: GlanceModifier = GlanceModifier, z: Boolean = false) {
    // A node whose "if" is false renders nothing, so it takes no space at all.
    if (node.has("if") && !Expr.condition(node.opt("if"), rc.scope)) return
    val w = node.optJSONObject("when")
    if (w != null) {
        val wd = rc.size.width.value
        val hd = rc.size.height.value
        // Bounds are inclusive and compared in dp: a 200-wide widget passes minWidth 200. A
        // non-numeric bound reads as NaN, compares false and is ignored.
        if (w.has("minWidth") && wd < w.optDouble("minWidth")) return
        if (w.has("maxWidth") && wd > w.optDouble("maxWidth")) return
        if (w.has("minHeight") && hd < w.optDouble("minHeight")) return
        if (w.has("maxHeight") && hd > w.optDouble("maxHeight")) return
    }
    // An unknown type renders as "?" plus the type in the destructive color.
    when (node.optString("type")) {
        "box" -> BoxNode(node, rc, modifier, z)
        "row" -> RowNode(node, rc, modifier, z)
        "column" -> ColumnNode(node, rc, modifier, z)
        "text" -> TextNode(node, rc, modifier, z)
        "card" -> CardNode(node, rc, modifier, z)
        "icon" -> IconNode(node, rc, modifier)
        "image" -> ImageNode(node, rc, modifier, z)
        "button" -> ButtonNode(node, rc, modifier, z)
        "stat" -> StatNode(node, rc, modifier, z)
        "list" -> ListNode(node, rc, modifier, z)
        "tabs" -> TabsNode(node, rc, modifier, z)
        "switch" -> SwitchNode(node, rc, modifier, z)
        "checkbox" -> CheckNode(node, rc, modifier, z)
        "separator" -> SeparatorNode(node, rc, modifier)
        "spacer" -> SpacerNode(node, rc, modifier)
        "grid" -> GridNode(node, rc, modifier, z)
        "chart" -> ChartNode(node, rc, modifier, z)
        "progress" -> ProgressNode(node, rc, modifier, z)
        "alert" -> AlertNode(node, rc, modifier, z)
        "avatar" -> AvatarNode(node, rc, modifier)
        "badge" -> BadgeNode(node, rc, modifier, z)
        else -> Text("?${node.optString("type")}", style = TextStyle(rc.color("destructive")))
    }
}

private fun children(node: JSONObject): List<JSONObject> {
    val a = node.optJSONArray("children") ?: return emptyList()
    val out = mutableListOf<JSONObject>()
    // At most the first 10 entries are read; non-object entries are skipped, so 12 entries yield
    // at most 10 children.
    for (i in 0 until minOf(a.length(), 10)) { val o = a.optJSONObject(i); if (o != null) out.add(o) }
    return out
}

/**
 * These are the same rules Node checks, so Kids can drop hidden children before indexing.
 */
private fun visible(child: JSONObject, rc: RC): Boolean {
    if (child.has("if") && !Expr.condition(child.opt("if"), rc.scope)) return false
    val w = child.optJSONObject("when") ?: return true
    val wd = rc.size.width.value; val hd = rc.size.height.value
    if (w.has("minWidth") && wd < w.optDouble("minWidth")) return false
    if (w.has("maxWidth") && wd > w.optDouble("maxWidth")) return false
    if (w.has("minHeight") && hd < w.optDouble("minHeight")) return false
    if (w.has("maxHeight") && hd > w.optDouble("maxHeight")) return false
    return true
}

@Composable
private fun Kids(list: List<JSONObject>, rc: RC, gap: Float, axis: Axis, modFor: (JSONObject) -> GlanceModifier) {
    // The gap is applied as leading padding on every visible child except the first;
    // spacers carry their own size and never get a gap.
    list.filter { visible(it, rc) }.forEachIndexed { i, c ->
        val m = modFor(c)
        // Index 0 is the first visible child, so a hidden leading child never leaves a stray gap.
        if (i == 0 || gap <= 0f || c.optString("type") == "spacer") {
            Node(c, rc, modifier = m)
        } else {
            // A `fill` side is realized as fillMax so the padded Box still stretches.
            val wRaw = rc.r(c.opt("width"))
            val hRaw = rc.r(c.opt("height"))
            var fm = m
            // Fill is added only when hasSize reports no size already on the modifier.
            if (wRaw == "fill" && !hasSize(fm, true)) fm = fm.fillMaxWidth()
            if (hRaw == "fill" && !hasSize(fm, false)) fm = fm.fillMaxHeight()
            val pad = if (axis == Axis.Row) fm.padding(start = gap.dp)
            else fm.padding(top = gap.dp)
            // Sizing and gap sit on the wrapper Box, so the child itself gets the default
            // modifier.
            Box(modifier = pad) { Node(c, rc) }
        }
    }
}

/**
 * Any other value, including a missing one, falls back to Start; vAlign falls back to Top.
 */
private fun hAlign(v: String) = when (v) {
    "center" -> Alignment.Horizontal.CenterHorizontally
    "end" -> Alignment.Horizontal.End
    else -> Alignment.Horizontal.Start
}
private fun vAlign(v: String) = when (v) {
    "center" -> Alignment.Vertical.CenterVertically
    "bottom" -> Alignment.Vertical.Bottom
    else -> Alignment.Vertical.Top
}

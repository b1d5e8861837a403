package com.quadatra.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import org.json.JSONObject

// ── Row / Column / Box ─────────────────────────────────

@Composable
private fun ColumnNode(node: JSONObject, rc: RC, mod: GlanceModifier, z: Boolean,
                       defaultBg: Any? = null, defaultRadius: Dp? = null,
                       defaultPadding: Any? = null) {
    // Unlike RowNode, this passes the caller's default background, radius and padding on to
    // decorate.
    val bordered = decorate(node, rc, mod, z, defaultBg, defaultRadius, defaultPadding)
    Column(
        modifier = bordered,
        horizontalAlignment = hAlign(rc.s(node, "align", "start")),
        verticalAlignment = vAlign(rc.s(node, "vAlign", "top"))
    ) {
        // A missing gap is treated as zero spacing.
        Kids(children(node), rc, (rc.n(node, "gap") ?: 0.0).toFloat(), Axis.Column) { child ->
            // A child flexes along the column's own (vertical) axis and hugs cross (horizontal).
            if (wantsExpand(child, Axis.Column)) GlanceModifier.defaultWeight() else GlanceModifier
        }
    }
}

@Composable
private fun RowNode(node: JSONObject, rc: RC, mod: GlanceModifier, z: Boolean) {
    val bordered = decorate(node, rc, mod, z)
    // Rows default vAlign to "center" while columns default to "top", so row children line up on
    // their middle unless told otherwise.
    Row(
        modifier = bordered,
        horizontalAlignment = hAlign(rc.s(node, "align", "start")),
        verticalAlignment = vAlign(rc.s(node, "vAlign", "center"))
    ) {
        Kids(children(node), rc, (rc.n(node, "gap") ?: 0.0).toFloat(), Axis.Row) { child ->
            // A child flexes along the row's own (horizontal) axis and hugs its height.
            if (wantsExpand(child, Axis.Row)) GlanceModifier.defaultWeight() else GlanceModifier
        }
    }
}

@Composable
private fun BoxNode(node: JSONObject, rc: RC, mod: GlanceModifier, z: Boolean) {
    // Any contentAlign string not listed here falls back to TopStart, the same as when the key is
    // missing.
    val h = when (rc.s(node, "contentAlign", "topStart")) {
        "center" -> Alignment.Center
        "topEnd" -> Alignment.TopEnd
        "bottomStart" -> Alignment.BottomStart
        "bottomEnd" -> Alignment.BottomEnd
        "topCenter" -> Alignment.TopCenter
        "bottomCenter" -> Alignment.BottomCenter
        "centerStart" -> Alignment.CenterStart
        "centerEnd" -> Alignment.CenterEnd
        else -> Alignment.TopStart
    }
    Bordered(node, rc, mod, z) { bm ->
        Box(modifier = bm, contentAlignment = h) {
            // Children that fail visible() are skipped here and never rendered inside the box.
            children(node).filter { visible(it, rc) }.forEach { child -> Node(child, rc) }
        }
    }
}

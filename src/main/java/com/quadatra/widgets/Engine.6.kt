package com.quadatra.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun BadgeNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    val (bg, fg) = pairFor(rc.s(node, "variant", "default"))
    val color = rc.color(node.opt("color"), fg)
    // Badges use 2 dp vertical and 8 dp horizontal padding and never get a border.
    Bordered(node, rc, modifier, fillHint, bg, null, rc.radius, JSONArray().put(2).put(8)) { inner ->
        Row(inner, verticalAlignment = Alignment.CenterVertically) {
            if (node.has("icon")) {
                Icon(rc.s(node, "icon"), 12.dp, color, rc)
                Spacer(GlanceModifier.width(4.dp))
            }
            Text(
                rc.s(node, "text"),
                style = TextStyle(color, 11.sp, FontWeight.Medium),
                maxLines = 1
            )
        }
    }
}

@Composable
private fun ButtonNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    val variant = rc.s(node, "variant", "default")
    // A button without "text" defaults to the "icon" size, which has no horizontal padding.
    val size = rc.s(node, "size", if (!node.has("text")) "icon" else "default")
    val (bg, fg) = pairFor(variant)
    val color = rc.color(node.opt("color"), fg)
    // height, horizontal padding, text size, icon size
    val (height, padX, textSize, iconSize) = when (size) {
        "lg" -> listOf(44f, 18f, 15f, 18f)
        "sm" -> listOf(30f, 10f, 12f, 14f)
        "icon" -> listOf(34f, 0f, 13f, 18f)
        else -> listOf(36f, 14f, 13f, 16f)
    }
    // Works on a parsed copy, so the height and width defaults added below never change the
    // caller's node.
    val spec = JSONObject(node.toString())
    // Explicit "height" and "width" in the node override the size table; an icon-only button
    // becomes square, e.g. 34 by 34 dp.
    if (!spec.has("height")) spec.put("height", height)
    if (size == "icon" && !spec.has("width")) spec.put("width", height)
    val border = if (variant == "outline") "border" else null
    // The padding pair is vertical then horizontal, matching the table's horizontal padding in
    // second place.
    Bordered(spec, rc, modifier, fillHint, bg, border, rc.radius, JSONArray().put(0).put(padX)) { inner ->
        Row(
            inner,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (node.has("icon")) {
                Icon(rc.s(node, "icon"), iconSize.dp, color, rc)
            }
            // The gap is added only when both icon and text are present.
            if (node.has("icon") && node.has("text")) {
                Spacer(GlanceModifier.width(6.dp))
            }
            if (node.has("text")) {
                Text(
                    rc.s(node, "text"),
                    style = TextStyle(
                        color,
                        textSize.sp,
                        FontWeight.Medium,
                        textDecoration = if (variant == "link") TextDecoration.Underline else null
                    ),
                    maxLines = 1
                )
            }
        }
    }
}

private fun checked(node: JSONObject, rc: RC): Boolean {
    if (node.has("checked")) {
        // An explicit "checked" value wins over the state lookup through "stateKey".
        return Expr.truthy(rc.r(node.opt("checked")))
    }
    // With neither key, the state lookup uses whatever `rc.s` returns for a missing "stateKey".
    return Expr.truthy(rc.model.state.opt(rc.s(node, "stateKey")))
}

private fun toggleAction(node: JSONObject, rc: RC): Action? {
    // "onChange" takes precedence; otherwise a toggle of "stateKey" is generated.
    if (node.has("onChange")) {
        return actionOf(node.opt("onChange"), rc)
    }
    if (node.has("stateKey")) {
        return actionOf(JSONObject().put("toggle", rc.s(node, "stateKey")), rc)
    }
    // A null action leaves the row without a click handler.
    return null
}

@Composable
private fun CheckNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    val isChecked = checked(node, rc)
    val m = sized(modifier, node, rc, fillHint).padding(vertical = 5.dp)
    val action = toggleAction(node, rc)
    Row(if (action != null) m.clickable(action) else m, verticalAlignment = Alignment.CenterVertically) {
        // The fixed 22 dp box keeps the checked (18 dp) and unchecked (22 dp) marks the same
        // width, so the label does not shift.
        Box(GlanceModifier.size(22.dp), contentAlignment = Alignment.Center) {
            if (isChecked) {
                Box(
                    GlanceModifier.size(18.dp).cornerRadius(5.dp).background(rc.color("primary")),
                    contentAlignment = Alignment.Center
                ) {
                    Icon("check", 14.dp, rc.color("primary-foreground"), rc)
                }
            } else {
                // Only the unchecked mark honours the node's "color"; the checked mark always uses
                // primary.
                Icon("square", 22.dp, rc.color(node.opt("color"), "muted-foreground"), rc)
            }
        }
        if (node.has("text")) {
            Spacer(GlanceModifier.width(8.dp))
            // Checked items are struck through by default; only an explicit false "strike" turns
            // it off.
            val strike = isChecked && (!node.has("strike") || rc.b(node, "strike"))
            Text(
                rc.s(node, "text"),
                style = TextStyle(
                    rc.color(if (isChecked) "muted-foreground" else "foreground"),
                    14.sp,
                    textDecoration = if (strike) TextDecoration.LineThrough else null
                ),
                maxLines = 2
            )
        }
    }
}

@Composable
private fun SwitchNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    val isChecked = checked(node, rc)
    val m = sized(modifier, node, rc, fillHint).padding(vertical = 4.dp)
    val action = toggleAction(node, rc)
    Row(if (action != null) m.clickable(action) else m, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (isChecked) "toggle-right" else "toggle-left",
            28.dp,
            rc.color(if (isChecked) "primary" else "muted-foreground"),
            rc
        )
        if (node.has("text")) {
            Spacer(GlanceModifier.width(8.dp))
            Text(
                rc.s(node, "text"),
                style = TextStyle(rc.color("foreground"), 14.sp),
                maxLines = 2
            )
        }
    }
}

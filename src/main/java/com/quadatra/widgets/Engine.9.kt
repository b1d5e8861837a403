package com.quadatra.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.RowScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun RowScope.tabPills(tabs: List<Any?>, active: String, rc: RC, target: String) {
    // At most six tabs are drawn. Each entry must be a JSONObject or the cast throws.
    tabs.take(6).forEachIndexed { i, t ->
        val tabObj = (t as JSONObject); val id = tabObj.optString("id"); val act = id == active
        if (i > 0) Spacer(GlanceModifier.width(6.dp))
        // The "set" payload must yield an action, since the !! throws if actionOf returns null.
        Box(GlanceModifier.cornerRadius(999.dp).background(rc.color(if (act) "primary" else "secondary"))
            .clickable(actionOf(JSONObject().put("set", JSONObject().put(target, id)), rc)!!)
            .padding(horizontal = 10.dp, vertical = 4.dp)) {
            TabLabel(tabObj, act, rc,
                if (act) "primary-foreground" else "secondary-foreground")
        }
    }
}

@Composable
fun RowScope.tabColumns(tabs: List<Any?>, active: String, target: String, rc: RC) {
    tabs.take(6).forEachIndexed { i, t ->
        val tabObj = (t as JSONObject); val id = tabObj.optString("id"); val act = id == active
        if (i > 0) Spacer(GlanceModifier.width(14.dp))
        Column(GlanceModifier.clickable(actionOf(
            JSONObject().put("set", JSONObject().put(target, id)), rc)!!),
            horizontalAlignment = Alignment.CenterHorizontally) {
            TabLabel(tabObj, act, rc, if (act) "foreground" else "muted-foreground")
            Spacer(GlanceModifier.height(4.dp))
            // The transparent underline gives inactive tabs the same height as the active one, so
            // the row does not shift when the selection changes.
            Box(GlanceModifier.width(24.dp).height(2.dp).cornerRadius(2.dp)
                .background(rc.color(if (act) "primary" else "transparent"))) {}
        }
    }
}

@Composable
fun RowScope.tabBoxes(tabs: List<Any?>, active: String, rc: RC, target: String) {
    tabs.take(6).forEach { t ->
        val tabObj = (t as JSONObject); val id = tabObj.optString("id"); val act = id == active
        // defaultWeight splits the row evenly. The corner is two less than the theme radius, with
        // a floor of 2: radius 8 gives 6dp and radius 3 gives 2dp.
        var bg = GlanceModifier.defaultWeight().height(28.dp)
            .cornerRadius((rc.theme.radius - 2f).coerceAtLeast(2f).dp)
        if (act) bg = bg.background(rc.color("background"))
        Box(bg.clickable(actionOf(JSONObject().put("set", JSONObject().put(target, id)), rc)!!),
            contentAlignment = Alignment.Center) {
            TabLabel(tabObj, act, rc, if (act) "foreground" else "muted-foreground")
        }
    }
}

@Composable
private fun TabLabel(tabObj: JSONObject, act: Boolean, rc: RC, fg: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (tabObj.has("icon")) {
            Icon(Expr.string(tabObj.opt("icon"), rc.scope), 14.dp, rc.color(fg), rc)
            // The gap appears only when both an icon and a label are present.
            if (tabObj.has("label")) Spacer(GlanceModifier.width(4.dp))
        }
        if (tabObj.has("label")) Text(Expr.string(tabObj.opt("label"), rc.scope),
            style = TextStyle(color = rc.color(fg), fontSize = 12.sp,
                fontWeight = if (act) FontWeight.Bold else FontWeight.Medium),
            maxLines = 1)
    }
}

@Composable
fun tabContent(obj: JSONObject, rc: RC) {
    Node(obj, rc, GlanceModifier, false)
}

@Composable
private fun ChartNode(obj: JSONObject, rc: RC, modifier: GlanceModifier, z: Boolean) {
    // Entries that are not numbers are dropped, and a missing or non-array value gives an empty
    // series.
    val vals = (rc.r(obj.opt("values")) as? JSONArray)
        ?.let { a -> (0 until a.length()).mapNotNull { Expr.number(a.opt(it)) } }
        ?: emptyList()
    val kind = rc.s(obj, "kind", "line")
    val hDp = (rc.n(obj, "height") ?: if (kind == "donut") 72.0 else 64.0).toFloat()
    // Without a numeric width, a donut is square at its height. Other kinds take the widget width
    // less 28dp, at least 40dp, so a 200dp widget gives 172dp.
    val wDp = when (val wr = rc.r(obj.opt("width"))) {
        is Number -> wr.toFloat()
        else -> if (kind == "donut") hDp else (rc.size.width.value - 28f).coerceAtLeast(40f)
    }
    val colorsArr = obj.optJSONArray("colors")
    val palette = colorsArr?.let { a -> IntArray(a.length()) { i -> rc.argb(a.opt(i), "primary") } }
        ?: IntArray(5) { i -> rc.argb("chart-${i + 1}") }
    // Only an explicit "colors" array overrides the single "color" value.
    val line = if (colorsArr != null && palette.isNotEmpty()) palette[0] else rc.argb(obj.opt("color"), "primary")
    // The bitmap is sized in pixels, so 172dp at density 2.75 gives 473px.
    val bmp = Bitmaps.chart(kind, vals, (rc.density * wDp).toInt(), (rc.density * hDp).toInt(),
        line, palette, rc.argb("muted"), rc.n(obj, "min"), rc.n(obj, "max"), rc.density)
    // Without a fixed width the image fills the row, and FillBounds stretches the bitmap drawn at
    // the estimated width.
    val sized = when {
        kind == "donut" -> modifier.width(wDp.dp)
        rc.r(obj.opt("width")) is Number -> modifier.width(wDp.dp)
        else -> modifier.fillMaxWidth()
    }.height(hDp.dp)
    val action = actionOf(obj.opt("onClick"), rc)
    Image(provider = ImageProvider(bmp), contentDescription = "chart",
        modifier = if (action != null) sized.clickable(action) else sized,
        contentScale = ContentScale.FillBounds)
}

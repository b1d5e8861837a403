package com.quadatra.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.GridCells
import androidx.glance.appwidget.lazy.LazyListScope
import androidx.glance.appwidget.lazy.LazyVerticalGrid
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_LIST = 8

@Composable
private fun ColumnScope.WidgetListColumn(list: List<Any>, f: Float, obj: JSONObject, rc: RC) {
    // Renders at most MAX_LIST items; a list of 12 shows only the first 8.
    list.take(MAX_LIST).forEachIndexed { i, el ->
        Column(modifier = GlanceModifier.fillMaxWidth().padding(bottom = f.dp)) {
            Node(obj, rc.withItem(el, i), GlanceModifier.fillMaxWidth())
        }
    }
}

private fun LazyListScope.listLazyItems(list: List<Any>, rc: RC, f: Float, obj: JSONObject, z: Boolean) {
    // Item ids are list positions, not content, so an id stays with its slot when the list
    // contents change.
    items(count = list.size, itemId = { it.toLong() }) { i ->
        val rcI = rc.withItem(list[i], i)
        // Only items before the last get bottom spacing, so the list ends flush with no trailing
        // gap.
        Column(modifier = GlanceModifier.fillMaxWidth().padding(bottom = if (i < list.size - 1) f.dp else 0.dp)) {
            Node(obj, rcI, GlanceModifier.fillMaxWidth())
            // The border divider is drawn only between items when z is true, never after the last
            // one.
            if (z && i < list.size - 1) Box(modifier = GlanceModifier.fillMaxWidth().height(1.dp).background(rc.color("border")), content = {})
        }
    }
}

/** Grid container: a LazyVerticalGrid (see scrollArea) of template glances. */
@Composable
private fun GridNode(obj: JSONObject, rc: RC, modifier: GlanceModifier, z: Boolean) {
    // A grid without a template object renders nothing.
    val list = items(obj, rc); val template = obj.optJSONObject("template") ?: return
    // Defaults to 2 columns and is clamped to 1..5, so 0 becomes 1 and 7 becomes 5.
    val columns = (rc.n(obj, "columns")?.toInt() ?: 2).coerceIn(1, 5)
    LazyVerticalGrid(gridCells = GridCells.Fixed(columns), modifier = scrollArea(obj, rc, modifier, z)) {
        items(count = list.size, itemId = { it.toLong() }) { i -> Box(modifier = GlanceModifier.padding(3.dp)) { Node(template, rc.withItem(list[i], i), GlanceModifier.fillMaxWidth()) } }
    }
}

/** Tabs container: a tab bar (pills / underline / segmented) whose
 *  selection lives in the widget's ui state (stateKey, default first tab),
 *  plus the ACTIVE tab's content subtree rendered below — each tab's
 *  content reuses the full node vocabulary under its tab id. */
@Composable
private fun TabsNode(obj: JSONObject, rc: RC, modifier: GlanceModifier, z: Boolean) {
    val stateKey = rc.s(obj, "stateKey", "tab")
    val tabs = obj.optJSONArray("tabs") ?: JSONArray()
    // Entries in tabs that are not JSON objects are skipped.
    val list = (0 until tabs.length()).mapNotNull { tabs.optJSONObject(it) }
    // An empty stored value selects the first tab's id; with no tabs, selected is empty.
    val selected = rc.model.state.optString(stateKey).ifEmpty { list.firstOrNull()?.optString("id") ?: "" }
    // Any variant other than pills or underline is drawn as segmented.
    val variant = rc.s(obj, "variant", "segmented")
    Column(modifier = scrollArea(obj, rc, modifier, z)) {
        if (variant == "pills") {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                // Each tab click runs StateCallback with key set to stateKey and value set to the
                // tab id.
                list.forEach { tab -> val sel = tab.optString("id") == selected; Box(modifier = GlanceModifier.defaultWeight().padding(horizontal = 2.dp).cornerRadius(999.dp).background(if (sel) rc.color("accent") else rc.color("muted")).padding(vertical = 6.dp).clickable(actionRunCallback<StateCallback>(actionParametersOf(ActionParameters.Key<String>("key") to stateKey, ActionParameters.Key<String>("value") to tab.optString("id")))), contentAlignment = Alignment.Center) { Text(text = rc.t(tab, "label", ""), style = TextStyle(color = rc.color(if (sel) "accentText" else "mutedForeground"), fontWeight = FontWeight.Bold, fontSize = 11.sp), maxLines = 1) } }
            }
        } else if (variant == "underline") {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                list.forEach { tab -> val sel = tab.optString("id") == selected; Column(modifier = GlanceModifier.defaultWeight().clickable(actionRunCallback<StateCallback>(actionParametersOf(ActionParameters.Key<String>("key") to stateKey, ActionParameters.Key<String>("value") to tab.optString("id")))), horizontalAlignment = Alignment.Horizontal.CenterHorizontally) { Text(text = rc.t(tab, "label", ""), style = TextStyle(color = rc.color(if (sel) "foreground" else "mutedForeground"), fontWeight = FontWeight.Bold, fontSize = 11.sp), modifier = GlanceModifier.fillMaxWidth().padding(bottom = 4.dp), maxLines = 1); Box(modifier = GlanceModifier.fillMaxWidth().height(2.dp).background(if (sel) rc.color("accent") else rc.color("background")), content = {}) } }
            }
        } else { // segmented (default)
            Row(modifier = GlanceModifier.fillMaxWidth().cornerRadius(rc.radius).background(rc.color("muted")).padding(3.dp)) {
                // The inner pill radius is 2dp less than the outer radius, floored at 0; radius
                // 8dp gives 6dp, and 1dp gives 0dp.
                list.forEach { tab -> val sel = tab.optString("id") == selected; Box(modifier = GlanceModifier.defaultWeight().cornerRadius((rc.radius - 2.dp).coerceAtLeast(0.dp)).background(if (sel) rc.color("background") else rc.color("muted")).padding(vertical = 5.dp).clickable(actionRunCallback<StateCallback>(actionParametersOf(ActionParameters.Key<String>("key") to stateKey, ActionParameters.Key<String>("value") to tab.optString("id")))), contentAlignment = Alignment.Center) { Text(text = rc.t(tab, "label", ""), style = TextStyle(color = rc.color("foreground"), fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium, fontSize = 11.sp), maxLines = 1) } }
            }
        }
        (obj.optJSONObject("content")?.optJSONObject(selected))?.let { body -> Spacer(GlanceModifier.height(8.dp)); Box(modifier = GlanceModifier.defaultWeight().fillMaxWidth()) { Node(body, rc) } }
    }
}

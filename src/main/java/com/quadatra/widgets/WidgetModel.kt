package com.quadatra.widgets

import org.json.JSONObject

/** A widget: its definition, data and state, with their versions. */
class WidgetModel(
    val id: String,
    val def: JSONObject,
    val data: JSONObject,
    val state: JSONObject,
    val version: Int,
    val dataVersion: Int,
) {
    /**
     * Falls back to id only when def has no "name"; an empty name is kept.
     */
    val name: String get() = def.optString("name", id)
}

package com.quadatra.widgets

import org.json.JSONObject

/**
 * Template/condition scope. `data` and `state` are shared by every element in the tree;
 * `item`/`index` are set only inside a list template.
 */
class Scope(
    val data: JSONObject,
    val state: JSONObject,
    val item: Any? = null,
    val index: Int = -1,
    val size: JSONObject = JSONObject(),
) {
    /**
     * Passes the same data, state and size objects, so changes through one scope show in all. An
     * index of -1 makes root("index") null.
     */
    fun withItem(item: Any?, index: Int): Scope = Scope(data, state, item, index, size)

    /** The five roots a path may start from. */
    fun root(name: String): Any? = when (name) {
        "data" -> data
        "state" -> state
        "item" -> item
        "index" -> if (index >= 0) index else null
        "size" -> size
        else -> null
    }
}

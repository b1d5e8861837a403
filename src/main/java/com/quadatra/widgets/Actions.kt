/*
 * Turns a widget's list of action objects into local state changes, server posts and a refresh
 * flag, applying the local changes at once and leaving network work to a background coroutine. The
 * changes are written through Store and redrawn by EngineWidget before the coroutine pushes them
 * with Api, calls each post in list order, then fetches through Sync. Network failures are logged,
 * never rethrown.
 */
package com.quadatra.widgets

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Actions {
    private const val TAG = "WidgetActions"
    /**
     * SupervisorJob keeps one failed launch from cancelling other jobs in this scope.
     */
    val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Applies `set` and `toggle` locally first, then syncs state and
     * forwards `post`s to the server in the background, then pulls the
     * server's render. */
    suspend fun run(ctx: Context, defId: String, actions: JSONArray) {
        val model = Store.model(ctx, defId) ?: return
        val changes = JSONObject()
        val posts = mutableListOf<JSONObject>()
        var refresh = false
        for (i in 0 until actions.length()) {
            val act = actions.optJSONObject(i) ?: continue
            // Only the first matching key counts, so an object holding both toggle and set acts as
            // a toggle.
            when {
                act.has("toggle") -> {
                    val key = act.optString("toggle")
                    // Pending changes are read first, so two toggles of one key cancel out: false
                    // becomes true, then false.
                    val current = if (changes.has(key)) changes.opt(key) else model.state.opt(key)
                    changes.put(key, !Expr.truthy(current))
                }
                act.has("set") -> {
                    val set = act.optJSONObject("set") ?: continue
                    for (k in set.keys()) changes.put(k, set.opt(k))
                }
                act.has("post") -> posts.add(act)
                act.has("refresh") -> refresh = true
            }
        }

        if (changes.length() > 0) {
            Store.setState(ctx, defId, changes)
            EngineWidget.refresh(ctx, defId) // immediate local feedback
        }

        // The application context is kept for the coroutine, which may outlive the caller's
        // context.
        val app = ctx.applicationContext
        background.launch {
            if (changes.length() > 0) {
                runCatching { Api.setState(app, defId, changes) }
                    .onFailure { Log.w(TAG, "state not synced yet: ${it.message}") }
            }
            for (p in posts) {
                runCatching { Api.action(app, defId, p.optString("post"), p.opt("payload")) }
                    .onFailure { Log.w(TAG, "action ${p.optString("post")} failed: ${it.message}") }
            }
            if (refresh || posts.isNotEmpty()) Sync.fetch(app, defId)
        }
    }
}

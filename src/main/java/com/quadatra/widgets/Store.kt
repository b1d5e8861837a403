package com.quadatra.widgets

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Local widget store.
 *
 *   files/widgets/<id>.json   — definition + server state (written by sync)
 *   files/state/<id>.json     — local live state
 *
 * Local patches survive across syncs: the store merges server state underneath local state
 * on every read. Widget→app placement is stored here too, in shared preferences.
 * [cache] holds one WidgetModel per id.
 */
object Store {
    private const val PREFS = "widgets"
    /**
     * One model per id, already merged with local state; setState swaps entries in place and
     * clearCache forces the next read back to disk.
     */
    private val cache = ConcurrentHashMap<String, WidgetModel>()

    /** Default for the “live sync” setting until the user flips it. */
    var liveSyncDefault = true

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- pairing ----------------------------------------------------------

    /** Server origin; falls back to the default when none was stored at pairing. */
    fun server(ctx: Context): String =
        prefs(ctx).getString("server", null) ?: "https://widgets.example"

    fun token(ctx: Context): String? = prefs(ctx).getString("token", null)
    fun paired(ctx: Context): Boolean = !token(ctx).isNullOrBlank()

    fun pair(ctx: Context, server: String, token: String) {
        prefs(ctx).edit().putString("server", server.trimEnd('/')).putString("token", token).apply()
    }

    // ---- settings ---------------------------------------------------------

    /** Live sync setting; defaults to [liveSyncDefault]. */
    fun liveSync(ctx: Context): Boolean =
        prefs(ctx).getBoolean("live", liveSyncDefault)

    fun setLiveSync(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("live", on).apply()
    }

    // ---- appWidget ⇄ def placement ----------------------------------------

    fun defFor(ctx: Context, appWidgetId: Int): String? =
        prefs(ctx).getString("aw_$appWidgetId", null)

    fun assign(ctx: Context, appWidgetId: Int, defId: String) {
        prefs(ctx).edit().putString("aw_$appWidgetId", defId).apply()
    }

    fun unassign(ctx: Context, appWidgetId: Int) {
        prefs(ctx).edit().remove("aw_$appWidgetId").apply()
    }

    /** Distinct def ids that have at least one assigned slot. */
    fun assignedDefs(ctx: Context): Set<String> =
        prefs(ctx).all.filterKeys { it.startsWith("aw_") }
            .values.mapNotNull { it as? String }.toSet()

    /**
     * Keys whose suffix is not an integer are skipped; an unplaced def yields an empty list.
     */
    fun appWidgetIdsFor(ctx: Context, defId: String): List<Int> =
        prefs(ctx).all.filter { (k, v) -> k.startsWith("aw_") && v == defId }
            .keys.mapNotNull { it.removePrefix("aw_").toIntOrNull() }

    // ---- widget files -----------------------------------------------------

    private fun dir(ctx: Context, name: String) = File(ctx.filesDir, name).also { it.mkdirs() }

    /** `<id>.json` directly inside the named folder; rejects ids that would resolve elsewhere. */
    private fun jsonFile(ctx: Context, name: String, id: String): File {
        // Canonical paths resolve ".." and symlinks, so an id like "../x" lands in filesDir itself
        // and fails the parent check below with IllegalArgumentException.
        val base = dir(ctx, name).canonicalFile
        val file = File(base, "$id.json").canonicalFile
        require(file.parentFile == base) { "invalid widget id" }
        return file
    }

    fun list(ctx: Context): List<WidgetModel> =
        dir(ctx, "widgets").listFiles { f -> f.name.endsWith(".json") }
            .orEmpty()
            .mapNotNull { model(ctx, it.name.removeSuffix(".json")) }
            .sortedBy { it.name.lowercase() }

    fun model(ctx: Context, id: String): WidgetModel? {
        // A hit skips disk entirely, so any change to local state must also update this entry.
        cache[id]?.let { return it }
        // A rejected id reads as absent rather than throwing.
        val file = runCatching { jsonFile(ctx, "widgets", id) }.getOrNull() ?: return null
        if (!file.exists()) return null
        // Unparsable files give null and are not cached, so the next read retries.
        return runCatching { build(ctx, JSONObject(file.readText())) }
            .getOrNull()
            ?.also { cache[id] = it }
    }

    /** Persist a widget response and return the fresh model. */
    fun saveRemote(ctx: Context, json: JSONObject): WidgetModel {
        val id = json.getString("id")
        // A rejected id throws here, before anything is written or cached.
        jsonFile(ctx, "widgets", id).writeText(json.toString())
        return build(ctx, json).also { cache[id] = it }
    }

    fun remove(ctx: Context, id: String) {
        // A rejected id deletes nothing, but the cache entry is still dropped.
        runCatching { jsonFile(ctx, "widgets", id) }.getOrNull()?.delete()
        cache.remove(id)
    }

    /** Versions the store last saw — the diff compares these against a list row. */
    fun knownVersion(ctx: Context, id: String): Pair<Int, Int>? =
        model(ctx, id)?.let { it.version to it.dataVersion }

    // ---- state merge: def.state loses to top-level state, which loses to local no matter what

    private fun build(ctx: Context, json: JSONObject): WidgetModel {
        val id = json.getString("id")
        val def = json.optJSONObject("def") ?: JSONObject()
        // Later merges overwrite earlier ones: def.state {a:1}, state {a:2}, local {a:3} gives
        // a=3.
        val state = JSONObject()
        def.optJSONObject("state")?.let { merge(state, it) }
        json.optJSONObject("state")?.let { merge(state, it) }
        merge(state, localState(ctx, id))
        return WidgetModel(
            id = id,
            def = def,
            data = json.optJSONObject("data") ?: JSONObject(),
            state = state,
            version = json.optInt("version"),
            dataVersion = json.optInt("dataVersion"),
        )
    }

    /**
     * Shallow: a top-level key from [from] replaces the whole value, nested objects included.
     */
    private fun merge(into: JSONObject, from: JSONObject) {
        val keys = from.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            into.put(k, from.opt(k))
        }
    }

    private fun stateFile(ctx: Context, id: String) = jsonFile(ctx, "state", id)

    /**
     * A missing or unparsable file counts as no local state.
     */
    fun localState(ctx: Context, id: String): JSONObject =
        runCatching { JSONObject(stateFile(ctx, id).readText()) }.getOrDefault(JSONObject())

    /**
     * Merge patch keys into local live state (they win over server state) and replace the
     * cached model with one carrying the merged state so the next re-render paints immediately.
     */
    @Synchronized
    fun setState(ctx: Context, id: String, changes: JSONObject) {
        // Read-modify-write of the file; @Synchronized keeps two concurrent setState calls from
        // dropping each other's keys.
        val local = localState(ctx, id)
        merge(local, changes)
        stateFile(ctx, id).writeText(local.toString())

        // With no cached model, the next model() rebuilds from disk and picks up the file just
        // written.
        val m = cache[id] ?: return
        // Overlays the changes on the cached merged state instead of rereading server state.
        val merged = JSONObject()
        merge(merged, m.state)
        merge(merged, changes)
        cache[id] = WidgetModel(m.id, m.def, m.data, merged, m.version, m.dataVersion)
    }

    fun clearCache() = cache.clear()
}

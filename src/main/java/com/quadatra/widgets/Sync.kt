package com.quadatra.widgets

import android.content.Context
import android.util.Log
import org.json.JSONArray
import java.net.HttpURLConnection

/** Fetch path: one full widget at a time, plus the list diff. */
object Sync {
    private const val TAG = "WidgetSync"

    /**
     * Full-document GET for one widget. Persists it, warms the bitmap cache, then re-renders
     * every placed slot of it.
     *
     * @return false if the widget was deleted upstream (local is purged and its slots
     * blanked), true otherwise. Other errors are logged and nothing is evicted.
     */
    suspend fun fetch(ctx: Context, id: String): Boolean {
        try {
            val json = Api.widget(ctx, id)
            // Persist before refresh so the re-render reads the new model, and prefetch images
            // before it paints.
            val model = Store.saveRemote(ctx, json)
            Bitmaps.prefetch(ctx, imageUrls(model))
            EngineWidget.refresh(ctx, id)
        } catch (e: ApiException) {
            // Only 404 counts as deleted upstream; other codes keep local copies.
            if (e.code != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w(TAG, "fetch $id failed: ${e.code}")
                return true  // don't evict anything on a transient error
            }
            Store.remove(ctx, id)
            EngineWidget.refresh(ctx, id)  // gone upstream — blank any placed slots
            return false
        } catch (e: Exception) {
            Log.w(TAG, "fetch $id failed: ${e.message}")
        }
        return true
    }

    /**
     * Diff: compare the metadata list ([remote], or a fresh list from the server) against
     * the local cache and fetch only what moved.
     *
     * @return count of widgets refetched. A failed list fetch is a no-op and returns 0.
     */
    suspend fun all(ctx: Context, remote: JSONArray? = null): Int {
        // A supplied list skips the network call.
        val list = remote ?: try {
            Api.list(ctx)
        } catch (e: Throwable) {
            Log.w(TAG, "list failed: ${e.message}")
            return 0
        }
        val livingIds = LinkedHashSet<String>()
        var fetched = 0
        for (i in 0 until list.length()) {
            val meta = list.optJSONObject(i) ?: continue
            val id = meta.optString("id")
            // Every listed id is kept, changed or not, so the pruning below only removes ids
            // absent from the list.
            livingIds.add(id)
            val known = Store.knownVersion(ctx, id)
            // Missing version fields read as 0.
            if (known == null ||
                known.first != meta.optInt("version") ||
                known.second != meta.optInt("dataVersion")
            ) {
                // The result is ignored, so the count includes failed fetches.
                fetch(ctx, id)
                fetched++
            }
        }
        // Gone upstream → gone here.
        Store.list(ctx).map { it.id }.filter { it !in livingIds }.forEach { Store.remove(ctx, it) }
        // One refresh after pruning covers slots whose widget was just removed.
        EngineWidget.refresh(ctx)
        return fetched
    }
}

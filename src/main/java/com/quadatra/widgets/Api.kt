/*
 * Wraps blocking HTTP calls to the server whose base address Store supplies, adding a bearer
 * header when Store holds a token. Most endpoints go through call, which opens a connection via
 * open, writes an optional JSON body, reads the reply or error text and throws ApiException for
 * status 400 and above. Each public method then parses that text as JSON, so a malformed reply
 * also throws. download and stream skip call: download fetches any full URL without auth headers,
 * and stream returns an unread connection for the caller to consume.
 */
package com.quadatra.widgets

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Client for the widgets server API. */
object Api {
    private fun open(ctx: Context, path: String, method: String = "GET",
                     timeoutMs: Int = 15000): HttpURLConnection {
        val c = URL(Store.server(ctx) + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs
        // With no token the header is simply left out.
        Store.token(ctx)?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.setRequestProperty("Accept", "application/json")
        return c
    }

    private fun call(ctx: Context, path: String, method: String = "GET",
                     body: JSONObject? = null): String {
        val c = open(ctx, path, method)
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            // For error statuses the body comes from errorStream, which may be null, giving empty
            // text.
            val stream = if (code < 400) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Only the first 300 characters of the error body are kept as the message.
            if (code >= 400) throw ApiException(code, text.take(300))
            return text
        } finally { c.disconnect() }
    }

    fun list(ctx: Context): JSONArray = JSONObject(call(ctx, "/v1/widgets")).getJSONArray("widgets")

    fun widget(ctx: Context, id: String): JSONObject = JSONObject(call(ctx, "/v1/widgets/$id"))

    fun setState(ctx: Context, id: String, changes: JSONObject) {
        call(ctx, "/v1/widgets/$id/state", "POST", JSONObject().put("set", changes))
    }

    /** Invokes a named server action for a widget. */
    fun action(ctx: Context, id: String, name: String, payload: Any?): JSONObject =
        JSONObject(call(ctx, "/v1/widgets/$id/actions/$name", "POST",
            JSONObject().put("payload", payload ?: JSONObject.NULL)))

    fun editRequest(ctx: Context, widgetId: String?, text: String, context: JSONObject): JSONObject =
        JSONObject(call(ctx, "/v1/edit-requests", "POST", JSONObject()
            .put("widgetId", widgetId ?: JSONObject.NULL)
            .put("text", text).put("context", context).put("source", "phone")))

    fun editRequests(ctx: Context, widgetId: String?): JSONArray {
        // Five results at most either way; the widget filter is added only when an id is given.
        val q = if (widgetId != null) "?widgetId=$widgetId&limit=5" else "?limit=5"
        return JSONObject(call(ctx, "/v1/edit-requests$q")).getJSONArray("requests")
    }

    // --- /v1/config/claude: the Claude fire url+token stored server-side ---

    fun claudeConfigured(ctx: Context): Boolean =
        JSONObject(call(ctx, "/v1/config/claude")).optBoolean("configured")

    fun setClaude(ctx: Context, fireUrl: String, token: String): Boolean =
        JSONObject(call(ctx, "/v1/config/claude", "PUT",
            JSONObject().put("fireUrl", fireUrl).put("token", token)))
            .optBoolean("configured")

    fun latestApp(ctx: Context): JSONObject = JSONObject(call(ctx, "/v1/app"))

    /** Downloads [url] to a local file. */
    fun download(ctx: Context, url: String, to: File) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 20000
        c.readTimeout = 60000
        try {
            // The status is checked before any bytes are copied, so a failed fetch writes nothing
            // to the file.
            if (c.responseCode >= 400) throw ApiException(c.responseCode, "download failed")
            c.inputStream.use { input -> to.outputStream().use { input.copyTo(it) } }
        } finally { c.disconnect() }
    }

    fun stream(ctx: Context): HttpURLConnection =
        open(ctx, "/v1/stream", timeoutMs = 20000).apply {
            // open set both timeouts to 20 seconds; only the read limit is raised, letting the
            // event stream wait 90 seconds between data.
            readTimeout = 90000
            setRequestProperty("Accept", "text/event-stream")
        }
}

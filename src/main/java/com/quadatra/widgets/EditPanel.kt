package com.quadatra.widgets

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.LinearLayout
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Runs [work] off the main thread, then [done] on the main thread with its result or its failure. */
fun <T> CoroutineScope.io(work: suspend () -> T, done: (Result<T>) -> Unit) {
    launch(Dispatchers.Main) { done(runCatching { withContext(Dispatchers.IO) { work() } }) }
}

/** A screen that holds an [EditPanel]: its [scope] ends with the screen, and a voice result goes to [edit]. */
abstract class EditActivity : Activity() {
    protected val scope = MainScope()
    protected var edit: EditPanel? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) edit?.onVoiceResult(requestCode, data)
    }
}

/**
 * "Ask for an edit", on MainActivity (any widget: [defId] null) and SettingsActivity (that slot's
 * widget): typed or spoken text goes to the server as an edit request, with [context]; the latest
 * requests are listed below. The activity hands its voice result to [onVoiceResult].
 */
class EditPanel(
    private val activity: Activity,
    private val ui: Ui,
    private val scope: CoroutineScope,
    private val defId: String?,
    private val context: () -> JSONObject,
) {
    val input = ui.input("Describe the change you want")
    private val status = ui.mutedText("")
    private val requests = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    val view: LinearLayout = ui.card().apply {
        with(ui) {
            add(input)
            add(row(arrayOf<android.view.View>(
                ui.button("Speak", "outline") { speak() },
                ui.button("Send") { send() },
            )), 10)
            add(ui.button("Open in Claude", "ghost") { text()?.let { ui.openInClaude(it) } }, 6)
            add(status, 6)
            add(requests, 6)
        }
    }

    init { load() }

    private fun text(): String? = input.text.toString().trim().ifEmpty { null }

    private fun speak() {
        try {
            activity.startActivityForResult(ui.voiceIntent("Describe the change you want"), VOICE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No speech recogniser on this phone", Toast.LENGTH_SHORT).show()
        }
    }

    /** The recognised text lands in the input. */
    fun onVoiceResult(requestCode: Int, data: Intent?) {
        if (requestCode != VOICE) return
        data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { input.setText(it) }
    }

    private fun send() {
        val text = text() ?: return
        status.text = "Sending…"
        scope.io({ Api.editRequest(activity, defId, text, context()) }) { r ->
            r.onSuccess { input.setText(""); status.text = "Sent"; load() }
                .onFailure { status.text = "Not sent: ${it.message}" }
        }
    }

    private fun load() {
        scope.io({ Api.editRequests(activity, defId) }) { r ->
            requests.removeAllViews()
            r.onSuccess { show(it) }.onFailure { requests.addView(ui.mutedText("Requests not loaded: ${it.message}")) }
        }
    }

    private fun show(list: JSONArray) {
        for (i in 0 until list.length()) {
            val req = list.optJSONObject(i) ?: continue
            requests.addView(ui.text(req.optString("text"), 14f))
            val reply = req.optString("reply")
            requests.addView(ui.mutedText(req.optString("status") + if (reply.isEmpty()) "" else " · $reply", 12f))
        }
    }

    companion object {
        const val VOICE = 41
    }
}

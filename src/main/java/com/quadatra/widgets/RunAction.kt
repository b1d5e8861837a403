package com.quadatra.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * A tap runs its action list through the shared runner directly. The action is either a
 * single object or an array of them.
 */
class RunAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // If either parameter is missing, the tap does nothing.
        val anchor = parameters[KEY_WIDGET] ?: return
        val body = parameters[KEY_ACTION] ?: return
        // A body starting with "[" after trimming is parsed as an array. Anything else is one
        // object wrapped in a one-element array, and malformed JSON throws.
        val acts = if (body.trim().startsWith("[")) JSONArray(body) else JSONArray().put(JSONObject(body))
        Actions.run(context, anchor, acts)
    }
}

package com.quadatra.widgets

/**
 * Global switches for the widget engine.
 */
object EngineFlags {
    /** Show lists statically instead of cycling them. */
    @JvmField
    var staticLists: Boolean = false
}

package com.quadatra.widgets

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawTest : Robo() {
    @Test
    fun unpairedWidgetAsksToConnect() {
        val id = place()
        drawn(id, "Open Widgets to connect")
    }

    @Test
    fun resourcesKeepTheirIds() {
        assertEquals("Widgets", ctx.getString(R.string.app_name))
        assertEquals(R.drawable.lc_check, ctx.resources.getIdentifier("lc_check", "drawable", ctx.packageName))
    }
}

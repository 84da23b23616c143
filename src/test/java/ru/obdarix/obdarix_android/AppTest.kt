package ru.obdarix.obdarix_android

import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsFromTheLauncherAndBothChannelsAnswer() {
        val activity = launch().get()
        assertEquals("error catalog: Некорректный каталог эфиров", activity.call(LIVE, "catalog", mapOf("json" to "[]")).toString())
        assertEquals(false, (activity.call(TOOLS, "status").value as Map<*, *>)["exact"])
    }
}

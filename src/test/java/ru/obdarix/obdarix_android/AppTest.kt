/*
 * Checks MainActivity at its Flutter boundary. It covers a launcher start with NormalTheme, an
 * error answer on each channel, and the route that Dart receives at a cold start and on a new
 * intent.
 */
package ru.obdarix.obdarix_android

import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsFromTheLauncherAndBothChannelsAnswer() {
        val activity = launch().get()
        assertEquals(R.style.NormalTheme, activity.themeResId)
        assertEquals("error catalog: Некорректный каталог эфиров", activity.call(LIVE, "catalog", mapOf("json" to "[]")).toString())
        // No grant() here, so status reports exact alarms as not allowed.
        assertEquals(false, (activity.call(TOOLS, "status").value as Map<*, *>)["exact"])
        // snooze is not among the tools channel's methods, so the else branch answers
        // notImplemented.
        assertEquals("error notImplemented", activity.call(TOOLS, "snooze").toString())
    }

    @Test
    fun handsTheDartSideTheRouteAtAColdStartAndOnANewIntent() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("toolRoute", "/tools?tab=timer")
        val launched = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The copy keeps the component but changes the route, so onNewIntent runs and pushes it.
        launched.newIntent(Intent(intent).putExtra("toolRoute", "/live?type=radio"))
        assertEquals(
            listOf("setInitialRoute /tools?tab=timer", "pushRoute /live?type=radio"),
            launched.get().flutterEngine!!.dartExecutor.received("flutter/navigation").map { "${it.method} ${it.arguments}" },
        )
    }
}

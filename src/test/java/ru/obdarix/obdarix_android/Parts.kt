// The parts that the tests and the start example play beside the app: Android's and the Dart side's.
package ru.obdarix.obdarix_android

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import androidx.media3.session.MediaSessionService

import io.flutter.embedding.engine.dart.DartExecutor

import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Channel names as MainActivity registers them.
 */
const val LIVE = "ru.obdarix/live"
const val TOOLS = "ru.obdarix/tools"

/** Android's part: MainActivity started as the launcher starts it. */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java)),
).setup()

/** Android's part: RadioService created and bound for media controllers. */
fun bindRadioService(): RadioService {
    // With this action, onBind returns the media session binder rather than a plain service
    // binder.
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE)
    val service = Robolectric.buildService(RadioService::class.java, intent).create().get()
    // Registering that binder means a bindService call from the app, such as a MediaController's,
    // gets this same service instance.
    shadowOf(RuntimeEnvironment.getApplication())
        .setComponentNameAndServiceForBindService(ComponentName(service, RadioService::class.java), service.onBind(intent))
    return service
}

/** Runs the main looper, with short real pauses for the app's and media3's threads, until condition holds. */
fun await(condition: () -> Boolean) {
    // 500 rounds of at least 10 ms each gives about five seconds before the test fails.
    repeat(500) {
        if (condition()) return
        idle(10)
    }
    fail("timed out")
}

fun idle(millis: Long) {
    // Runs everything posted to the main looper so far; the sleep then gives other threads time to
    // post more.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(millis)
}

/** The user's part: notifications and exact alarms allowed. */
fun grant() {
    // grant() allows notifications and exact alarms, the two permissions that the tools status
    // reports.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
}

/** The Dart side's part: a call on one of MainActivity's channels, answered. */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): DartExecutor.Answer =
    flutterEngine!!.dartExecutor.invoke(channel, method, arguments).also { answer -> await { answer.done } }

/** A catalog entry that Catalog.parse accepts: a direct-audio station, with changes. */
fun station(id: String, vararg changes: Pair<String, Any>): JSONObject = JSONObject()
    .put("id", id).put("title", id).put("kind", "radio").put("player", "audio")
    .put("stream", "https://radio.example/$id").put("logo", "/assets/live-logos/$id.png")
    .apply { for ((key, value) in changes) put(key, value) }

/*
 * Drives the live channel through MainActivity.call, with RadioService bound the way Android binds
 * it. It then checks the effects on the session's player, on the activities started, and on a
 * MediaController's errors. Every test binds a fresh service and launches a fresh activity in
 * start, and destroys the service in stop.
 */
package ru.obdarix.obdarix_android

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionError
import androidx.media3.session.SessionToken

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.time.Duration

/** The live channel as the Dart side calls it, with RadioService bound as Android binds it. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private lateinit var service: RadioService
    private lateinit var launched: ActivityController<MainActivity>
    private val activity get() = launched.get()
    /**
     * Read on each access, from the first session; the tests expect RadioService to hold one.
     */
    private val player get() = service.sessions[0].player

    @Before
    fun start() {
        service = bindRadioService()
        launched = launch()
    }

    // media3 holds each session's id until the session is released.
    @After
    fun stop() = service.onDestroy()

    /**
     * The answer's text, such as "success null" or "error station: ..." with the message.
     */
    private fun play(id: String) = activity.call(LIVE, "play", mapOf("id" to id)).toString()

    private fun status() = activity.call(LIVE, "status").value as Map<*, *>

    @Test
    fun playsACatalogStationThroughTheSession() {
        // play answers at once, and the media item reaches the player later, hence the await.
        assertEquals("success null", play("radio-sibir"))
        await { player.currentMediaItem?.localConfiguration != null }
        val item = player.currentMediaItem!!
        assertEquals("https://stream.radiosibir.ru:8093/live", item.localConfiguration!!.uri.toString())
        assertEquals("Радио Сибирь", item.mediaMetadata.title)
        assertEquals("Sample · Сибирь", item.mediaMetadata.artist)
        assertEquals("https://sample.example/assets/live-logos/radio-sibir.png", item.mediaMetadata.artworkUri.toString())
        // An id that is not in the catalog is answered with the "station" error.
        assertEquals("error station: Станция недоступна", play("nowhere"))
    }

    @Test
    fun pauseResumeAndStopReachThePlayerAndStatusFollowsIt() {
        play("radio-sibir")
        // Right after play, status reports the id as buffering, not playing, with no error.
        assertEquals(mapOf("id" to "radio-sibir", "playing" to false, "buffering" to true, "error" to null), status())
        activity.call(LIVE, "pause")
        // Pause and resume are checked through playWhenReady, because the stream never actually
        // plays here.
        await { !player.playWhenReady }
        activity.call(LIVE, "resume")
        await { player.playWhenReady }
        // The stream can't be reached here: it fails once ExoPlayer's retries have run.
        await {
            // Each round moves the main looper's clock one second, so ExoPlayer's retry delays
            // pass within await's 500 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            status()["error"] == "Эфир недоступен. Повторите подключение."
        }
        activity.call(LIVE, "stop")
        // stop clears the playlist, and status then reports no id.
        await { player.mediaItemCount == 0 }
        assertEquals(null, status()["id"])
    }

    @Test
    fun tvOpensTheChannelsPlayerAndRefusesOtherIds() {
        assertEquals("success null", activity.call(LIVE, "tv", mapOf("id" to "tv-news")).toString())
        // tv does not touch the session. It starts LiveTvActivity, which the shadow records as the
        // next started activity.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LiveTvActivity::class.java.name, intent.component!!.className)
        // Building LiveTvActivity from that same intent shows that the intent's extra names
        // tv-news.
        val tv = Robolectric.buildActivity(LiveTvActivity::class.java, intent).setup().get()
        // The WebView is the only child of the content frame.
        val page = tv.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://rutube.ru/play/embed/live", shadowOf(page).lastLoadedUrl)
        assertEquals("Новости ТВ", tv.title)
        // A radio id is refused twice: by the channel's tv method, and by LiveTvActivity itself,
        // which finishes.
        assertEquals("error channel: Канал недоступен", activity.call(LIVE, "tv", mapOf("id" to "radio-sibir")).toString())
        assertTrue(Robolectric.buildActivity(LiveTvActivity::class.java, Intent().putExtra("channel", "radio-sibir")).setup().get().isFinishing)
    }

    @Test
    fun savesAValidCatalogForPlayAndKeepsItAgainstAnInvalidOne() {
        val catalog = JSONArray().put(station("fresh")).toString()
        assertEquals("success null", activity.call(LIVE, "catalog", mapOf("json" to catalog)).toString())
        // The invalid catalog is refused, and playing "fresh" afterwards shows that the earlier
        // valid save is still in use.
        assertEquals("error catalog: Некорректный каталог эфиров", activity.call(LIVE, "catalog", mapOf("json" to "[{}]")).toString())
        play("fresh")
        await { player.currentMediaItem?.localConfiguration?.uri.toString() == "https://radio.example/fresh" }
    }

    @Test
    fun answersNotImplementedThenClosedOnceTheActivityIsGone() {
        assertEquals("error notImplemented", activity.call(LIVE, "rewind").toString())
        val dart = activity.flutterEngine!!.dartExecutor
        // destroy runs onDestroy, which closes the bridge. The executor captured before still
        // reaches the handler, and it answers "closed".
        launched.destroy()
        assertEquals("error closed: Плеер закрыт", dart.invoke(LIVE, "status", null).toString())
    }

    @Test
    fun serviceRefusesABadBatchOpensTheRadioAndStopsWhenSwipedAwayIdle() {
        var error: SessionError? = null
        // The controller connects to RadioService directly, as another media app would, and its
        // listener records the session's error.
        val controller = MediaController.Builder(activity, SessionToken(activity, ComponentName(activity, RadioService::class.java)))
            .setListener(object : MediaController.Listener {
                override fun onError(controller: MediaController, sessionError: SessionError) {
                    error = sessionError
                }
            }).buildAsync().also { future -> await { future.isDone } }.get()
        // One unknown id refuses the whole batch, so the player stays empty rather than taking
        // radio-sibir.
        controller.setMediaItems(listOf("radio-sibir", "nowhere").map { MediaItem.Builder().setMediaId(it).build() })
        await { error != null }
        assertEquals("Станция временно недоступна. Повторите подключение.", error!!.message)
        assertEquals(0, player.mediaItemCount)
        // A tool alarm with id 1 builds its own PendingIntent for MainActivity; the radio's stays.
        grant()
        activity.call(TOOLS, "schedule", mapOf("json" to """{"id":1,"kind":"alarm","at":${System.currentTimeMillis() + 60_000}}"""))
        // The radio session's activity still opens MainActivity on the radio route after the alarm
        // is scheduled.
        val opened = shadowOf(service.sessions[0].sessionActivity).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("/live?type=radio", opened.getStringExtra("toolRoute"))
        player.playWhenReady = true
        // With playback wanted, a swipe-away keeps the service running.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        player.playWhenReady = false
        service.onTaskRemoved(null)
        // Once playWhenReady is false, the same swipe-away makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}

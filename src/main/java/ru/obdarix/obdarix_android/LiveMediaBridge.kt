/*
 * Bridges Flutter method-channel calls to a Media3 MediaController connected to RadioService, and
 * also launches LiveTvActivity and saves the catalog. handle dispatches on the method name.
 * Commands that need a player go through controller, which builds and caches one async controller
 * future, guards it with a ten-second timeout and runs the action on the main looper. Commands
 * that must not start a connection use readyController. The fields future, failure,
 * requestedStation and closed are shared by all of these, and status derives its reply from them.
 * After close, every call replies with a "closed" error.
 */
package ru.obdarix.obdarix_android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionError
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class LiveMediaBridge(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs future listeners on the main looper, so actions and channel replies happen on the main
     * thread.
     */
    private val mainExecutor = Executor { handler.post(it) }
    // The controller is kept across requests and dropped only on timeout,
    // failure or close.
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Set only by close; handle, controller and any pending listener check it before touching the
     * player.
     */
    private var closed = false
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Set by the controller's onError and cleared by play, resume and stop; status reports it
     * ahead of any player error.
     */
    private var failure: String? = null
    /**
     * Station id last asked for by play and cleared by stop; status reports it as the id even
     * before the player has loaded it.
     */
    private var requestedStation: String? = null

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        if (closed) return result.error("closed", "Плеер закрыт", null)
        when (call.method) {
            "tv" -> {
                val id = call.argument<String>("id").orEmpty()
                if (Catalog.load(activity).none { it.id == id && it.kind == "tv" }) {
                    return result.error("channel", "Канал недоступен", null)
                }
                // runCatching covers both the pause and startActivity, so either failing is
                // answered with the "tv" error.
                runCatching {
                    // Pause the radio before the TV player opens.
                    readyController()?.pause()
                    activity.startActivity(
                        Intent(activity, LiveTvActivity::class.java).putExtra("channel", id),
                    )
                    result.success(null)
                }.onFailure {
                    Log.e("ObdaRixLive", "TV launch failed", it)
                    result.error("tv", "Не удалось открыть ТВ-плеер", null)
                }
            }
            "play" -> controller(result) { player ->
                val id = call.argument<String>("id").orEmpty()
                // Only a catalog entry that RadioStreams.supported accepts can play; the media
                // item built below carries just the id.
                val station = Catalog.load(activity).firstOrNull {
                    it.id == id && RadioStreams.supported(it)
                }
                if (station == null)
                    return@controller result.error("station", "Станция недоступна", null)
                // Clearing failure and recording the id first makes status report buffering until
                // the player's current media id equals this id.
                failure = null
                requestedStation = id
                player.setMediaItem(MediaItem.Builder().setMediaId(id).build())
                player.prepare()
                player.play()
                result.success(null)
            }
            "pause" -> {
                readyController()?.pause()
                result.success(null)
            }
            "resume" -> controller(result) {
                failure = null
                // Calling prepare before play lets a player left idle by stop or an error start
                // loading again.
                it.prepare()
                it.play()
                result.success(null)
            }
            "stop" -> {
                failure = null
                requestedStation = null
                readyController()?.let {
                    // stop() releases the buffered stream, unlike pause().
                    it.stop()
                    it.clearMediaItems()
                }
                result.success(null)
            }
            "status" -> {
                // If the service is running but no future exists, connect to read its real state;
                // otherwise answer from readyController, and a null player gives an all-idle
                // reply.
                if (future == null && RadioService.isRunning()) {
                    // Never create a controller only to display idle state.
                    controller(result) { status(result, it) }
                } else {
                    status(result, readyController())
                }
            }
            "catalog" -> {
                val json = call.argument<String>("json").orEmpty()
                // Keep saving the catalog off the platform thread.
                io.execute {
                    runCatching { Catalog.save(activity, json) }
                        .onSuccess { handler.post { result.success(null) } }
                        .onFailure {
                            handler.post {
                                result.error(
                                    "catalog",
                                    "Некорректный каталог эфиров",
                                    null,
                                )
                            }
                        }
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun controller(result: MethodChannel.Result, action: (MediaController) -> Unit) {
        if (closed) return result.error("closed", "Плеер закрыт", null)
        // The cached future is reused; if the builder throws, nothing is cached and the next call
        // tries again.
        val controllerFuture = try {
            future ?: MediaController.Builder(
                activity,
                SessionToken(activity, ComponentName(activity, RadioService::class.java)),
            ).setListener(object : MediaController.Listener {
                override fun onError(controller: MediaController, error: SessionError) {
                    failure = "Станция временно недоступна. Повторите подключение."
                }
            }).buildAsync().also { future = it }
        } catch (error: Exception) {
            Log.e("ObdaRixLive", "Controller initialization failed", error)
            return result.error("radio", "Не удалось запустить радиоплеер", null)
        }
        // If the connection is still pending after 10000 ms and is still the cached one, it is
        // dropped and released. The cancelled future then fires the listener below, where get
        // throws and the caller receives the "radio" error.
        val timeout = Runnable {
            if (!controllerFuture.isDone && future == controllerFuture) {
                future = null
                MediaController.releaseFuture(controllerFuture)
            }
        }
        handler.postDelayed(timeout, 10_000)
        controllerFuture.addListener({
            handler.removeCallbacks(timeout)
            if (closed) {
                result.error("closed", "Плеер закрыт", null)
                return@addListener
            }
            // runCatching catches both a failed get and an exception from action, and either one
            // drops the cached controller so the next call reconnects.
            runCatching { action(controllerFuture.get()) }.onFailure {
                future = null
                MediaController.releaseFuture(controllerFuture)
                Log.e("ObdaRixLive", "Radio command failed", it)
                result.error("radio", "Не удалось подключиться к плееру. Повторите попытку.", null)
            }
        }, mainExecutor)
    }

    private fun readyController(): MediaController? {
        val controllerFuture = future ?: return null
        // Never blocks: it returns null while connecting or after cancellation, and getOrNull
        // turns a failed connection into null.
        return if (!controllerFuture.isDone || controllerFuture.isCancelled) {
            null
        } else {
            runCatching { controllerFuture.get() }.getOrNull()
        }
    }

    private fun status(result: MethodChannel.Result, player: MediaController?) {
        // A requested station that the player hasn't picked up yet, with no
        // error recorded, is reported as buffering rather than playing.
        val expectedStationPending =
            requestedStation != null && player?.currentMediaItem?.mediaId != requestedStation &&
                failure == null
        // Example: requestedStation "a", player on "b", no failure gives pending true, so the
        // reply is id "a", playing false and buffering true.
        val state = mapOf(
            "id" to (requestedStation ?: player?.currentMediaItem?.mediaId),
            "playing" to (!expectedStationPending && player?.isPlaying == true),
            "buffering" to (expectedStationPending || player?.playbackState == Player.STATE_BUFFERING),
            "error" to (
                failure ?: if (player?.playerError != null) {
                    "Эфир недоступен. Повторите подключение."
                } else null
            ),
        )
        result.success(state)
    }

    fun close() {
        closed = true
        // shutdownNow discards queued catalog saves and interrupts a running one; the closed flag
        // keeps the released future from being used again.
        future?.let(MediaController::releaseFuture)
        io.shutdownNow()
    }
}

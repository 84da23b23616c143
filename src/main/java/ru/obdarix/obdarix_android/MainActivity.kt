/*
 * Hosts the Flutter UI and registers its two method channels. Live calls go to a LiveMediaBridge,
 * which is kept so that onDestroy can close it. Tools calls are dispatched by method name to
 * ToolAlarms. onCreate starts a catalog refresh on a background thread. The toolRoute extra
 * reaches Dart as the initial route at a cold start, or as a pushed route when a later intent
 * arrives.
 */
package ru.obdarix.obdarix_android

import android.content.Intent
import android.os.Bundle

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

import kotlin.concurrent.thread

class MainActivity : FlutterActivity() {
    /**
     * This is null until configureFlutterEngine runs, hence the safe call in onDestroy.
     */
    private var live: LiveMediaBridge? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failed refresh leaves the cache as it was.
        thread { runCatching { Catalog.refresh(applicationContext) } }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val bridge = LiveMediaBridge(this).also { live = it }
        MethodChannel(messenger, "ru.obdarix/live").setMethodCallHandler(bridge::handle)
        MethodChannel(messenger, "ru.obdarix/tools").setMethodCallHandler { call, result ->
            val id = call.argument<Int>("id") ?: 0
            when (call.method) {
                "status" -> result.success(ToolAlarms.status(this))
                "schedule" -> runCatching { ToolAlarms.schedule(this, JSONObject(call.argument<String>("json").orEmpty())) }
                    .onSuccess { result.success(null) }
                    .onFailure { result.error("schedule", it.message, null) }
                "cancel" -> {
                    ToolAlarms.cancel(this, id)
                    result.success(null)
                }
                "stop" -> {
                    ToolAlarms.stopSound(this, id)
                    result.success(null)
                }
                "remaining" -> result.success(ToolAlarms.timerRemaining(this, id))
                else -> result.notImplemented()
            }
        }
    }

    override fun getInitialRoute(): String? = intent.getStringExtra("toolRoute")

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A running activity has already used its initial route, so the new route is pushed;
        // AppTest expects exactly setInitialRoute and then pushRoute.
        intent.getStringExtra("toolRoute")?.let { flutterEngine?.navigationChannel?.pushRoute(it) }
    }

    override fun onDestroy() {
        // The bridge is closed before super tears down the engine; AppTest shows that later calls
        // on the live channel then answer "closed".
        live?.close()
        super.onDestroy()
    }
}

/*
 * Runs the whole app once under Robolectric and prints what happens. A temp directory holds a
 * catalog and one station's metadata, and HttpsFileServer serves that directory over HTTPS. With
 * the server running, the notification and exact-alarm grants are set, RadioService is bound, and
 * MainActivity is launched. The method then waits for the cache that the background refresh
 * writes, and sends a fixed list of calls on the live and tools channels. Each answer is printed,
 * and so is the player's current URI after each play.
 */
package ru.obdarix.obdarix_android

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import server.HttpsFileServer

import java.io.File
import java.nio.file.Files

/**
 * The start, not a test (it asserts nothing): Android launches MainActivity under Robolectric, the
 * HTTPS stand-in in stubs/ serves the catalog and an iframe station's metadata, and the Dart side
 * calls both channels, printing each answer. README says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val served = Files.createTempDirectory("served").toFile()
        // The catalog server's copy: the bundled catalog and enough tv channels to pass refresh.
        val catalog = JSONArray(app.assets.open("flutter_assets/assets/live_catalog.json").reader().readText())
        // Entry 4 of the bundled catalog is tv-news. Rebuilding it from its text gives an
        // independent copy, so setting "id" renames only the copy. The result is 5 + 6 = 11
        // entries, seven of them tv.
        for (number in 1..6) catalog.put(JSONObject(catalog.getJSONObject(4).toString()).put("id", "tv-$number"))
        File(served, "live-catalog.json").writeText(catalog.toString())
        File(served, "api/v1/channel").mkdirs()
        // The path and the id 199 match the station smotrim-199 played below. Auth code 0 and a
        // matching id are what ServerTest shows RadioStreams.resolve accepting.
        File(served, "api/v1/channel/199").writeText("""{"auth":{"code":0},"data":{"id":"199","streams":{"mp3":"https://stream.smotrim.ru/199.mp3"}}}""")
        // use closes the server when the block ends, including when it throws.
        HttpsFileServer(served.toPath()).use {
            // Android's and the user's part
            grant()
            // The service is bound before the activity starts, so that the play calls reach a
            // session and service.sessions[0] exists at the print below.
            val service = bindRadioService()
            val activity = launch().get()
            // The refresh thread that MainActivity.onCreate starts writes this file, so its
            // presence marks a successful refresh.
            await { File(activity.filesDir, "live-catalog.json").exists() }
            println("refresh: the catalog now has ${Catalog.load(activity).size} channels")
            // The Dart side's part
            val now = System.currentTimeMillis()
            for ((channel, method, arguments) in listOf(
                Triple(LIVE, "catalog", mapOf("json" to catalog.toString())),
                Triple(LIVE, "play", mapOf("id" to "radio-sibir")),
                Triple(LIVE, "status", null),
                Triple(LIVE, "play", mapOf("id" to "smotrim-199")),
                Triple(LIVE, "status", null),
                Triple(LIVE, "tv", mapOf("id" to "tv-news")),
                Triple(TOOLS, "status", null),
                Triple(TOOLS, "schedule", mapOf("json" to """{"id":7,"kind":"timer","title":"Чай","at":${now + 180_000}}""")),
                Triple(TOOLS, "remaining", mapOf("id" to 7)),
                Triple(TOOLS, "cancel", mapOf("id" to 7)),
            )) {
                // take(100) shortens the printed arguments, which for the catalog call hold the
                // whole JSON.
                println("$channel $method ${arguments?.toString()?.take(100) ?: ""}: ${activity.call(channel, method, arguments)}")
                // Fifty rounds run the main looper with at least 10 ms of real sleep each, about
                // half a second, so the player's threads can act before the next call.
                repeat(50) { idle(10) }
                // Only play changes the media item, so only play prints it; the first session is
                // taken to be the radio's.
                if (method == "play") println("player: ${service.sessions[0].player.currentMediaItem?.localConfiguration?.uri}")
            }
        }
    }
}

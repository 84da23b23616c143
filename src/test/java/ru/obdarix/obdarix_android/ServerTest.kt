/*
 * Serves a temp directory over HTTPS with HttpsFileServer and writes the files under it. It checks
 * that Catalog.refresh replaces the cache only with a catalog it fully accepts. It also checks
 * that RadioStreams.resolve takes an iframe station's stream only from metadata that passes its
 * checks.
 */
package ru.obdarix.obdarix_android

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import server.HttpsFileServer

import java.io.File
import java.nio.file.Files

/** Catalog refresh and iframe stations against the HTTPS stand-in of their servers. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val served = Files.createTempDirectory("served").toFile()
    /**
     * Created with each test instance, so each test has its own directory and server; stop closes
     * it.
     */
    private val server = HttpsFileServer(served.toPath())

    @After
    fun stop() = server.close()

    private fun serve(path: String, body: String?) = File(served, path).run {
        parentFile.mkdirs()
        // A null body deletes the file, so the server then has nothing at that path.
        if (body == null) delete() else writeText(body)
    }

    private fun catalog(size: Int) = JSONArray((1..size).map { station("s$it") }).toString()

    @Test
    fun theAppRefreshesTheCatalogAndOnlyAFullValidOneReplacesTheCache() {
        serve("live-catalog.json", catalog(10))
        // Launching starts the refresh thread in MainActivity.onCreate, which fetches the served
        // catalog.
        launch()
        await { Catalog.load(app).size == 10 }
        // The refused bodies are: 9 entries where 10 pass, an uppercase id, no file at all, and
        // one byte over the 200_000 limit. The cache keeps its 10 entries after each.
        for (refused in listOf(catalog(9), catalog(10).replace("s1\"", "S1\""), null, catalog(10).padEnd(200_001))) {
            serve("live-catalog.json", refused)
            assertTrue(runCatching { Catalog.refresh(app) }.isFailure)
            assertEquals(10, Catalog.load(app).size)
        }
    }

    @Test
    fun playsAnIframeStationOnTheStreamThatItsVerifiedMetadataGives() {
        // By default the metadata carries auth code 0, the station's own id 81, and both an mp3
        // and an m3u8 stream.
        fun metadata(id: String = "81", code: Int = 0, streams: String = """{"mp3":"https://stream.smotrim.ru/81.mp3","m3u8":"https://live.cdnvideo.ru/81.m3u8"}""") =
            serve("api/v1/channel/81", """{"auth":{"code":$code},"data":{"id":"$id","streams":$streams}}""")
        metadata()
        val service = bindRadioService()
        try {
            launch().get().call(LIVE, "play", mapOf("id" to "smotrim-81"))
            // When both streams are offered, the mp3 one is played.
            await { service.sessions[0].player.currentMediaItem?.localConfiguration?.uri.toString() == "https://stream.smotrim.ru/81.mp3" }
        } finally {
            // The session is released even when the await times out.
            service.onDestroy()
        }
        val station = Catalog.load(app).first { it.id == "smotrim-81" }
        metadata(streams = """{"m3u8":"https://live.rtr-vesti.ru/81.m3u8"}""")
        // With only an m3u8 stream offered, on another host, resolve returns that one.
        assertEquals("https://live.rtr-vesti.ru/81.m3u8", RadioStreams.resolve(station))
        // A non-zero auth code, another station's id, or a stream on an unexpected host each make
        // resolve throw.
        for (refused in listOf({ metadata(code = 1) }, { metadata(id = "93") }, { metadata(streams = """{"mp3":"https://stream.example/81.mp3"}""") })) {
            refused()
            assertTrue(runCatching { RadioStreams.resolve(station) }.isFailure)
        }
    }
}

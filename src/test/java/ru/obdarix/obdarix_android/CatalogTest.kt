/*
 * Tests Catalog and RadioStreams.supported on catalogs built from station(), each case changing a
 * field or two. parse must refuse a whole catalog for one bad entry. load must fall back from the
 * cache file to the bundled asset, and then to an empty list. save and read share a 200_000-byte
 * limit.
 */
package ru.obdarix.obdarix_android

import android.content.ContextWrapper
import android.content.res.AssetManager

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

/** The catalog and station rules that the live channel rests on. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The file that load prefers over the bundled asset, and that save writes.
     */
    private val cache = File(app.filesDir, "live-catalog.json")

    private fun catalog(vararg entries: JSONObject) = JSONArray(entries.toList()).toString()

    /**
     * True only when parse returns without throwing.
     */
    private fun parses(vararg entries: JSONObject) = runCatching { Catalog.parse(catalog(*entries)) }.isSuccess

    private fun ids() = Catalog.load(app).map { it.id }

    @Test
    fun parseRejectsAWholeCatalogForOneBadEntry() {
        // A port is accepted only on the host it belongs to: 443 on any host, 8093 on
        // stream.radiosibir.ru, 80 on nashe1.hostingradio.ru. The refused list below puts 8093 and
        // 80 on the wrong hosts.
        for (stream in listOf("https://radio.example:443/a", "https://stream.radiosibir.ru:8093/a", "https://nashe1.hostingradio.ru:80/a")) {
            assertTrue(stream, parses(station("a", "stream" to stream)))
        }
        // An iframe player is accepted on a tv entry with a rutube embed URL. The same "player" to
        // "iframe" on the default radio entry at radio.example is refused below.
        assertTrue(parses(station("a", "kind" to "tv", "player" to "iframe", "stream" to "https://rutube.ru/play/embed/a")))
        for (bad in listOf(
            "id" to "Upper", "id" to "", "id" to "a".repeat(81),
            "stream" to "http://radio.example/a", "stream" to "https:radio", "stream" to "https://user@radio.example/a",
            "stream" to "https://radio.example:8093/a", "stream" to "https://stream.radiosibir.ru:80/a",
            "kind" to "podcast", "player" to "video", "player" to "iframe", "logo" to "https://radio.example/a.png",
        )) assertFalse(bad.toString(), parses(station("a", bad)))
        // Duplicate ids make the catalog invalid.
        assertFalse(parses(station("a"), station("a")))
        assertTrue(parses(*Array(250) { station("s$it") }))
        // 250 entries pass and 251 fail, so 250 is the most a catalog may hold.
        assertFalse(parses(*Array(251) { station("s$it") }))
    }

    @Test
    fun loadTakesTheCacheThenTheBundledCatalogThenNothing() {
        val bundled = ids()
        assertEquals(listOf("radio-sibir", "smotrim-199", "smotrim-81", "smotrim-93", "tv-news"), bundled)
        cache.writeText(catalog(station("cached")))
        assertEquals(listOf("cached"), ids())
        // The padding is trailing spaces, still valid JSON, but 200_001 bytes is one over the
        // limit, so load ignores the cache and returns the bundled list.
        cache.writeText(catalog(station("cached")).padEnd(200_001))
        assertEquals(bundled, ids())
        cache.writeText("[{}]")
        assertEquals(bundled, ids())
        // Even a context whose assets throw gets an empty list from load, not an exception.
        val noAssets = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = throw IOException()
        }
        assertEquals(emptyList<Channel>(), Catalog.load(noAssets))
    }

    @Test
    fun saveKeepsToTheReadLimitAndRefusesAnEmptyCatalog() {
        assertTrue(runCatching { Catalog.save(app, catalog(station("big")).padEnd(200_001)) }.isFailure)
        assertTrue(runCatching { Catalog.save(app, "[]") }.isFailure)
        // Neither refused save leaves a cache file behind.
        assertFalse(cache.exists())
        // Exactly 200_000 bytes is accepted, matching read's inclusive limit.
        Catalog.save(app, catalog(station("big")).padEnd(200_000))
        assertEquals(listOf("big"), ids())
    }

    @Test
    fun readAcceptsExactlyItsLimit() {
        // The limit is inclusive: 10 bytes read with limit 10, 11 bytes fail.
        assertEquals(10, Catalog.read(ByteArrayInputStream(ByteArray(10)), 10).size)
        assertTrue(runCatching { Catalog.read(ByteArrayInputStream(ByteArray(11)), 10) }.isFailure)
    }

    @Test
    fun supportedTakesDirectAudioAndTheThreeIframeStations() {
        // A default station, a direct https radio stream, is supported. An http stream or the tv
        // kind is not. With the iframe player, channel id 93 is supported, 94 is not, and a tv
        // entry on 93 is not.
        for ((changes, supported) in listOf(
            arrayOf<Pair<String, Any>>() to true,
            arrayOf<Pair<String, Any>>("stream" to "http://radio.example/a") to false,
            arrayOf<Pair<String, Any>>("kind" to "tv") to false,
            arrayOf<Pair<String, Any>>("player" to "iframe", "stream" to "https://player.smotrim.ru/iframe/channel/id/93/a") to true,
            arrayOf<Pair<String, Any>>("player" to "iframe", "stream" to "https://player.smotrim.ru/iframe/channel/id/94/a") to false,
            arrayOf<Pair<String, Any>>("player" to "iframe", "kind" to "tv", "stream" to "https://player.smotrim.ru/iframe/channel/id/93/a") to false,
        )) assertEquals(changes.toList().toString(), supported, RadioStreams.supported(Channel(station("a", *changes))))
    }
}

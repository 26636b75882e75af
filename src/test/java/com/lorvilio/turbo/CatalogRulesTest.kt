/*
 * Checks Catalog's caching against the stub panel data. Categories come from memory first, then
 * the disk file, then the server. A patch list is merged into a loaded list, quickCheck needs a
 * saved recent list, and clear(true) keeps the recents and home data while a plain clear drops
 * them. Each test logs in first through session.
 */
package com.lorvilio.turbo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The catalog's caches: memory, disk and server, the quick-check patch and the clear. */
class CatalogRulesTest : AppTest() {
    @Before
    fun session() = login()

    /**
     * Builds a vod item whose name is the id prefixed with n, so merged order can be read from the
     * names.
     */
    private fun item(id: String, added: Long = 0) = Item(id, "n$id", added = added, kind = "vod")

    @Test
    fun categoriesComeFromMemoryThenDiskThenServer() {
        // The disk file is written before the first load, so the first read takes it from disk.
        val disk = Catalog.file("categorias_vod.json")!!
        disk.writeText("""[{"id":"5","name":"From disk"}]""")
        assertEquals(listOf("From disk"), await { Catalog.categories("vod") }.map { it.name })
        disk.writeText("""[{"id":"6","name":"Changed on disk"}]""")
        // The changed file is ignored because the first result is now held in memory.
        assertEquals(listOf("From disk"), await { Catalog.categories("vod") }.map { it.name })
        Catalog.clear()
        // After clear the server list is fetched and written back to the same file.
        assertEquals(listOf("Action", "Drama", "Adults +18"), await { Catalog.categories("vod") }.map { it.name })
        assertTrue(disk.readText().contains("Action"))
    }

    @Test
    fun patchReplacesInPlaceAndAppends() {
        Catalog.patch["vod"] = listOf(item("b").copy(name = "new b"), item("c"))
        // A patch of b and c over a, b replaces b where it stands and appends c; a kind with no
        // patch comes back as it was.
        assertEquals(listOf("na", "new b", "nc"), Catalog.merged("vod", listOf(item("a"), item("b"))).map { it.name })
        assertEquals(listOf("x"), Catalog.merged("live", listOf(item("x"))).map { it.id })
    }

    @Test
    fun quickCheckNeedsARecentListAndWaitsTenMinutes() {
        // Without a saved recent list, quickCheck reports false.
        assertFalse(await { Catalog.quickCheck("vod", listOf("10")) })
        Catalog.file("recentes_vod.json")!!.writeText(
            """[{"id":"202","name":"Quiet River","icon":"","ext":"mkv","cat":"11","adult":false,"added":1700000100}]""")
        assertTrue(await { Catalog.quickCheck("vod", listOf("10")) })
        assertEquals(listOf("201", "203", "202"), await { Catalog.recent("vod") }!!.map { it.id })
        assertFalse(await { Catalog.quickCheck("vod", listOf("11")) })
        // The patch reaches the full catalogue when it loads.
        Catalog.file("itens_vod.json")!!.writeText(
            """[{"id":"202","name":"Quiet River","icon":"","ext":"mkv","cat":"11","adult":false,"added":1700000100}]""")
        // The full list read from disk comes back with the patched items 201 and 203 added after
        // 202.
        assertEquals(listOf("202", "201", "203"), await { Catalog.all("vod") }.map { it.id })
    }

    @Test
    fun unchangedRecentsAreNoChange() {
        await { Catalog.all("vod") }
        // clear(true) keeps the recents just saved, so quickCheck finds nothing new.
        Catalog.clear(true)
        assertFalse(await { Catalog.quickCheck("vod", listOf("10", "11")) })
    }

    @Test
    fun fullLoadSavesRecentsAndClearKeepsThemWhenAsked() {
        val all = await { Catalog.all("vod") }
        assertEquals(listOf("201", "202", "203", "209"), all.map { it.id }.sorted())
        assertEquals(listOf("209", "201", "203", "202"), await { Catalog.recent("vod") }!!.map { it.id })
        await { Catalog.writeHome(HomeData(all, emptyList(), heroId = "201")) }
        Catalog.clear(true)
        // clear(true) deletes the full catalogue file but keeps recents and home; the plain clear
        // after it removes both.
        assertNull(Catalog.file("itens_vod.json")!!.takeIf { it.exists() })
        assertTrue(Catalog.file("recentes_vod.json")!!.exists())
        assertEquals("201", await { Catalog.readHome() }?.heroId)
        Catalog.clear()
        assertNull(await { Catalog.recent("vod") })
        assertNull(await { Catalog.readHome() })
    }
}

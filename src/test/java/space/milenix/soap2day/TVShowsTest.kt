/*
 * Runs the TV shows list and TV details screens against the catalog the test server answers from.
 * Chips and search replace the grid's titles, and a tapped title starts TVShowDetailsActivity with
 * its id. Details list episodes per season and similar shows, and a rejected API key turns
 * view-model errors into toasts. List contents are checked with assertSoon because they fill only
 * after network replies land.
 */
package space.milenix.soap2day

import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import space.milenix.soap2day.ui.viewmodel.TVShowsViewModel

class TVShowsTest : ScreenTest() {
    private val grid = R.id.category_headers_recycler_view

    @Test
    fun chipsFillTheGridSearchFindsAndAShowOpensItsDetails() {
        val tv = launch(TVShowsActivity::class.java)
        assertSoon(listOf("Kettle & Crown", "Harbor Lights", "Dustline Rangers", "The Quiet Ward")) { list(tv, grid) }
        assertEquals(2, tv.grid(grid))
        // The orders follow the server's sorting. Top Rated sorts by vote_average, Trending by
        // popularity times vote_average, and On The Air keeps only shows still in production,
        // which leaves two. Popular comes last, so the full list must return after a filtered one.
        listOf(
            "Trending" to listOf("Harbor Lights", "Kettle & Crown", "Dustline Rangers", "The Quiet Ward"),
            "Top Rated" to listOf("The Quiet Ward", "Harbor Lights", "Dustline Rangers", "Kettle & Crown"),
            "On The Air" to listOf("Kettle & Crown", "Harbor Lights"),
            "Popular" to listOf("Kettle & Crown", "Harbor Lights", "Dustline Rangers", "The Quiet Ward"),
        ).forEach { (chip, shows) ->
            tap(tv, chip)
            assertSoon(shows) { list(tv, grid) }
        }
        // The server matches search text as a case-insensitive substring, so ward finds only The
        // Quiet Ward.
        type(tv, "ward")
        assertSoon(listOf("The Quiet Ward")) { list(tv, grid) }
        tap(tv, "The Quiet Ward")
        assertEquals(2004, started(TVShowDetailsActivity::class.java, "tv_show_id"))
    }

    @Test
    fun detailsShowTheShowItsEpisodesBySeasonAndSimilarShows() {
        val d = tvShow(2001)
        assertTrue(
            screen(d).containsAll(
                listOf(
                    "Harbor Lights", "A harbor town's new constable reopens a drowning ruled an accident.", "8.1",
                    "2023-09-14", "2 seasons", "Drama • Mystery",
                )
            )
        )
        // Keeps only rows of the form number, dot, space, text, so other rows in the same list are
        // ignored.
        val episodes = { list(d, R.id.episodes_recycler_view).filter { it.matches(Regex("\\d\\. .+")) } }
        tap(d, "Episodes")
        val seasons = d.findViewById<Spinner>(R.id.season_spinner)
        assertEquals(listOf("Season 1", "Season 2"), (0 until seasons.count).map { seasons.getItemAtPosition(it) })
        assertSoon(listOf("1. Low Tide", "2. Fog Bell"), episodes)
        seasons.setSelection(1)
        assertSoon(listOf("1. Undertow", "2. Breakwater", "3. Slack Water"), episodes)

        tap(d, "More Like This")
        // Similar shows are those sharing a genre with Harbor Lights, with the most shared genres
        // first.
        assertSoon(listOf("The Quiet Ward", "Kettle & Crown")) { list(d, R.id.similar_tv_shows_recycler_view) }
        tap(d, "The Quiet Ward")
        assertEquals(2004, started(TVShowDetailsActivity::class.java, "tv_show_id"))

        setConfig("system_restricted" to true)
        click(d, R.id.watch_now_button)
        assertEquals("hrbrLgtTr01", youTube())
    }

    @Test
    fun failedResponseShowsTheViewModelsErrorAsAToast() {
        revokeKey()
        val tv = launch(TVShowsActivity::class.java)
        assertSoon("Failed to load popular TV shows") { ShadowToast.getTextOfLatestToast() }
        assertEquals(emptyList<String>(), list(tv, grid))
        type(tv, "harbor")
        assertSoon("Failed to search TV shows") { ShadowToast.getTextOfLatestToast() }
    }

    @Test
    fun genreLoadHandsOnEachGenresShows() {
        val vm = TVShowsViewModel().apply { loadCategoryTVShows() }
        waitUntil { vm.categoryTVShows.value != null }
        val drama = vm.categoryTVShows.value!!.single { it.title == "Drama" }
        // Drama keeps the Popular order with Dustline Rangers left out, since the server filters
        // genre lists in popularity order.
        assertEquals(listOf("Kettle & Crown", "Harbor Lights", "The Quiet Ward"), drama.tvShows.map { it.name })
    }
}

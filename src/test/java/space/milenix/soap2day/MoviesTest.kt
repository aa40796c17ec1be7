/*
 * UI tests of the movie home screen, search, details and navigation, driven through what is
 * visible on screen against the fixed data of the local TMDB server. ScreenTest adds shared
 * helpers: find and tap a visible text, read the texts of a list, tell grid mode from row mode by
 * span count, and read which activity or YouTube link the app started. Most checks wait with
 * assertSoon or settle because loads finish on other threads.
 */
package space.milenix.soap2day

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import space.milenix.soap2day.ui.viewmodel.MoviesViewModel
import space.milenix.soap2day.ui.viewmodel.TVShowsViewModel

/** AppTest with the helpers of MoviesTest, TVShowsTest and MyListTest. */
abstract class ScreenTest : AppTest() {
    /**
     * Launches the details screen with the id extra and returns once the title view is filled,
     * that is, once the details have loaded.
     */
    fun <T : Activity> details(type: Class<T>, key: String, id: Int, title: Int): T =
        launch(type, Intent(app, type).putExtra(key, id)).also { a ->
            waitUntil { a.findViewById<TextView>(title).text.isNotEmpty() }
        }

    fun movie(id: Int) = details(MovieDetailsActivity::class.java, "movie_id", id, R.id.movie_title)
    fun tvShow(id: Int) = details(TVShowDetailsActivity::class.java, "tv_show_id", id, R.id.tv_show_title)

    fun list(a: Activity, id: Int): List<String> = texts(a.findViewById(id))

    /**
     * Returns the span count in grid mode and null under any other layout manager, which is how
     * tests tell chip or search grids from genre rows.
     */
    fun Activity.grid(id: Int) = (findViewById<RecyclerView>(id).layoutManager as? GridLayoutManager)?.spanCount

    /** Waits for [actual] to become [expected], then asserts it (so a failure shows the values). */
    fun <T> assertSoon(expected: T, actual: () -> T) {
        // A timeout is swallowed so that assertEquals reports the expected and actual values
        // instead of a bare timeout.
        runCatching { waitUntil(5000) { actual() == expected } }
        assertEquals(expected, actual())
    }

    /**
     * Depth-first; a hidden view cuts off its whole subtree, and only an exact full-text match
     * counts.
     */
    fun findText(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the shown text [text], that is the nearest view around it that takes clicks. */
    fun tap(a: Activity, text: String) {
        var v = findText(a.window.decorView, text) ?: error("\"$text\" not on screen")
        // Climbs to the nearest ancestor with a click listener, such as a poster card around its
        // title; if there is none, the cast fails at the view root.
        while (!v.hasOnClickListeners()) v = v.parent as View
        click(v)
    }

    fun type(a: Activity, text: String) = a.findViewById<EditText>(R.id.search_edit_text).setText(text)

    /** Gives requests the app may have sent time to land, for checks that nothing comes. */
    fun settle() = repeat(20) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }

    /** The stand-in stops accepting the app's key: every TMDB request now gets a 401. */
    fun revokeKey() = Stubs.server.config.addProperty("tmdb_api_key", "revoked")

    /**
     * Null unless the next started activity is of the given type; -1 if it lacks the extra.
     */
    fun started(type: Class<*>, key: String): Int? =
        nextStarted()?.takeIf { it.component?.className == type.name }?.getIntExtra(key, -1)

    /**
     * Yields the video key of a watch URL, or null when nothing was started.
     */
    fun youTube(): String? = nextStarted()?.dataString?.removePrefix("https://www.youtube.com/watch?v=")
}

class MoviesTest : ScreenTest() {
    private val genres = listOf("Action", "Comedy", "Drama", "Horror", "Adventure", "Thriller")
    private val rows = R.id.category_headers_recycler_view

    private fun home() = launch(MainActivity::class.java).also { waitUntil { list(it, rows).containsAll(genres) } }

    @Test
    fun homeShowsTheSixGenreRowsAndAMovieOpensItsDetails() {
        val main = home()
        val shown = list(main, rows)
        assertEquals(genres, shown.filter { it in genres })
        // Texts come in layout order, so the titles between the Action and Comedy headers are the
        // Action row's posters.
        val action = shown.dropWhile { it != "Action" }.drop(1).takeWhile { it != "Comedy" }
        assertEquals(listOf("Iron Meridian", "Grandma Goes Rogue", "Redline Protocol", "Quarry Nine"), action)
        tap(main, "Redline Protocol")
        assertEquals(1008, started(MovieDetailsActivity::class.java, "movie_id"))
    }

    @Test
    fun aChipShowsItsListInATwoColumnGrid() {
        val main = home()
        tap(main, "Top Rated")
        assertSoon(
            listOf(
                "Salt and Lanterns", "Beneath the Glass Sea", "The Velvet Ledger", "Redline Protocol",
                "Summer of Small Disasters", "Iron Meridian", "Paper Crowns", "The Cartographer's Dog",
                "Hollow Pines", "Quarry Nine", "Grandma Goes Rogue", "Static Choir", "Night Shift at Marrow House",
            )
        ) { list(main, rows) }
        // The chip swaps the genre rows for a two-column grid of that list.
        assertEquals(2, main.grid(rows))
    }

    @Test
    fun searchShowsMatchesInAGridAndClearingReturnsTheRows() {
        val main = home()
        type(main, "the")
        assertSoon(listOf("The Velvet Ledger", "The Cartographer's Dog", "Beneath the Glass Sea")) { list(main, rows) }
        assertEquals(2, main.grid(rows))
        type(main, "")
        assertSoon(genres) { list(main, rows).filter { it in genres } }
        // A null span count means the genre rows are back in place of the grid.
        assertNull(main.grid(rows))
    }

    @Test
    fun detailsShowTheMovieItsTrailersAndSimilarMovies() {
        val d = movie(1001)
        assertTrue(
            screen(d).containsAll(
                listOf(
                    "Iron Meridian", "A salvage pilot races rival crews to a derelict orbital forge.", "7.4",
                    "2025-06-20", "124 min", "Action • Adventure", "Dara Quell", "Tomas Reyburn", "Ines Morrow",
                )
            )
        )
        // Trailer names must appear in reply order, and tapping one must open that video's own
        // key.
        assertSoon(listOf("Official Trailer", "Trailer", "First Look", "Teaser")) { list(d, R.id.trailers_recycler_view) }
        tap(d, "First Look")
        assertEquals("irnMrdnTz01", youTube())

        tap(d, "More Like This")
        assertSoon(
            listOf("Quarry Nine", "Grandma Goes Rogue", "Redline Protocol", "The Cartographer's Dog", "Beneath the Glass Sea")
        ) { list(d, R.id.similar_movies_recycler_view) }
        tap(d, "Quarry Nine")
        assertEquals(1012, started(MovieDetailsActivity::class.java, "movie_id"))

        click(d, R.id.back_button)
        assertTrue(d.isFinishing)
    }

    @Test
    fun watchTrailerOpensTheTrailerElseTheFirstVideoElseSaysItIsNotAvailable() {
        // Each case pairs a screen opener with the expected YouTube key; null means no link may
        // start and the toast must say the trailer is not available. Resetting toasts per case
        // keeps one case's toast out of the next.
        listOf(
            { movie(1001) } to "irnMrdnTr01", { movie(1003) } to "grndmaTz01x", { movie(1004) } to null,
            { tvShow(2003) } to "dstlnRnTr01", { tvShow(2002) } to "ktlCrwnTz01", { tvShow(2004) } to null,
        ).forEach { (open, key) ->
            ShadowToast.reset()
            click(open(), R.id.watch_trailer_button)
            assertEquals(key, youTube())
            assertEquals(if (key == null) "Trailer not available" else null, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun bottomNavigationOpensEachScreenWithItsItemUnderlined() {
        val underlines = listOf(R.id.movies_underline_nav, R.id.tv_underline_nav, R.id.my_list_underline_nav, R.id.settings_underline_nav)
        // Indices of the visible underlines; exactly one must be shown per screen.
        val underlined = { a: Activity -> underlines.indices.filter { a.findViewById<View>(underlines[it]).isShown } }
        val main = launch(MainActivity::class.java)
        assertEquals(listOf(0), underlined(main))
        listOf(R.id.nav_tv to TVShowsActivity::class.java, R.id.nav_my_list to MyListActivity::class.java,
            R.id.nav_settings to SettingsActivity::class.java).forEachIndexed { i, (item, screen) ->
            click(main, item)
            // The tapped item is underlined on the current screen as well as on the screen it
            // opens.
            assertEquals(listOf(i + 1), underlined(main))
            assertEquals(screen.name, nextStarted()?.component?.className)
            assertEquals(listOf(i + 1), underlined(launch(screen)))
        }
    }

    @Test
    fun homeRowsHoldOneNativeAdOnlyWhenNativeAdsAreOn() {
        // "Sponsored" sits at index 2, after Action and Comedy, matching the ad slot of
        // CategoryHeadersAdapter.
        val withAd = genres.take(2) + "Sponsored" + genres.drop(2)
        val main = home()
        assertSoon(withAd) { list(main, rows).filter { it in withAd } }

        setConfig("native_enabled" to false)
        val plain = home()
        // Waits so that an ad arriving late would still appear before the check.
        settle()
        assertEquals(genres, list(plain, rows).filter { it in withAd })
    }

    @Test
    fun emptyTmdbKeyLoadsNothingAndShowsNoError() {
        setConfig("tmdb_api_key" to "")
        val main = launch(MainActivity::class.java)
        val tv = launch(TVShowsActivity::class.java)
        // Nothing is expected to arrive, so a fixed wait is used instead of waiting for a result.
        settle()
        assertTrue(list(main, rows).none { it in genres })
        assertEquals(emptyList<String>(), list(tv, rows))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankQueryClearsTheResultsWithoutASearchRequest() {
        val main = home()
        type(main, "the")
        assertSoon(2) { main.grid(rows) }
        revokeKey() // from here a search request would fail with "Failed to search movies"
        type(main, "   ")
        // Both the text change and the search action must clear the results without a request;
        // with the revoked key a request would show an error toast.
        main.findViewById<EditText>(R.id.search_edit_text).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
        assertNull(main.grid(rows))
        // performSearch called directly with a blank query must also send nothing.
        main.performSearch(" ")
        settle()
        assertEquals(emptyList<String>(), list(main, rows))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSearchClearedInFlightLeavesNoResultsAndNoError() {
        // The blank search follows at once, while the first request is still on its way.
        val movies = MoviesViewModel().apply { searchMovies("iron"); searchMovies(" ") }
        val shows = TVShowsViewModel().apply { searchTVShows("harbor"); searchTVShows(" ") }
        // The wait is expected to time out; it only gives a late reply 2 s to overwrite the
        // cleared results.
        runCatching {
            waitUntil(2000) { movies.searchResults.value!!.isNotEmpty() && shows.searchResults.value!!.isNotEmpty() }
        }
        assertEquals(emptyList<String>(), movies.searchResults.value!!.map { it.title })
        assertEquals(emptyList<String>(), shows.searchResults.value!!.map { it.name })
        assertNull(movies.error.value ?: shows.error.value)
    }
}

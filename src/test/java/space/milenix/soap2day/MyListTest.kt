/*
 * Checks saving from movie and TV details and the My List screen. The save button label flips
 * between Save and Saved, and every check on a saved state opens a new activity, so the state must
 * outlast the instance that set it. MyListActivity lists saved titles under separate movie and TV
 * tabs and shows an empty-state text on a tab with none. Tapping an entry starts the matching
 * details screen with its id.
 */
package space.milenix.soap2day

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MyListTest : ScreenTest() {
    private val items = R.id.my_list_recycler_view

    private fun label(a: Activity) = a.findViewById<TextView>(R.id.save_button_text).text.toString()

    private fun myList() = launch(MyListActivity::class.java)

    private fun empty(a: Activity) = a.findViewById<View>(R.id.empty_state_text).isShown

    @Test
    fun saveTogglesOnMovieAndTVDetailsAndIsKeptAcrossRestarts() {
        // Openers are lambdas, so every call builds a new details activity; the body runs for
        // movie 1005, then show 2003.
        listOf({ movie(1005) }, { tvShow(2003) }).forEach { open ->
            val d = open()
            assertEquals("Save", label(d))
            click(d, R.id.save_button)
            assertEquals("Saved", label(d))
            val again = open()
            assertEquals("Saved", label(again))
            click(again, R.id.save_button)
            assertEquals("Save", label(again))
            assertEquals("Save", label(open()))
        }
    }

    @Test
    fun myListShowsSavedMoviesAndTVShowsUnderTheirTabs() {
        assertTrue(empty(myList()))
        click(movie(1001), R.id.save_button)
        click(movie(1002), R.id.save_button)
        val movies = myList()
        // Movie 1001, Iron Meridian, was saved before 1002, yet The Velvet Ledger is expected
        // first, so the newest save leads.
        assertEquals(listOf("The Velvet Ledger", "Iron Meridian"), list(movies, items))
        assertEquals(2, movies.grid(items))
        click(movies, R.id.tab_tv_shows)
        assertTrue(empty(movies))

        click(tvShow(2001), R.id.save_button)
        val shows = myList()
        click(shows, R.id.tab_tv_shows)
        assertSoon(listOf("Harbor Lights")) { list(shows, items) }
        assertEquals(2, shows.grid(items))
        tap(shows, "Harbor Lights")
        assertEquals(2001, started(TVShowDetailsActivity::class.java, "tv_show_id"))
        click(shows, R.id.tab_movies)
        assertSoon(listOf("The Velvet Ledger", "Iron Meridian")) { list(shows, items) }
        tap(shows, "Iron Meridian")
        assertEquals(1001, started(MovieDetailsActivity::class.java, "movie_id"))
    }
}

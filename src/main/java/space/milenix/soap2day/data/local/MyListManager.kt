/*
 * Keeps two lists, movies and TV shows, each as one Gson JSON array string under its own
 * preferences key. Every query reads and parses the whole array, and every change writes the whole
 * new array back, newest first, with no duplicate ids.
 */
package space.milenix.soap2day.data.local

import android.content.Context
import com.google.gson.Gson
import space.milenix.soap2day.data.model.Movie
import space.milenix.soap2day.data.model.TVShow

/**
 * The saved movies and TV shows, kept as JSON in preferences so that they survive a restart.
 */
class MyListManager(context: Context) {
    private val prefs = context.getSharedPreferences("my_list_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getSavedMovies(): List<Movie> = read(KEY_MOVIES, Array<Movie>::class.java)

    fun isMovieSaved(movieId: Int): Boolean = getSavedMovies().any { it.id == movieId }

    /**
     * Prepending puts the newest save at index 0; an id already present is left where it is,
     * neither moved nor replaced.
     */
    fun saveMovie(movie: Movie) {
        if (!isMovieSaved(movie.id)) write(KEY_MOVIES, listOf(movie) + getSavedMovies())
    }

    fun removeMovie(movieId: Int) = write(KEY_MOVIES, getSavedMovies().filter { it.id != movieId })

    fun getSavedTVShows(): List<TVShow> = read(KEY_TV_SHOWS, Array<TVShow>::class.java)

    fun isTVShowSaved(tvShowId: Int): Boolean = getSavedTVShows().any { it.id == tvShowId }

    fun saveTVShow(tvShow: TVShow) {
        if (!isTVShowSaved(tvShow.id)) write(KEY_TV_SHOWS, listOf(tvShow) + getSavedTVShows())
    }

    fun removeTVShow(tvShowId: Int) = write(KEY_TV_SHOWS, getSavedTVShows().filter { it.id != tvShowId })

    /**
     * A missing key yields an empty list. Gson decodes into an array type because a List's element
     * type is erased at runtime.
     */
    private fun <T> read(key: String, type: Class<Array<T>>): List<T> =
        prefs.getString(key, null)?.let { gson.fromJson(it, type).toList() } ?: emptyList()

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so a
     * read right after sees the new list.
     */
    private fun write(key: String, items: List<Any>) {
        prefs.edit().putString(key, gson.toJson(items)).apply()
    }

    private companion object {
        const val KEY_MOVIES = "saved_movies"
        const val KEY_TV_SHOWS = "saved_tv_shows"
    }
}

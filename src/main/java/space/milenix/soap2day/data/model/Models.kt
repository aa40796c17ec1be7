/*
 * Gson data classes for TMDB replies, plus helpers that turn TMDB's relative image paths into full
 * URLs. @SerializedName maps snake_case JSON keys onto the camelCase properties. Nullable
 * properties stay null when a reply omits them, so the same Movie and TVShow classes serve list
 * entries, detail replies and the saved lists of MyListManager.
 */
package space.milenix.soap2day.data.model

import com.google.gson.annotations.SerializedName

private const val IMAGE_BASE_URL = "https://image.tmdb.org/t/p/"

private fun imageUrl(size: String, path: String?): String? = path?.let { "$IMAGE_BASE_URL$size$it" }

data class Genre(val id: Int, val name: String)

data class Video(val key: String, val name: String?, val type: String?)

data class VideoResponse(val results: List<Video>)

data class Cast(val name: String, val character: String?)

data class Credits(val cast: List<Cast>?)

data class Movie(
    val id: Int,
    val title: String?,
    val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("vote_average") val voteAverage: Double,
    val runtime: Int?,
    val genres: List<Genre>?,
    val videos: VideoResponse?,
    val credits: Credits?
) {
    /**
     * The w500 variant is what the poster cards of MoviesAdapter and TVShowsAdapter load; the
     * original variants return the full-resolution file.
     */
    fun getFullPosterPath(): String? = imageUrl("w500", posterPath)
    fun getFullPosterPathOriginal(): String? = imageUrl("original", posterPath)
    fun getFullBackdropPath(): String? = imageUrl("original", backdropPath)
}

data class TVShow(
    val id: Int,
    val name: String?,
    val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("first_air_date") val firstAirDate: String?,
    @SerializedName("vote_average") val voteAverage: Double,
    @SerializedName("number_of_seasons") val numberOfSeasons: Int?,
    val genres: List<Genre>?,
    val videos: VideoResponse?
) {
    fun getFullPosterPath(): String? = imageUrl("w500", posterPath)
    fun getFullPosterPathOriginal(): String? = imageUrl("original", posterPath)
    fun getFullBackdropPath(): String? = imageUrl("original", backdropPath)
}

data class Episode(
    @SerializedName("episode_number") val episodeNumber: Int,
    val name: String?,
    val overview: String?
)

data class SeasonDetails(val episodes: List<Episode>)

data class MovieResponse(val results: List<Movie>)

data class TVShowResponse(val results: List<TVShow>)

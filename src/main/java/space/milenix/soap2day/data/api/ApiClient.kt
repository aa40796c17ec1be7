/*
 * Declares the TMDB v3 endpoints the app calls and builds one shared Retrofit implementation of
 * them. Each method is a suspend call that returns a Retrofit Response. An HTTP error such as a
 * 401 therefore arrives as a non-successful Response for the caller to check, while a network
 * failure is thrown. The key travels as the api_key query parameter on every call. List endpoints
 * decode into MovieResponse or TVShowResponse, and detail endpoints decode straight into Movie or
 * TVShow.
 */
package space.milenix.soap2day.data.api

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import space.milenix.soap2day.data.model.Movie
import space.milenix.soap2day.data.model.MovieResponse
import space.milenix.soap2day.data.model.SeasonDetails
import space.milenix.soap2day.data.model.TVShow
import space.milenix.soap2day.data.model.TVShowResponse

/**
 * Paths carry no leading slash, so Retrofit resolves them under the base URL's /3/ segment; a
 * leading slash would resolve against the host root and drop it.
 */
interface ApiService {
    @GET("movie/popular")
    suspend fun getPopularMovies(@Query("api_key") apiKey: String): Response<MovieResponse>

    @GET("trending/movie/week")
    suspend fun getTrendingMovies(@Query("api_key") apiKey: String): Response<MovieResponse>

    @GET("movie/top_rated")
    suspend fun getTopRatedMovies(@Query("api_key") apiKey: String): Response<MovieResponse>

    @GET("movie/now_playing")
    suspend fun getNowPlayingMovies(@Query("api_key") apiKey: String): Response<MovieResponse>

    @GET("search/movie")
    suspend fun searchMovies(@Query("api_key") apiKey: String, @Query("query") query: String): Response<MovieResponse>

    /**
     * append_to_response makes TMDB nest the videos and credits objects in the same reply, which
     * fills Movie.videos and Movie.credits in one request.
     */
    @GET("movie/{movie_id}")
    suspend fun getMovieDetails(
        @Path("movie_id") movieId: Int,
        @Query("api_key") apiKey: String,
        @Query("append_to_response") appendToResponse: String = "videos,credits"
    ): Response<Movie>

    @GET("discover/movie")
    suspend fun getMoviesByGenre(@Query("api_key") apiKey: String, @Query("with_genres") genreId: String): Response<MovieResponse>

    @GET("movie/{movie_id}/similar")
    suspend fun getSimilarMovies(@Path("movie_id") movieId: Int, @Query("api_key") apiKey: String): Response<MovieResponse>

    @GET("tv/popular")
    suspend fun getPopularTVShows(@Query("api_key") apiKey: String): Response<TVShowResponse>

    @GET("trending/tv/week")
    suspend fun getTrendingTVShows(@Query("api_key") apiKey: String): Response<TVShowResponse>

    @GET("tv/top_rated")
    suspend fun getTopRatedTVShows(@Query("api_key") apiKey: String): Response<TVShowResponse>

    @GET("tv/on_the_air")
    suspend fun getOnTheAirTVShows(@Query("api_key") apiKey: String): Response<TVShowResponse>

    @GET("search/tv")
    suspend fun searchTVShows(@Query("api_key") apiKey: String, @Query("query") query: String): Response<TVShowResponse>

    /**
     * TVShow has no credits field, so Gson drops the credits part of the default append when
     * decoding.
     */
    @GET("tv/{tv_id}")
    suspend fun getTVShowDetails(
        @Path("tv_id") tvShowId: Int,
        @Query("api_key") apiKey: String,
        @Query("append_to_response") appendToResponse: String = "videos,credits"
    ): Response<TVShow>

    @GET("discover/tv")
    suspend fun getTVShowsByGenre(@Query("api_key") apiKey: String, @Query("with_genres") genreId: String): Response<TVShowResponse>

    @GET("tv/{tv_id}/similar")
    suspend fun getSimilarTVShows(@Path("tv_id") tvShowId: Int, @Query("api_key") apiKey: String): Response<TVShowResponse>

    @GET("tv/{tv_id}/season/{season_number}")
    suspend fun getTVShowSeasonDetails(
        @Path("tv_id") tvShowId: Int,
        @Path("season_number") seasonNumber: Int,
        @Query("api_key") apiKey: String
    ): Response<SeasonDetails>
}

/**
 * TMDB v3 client. The base URL is the "soap2day.tmdb_url" system property when set (runs and tests
 * point it at the stand-in in stubs/), else TMDB's own address.
 */
object ApiClient {
    private const val DEFAULT_BASE_URL = "https://api.themoviedb.org/3/"

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("soap2day.tmdb_url") ?: DEFAULT_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

/*
 * Fetches movie lists, search results, single-movie details and per-category lists through
 * ApiClient.apiService, and publishes each result to its own LiveData for the UI to observe. Every
 * loader launches a coroutine in viewModelScope, sets the shared loading flag, clears the shared
 * error, then writes either a result list or an error message. The API key is read again on each
 * use, and an empty key ends the load silently. Only searches are tracked as a Job, so a newer
 * query cancels the older one.
 */
package space.milenix.soap2day.ui.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import space.milenix.soap2day.AdsControlManager
import space.milenix.soap2day.data.api.ApiClient
import space.milenix.soap2day.data.model.Movie
import space.milenix.soap2day.ui.adapter.CategoryData

/**
 * Each public property is a read-only LiveData view of a private MutableLiveData, so only this
 * class can change the values.
 */
class MoviesViewModel : ViewModel() {

    private val _popularMovies = MutableLiveData<List<Movie>>()
    val popularMovies: LiveData<List<Movie>> = _popularMovies

    private val _trendingMovies = MutableLiveData<List<Movie>>()
    val trendingMovies: LiveData<List<Movie>> = _trendingMovies

    private val _topRatedMovies = MutableLiveData<List<Movie>>()
    val topRatedMovies: LiveData<List<Movie>> = _topRatedMovies

    private val _nowPlayingMovies = MutableLiveData<List<Movie>>()
    val nowPlayingMovies: LiveData<List<Movie>> = _nowPlayingMovies

    private val _searchResults = MutableLiveData<List<Movie>>()
    val searchResults: LiveData<List<Movie>> = _searchResults

    /** The search still in flight; a newer query cancels it so its late answer is dropped. */
    private var searchJob: Job? = null

    private val _selectedMovie = MutableLiveData<Movie?>()
    val selectedMovie: LiveData<Movie?> = _selectedMovie

    /**
     * One flag serves every loader. If two loads overlap, whichever finishes first sets it to
     * false while the other is still running.
     */
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Each load resets this to null before its request, so an old message stays only until the
     * next load starts.
     */
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _categoryMovies = MutableLiveData<List<CategoryData>>()
    val categoryMovies: LiveData<List<CategoryData>> = _categoryMovies

    private val _similarMovies = MutableLiveData<List<Movie>>()
    val similarMovies: LiveData<List<Movie>> = _similarMovies

    // Get API key from AdsControlManager
    private val apiKey: String
        get() = AdsControlManager.getTmdbApiKey()

    /**
     * Results arrive on the main thread, because viewModelScope runs on the main dispatcher. This
     * is why the code sets .value directly instead of using postValue.
     */
    fun loadPopularMovies() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // An empty key ends the load without a request and without an error message, so
                // observers see only the loading flag turn off. The finally block would clear the
                // flag anyway.
                if (apiKey.isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                // A response that is not a success sets only the error. The previous list stays in
                // place rather than being emptied.
                val response = ApiClient.apiService.getPopularMovies(apiKey)
                Log.d("MoviesViewModel", "Response received: ${response.isSuccessful}")
                if (response.isSuccessful) {
                    // A successful response with no body, or a body with null results, publishes
                    // an empty list rather than null.
                    _popularMovies.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load popular movies"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * This works like loadPopularMovies but fills trendingMovies, with its own failure message.
     */
    fun loadTrendingMovies() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                if (apiKey.isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getTrendingMovies(apiKey)
                if (response.isSuccessful) {
                    _trendingMovies.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load trending movies"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * This uses the same launch, key check and error pattern as the other list loaders, and writes
     * to topRatedMovies.
     */
    fun loadTopRatedMovies() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                if (apiKey.isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getTopRatedMovies(apiKey)
                if (response.isSuccessful) {
                    _topRatedMovies.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load top rated movies"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * This uses the same pattern again and writes to nowPlayingMovies. Repeated calls start
     * independent requests, and the last response to arrive wins.
     */
    fun loadNowPlayingMovies() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                if (apiKey.isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getNowPlayingMovies(apiKey)
                if (response.isSuccessful) {
                    _nowPlayingMovies.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load now playing movies"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun searchMovies(query: String) {
        // A blank query clears the results at once. It makes no request and leaves the error state
        // unchanged; only a search it cancels still clears the loading flag.
        searchJob?.cancel()
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }

        // The job is stored before it runs, so the next call can cancel this request even while it
        // is still waiting on the network.
        searchJob = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                if (apiKey.isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.searchMovies(apiKey, query)
                if (response.isSuccessful) {
                    _searchResults.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to search movies"
                }
            } catch (e: Exception) {
                // Rethrowing cancellation keeps a superseded search from writing its cancellation
                // message into the error. The finally block still runs and clears the loading
                // flag.
                if (e is CancellationException) throw e
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * A successful response with an empty body sets selectedMovie to null, which observers see the
     * same way as after clearSelectedMovie.
     */
    fun loadMovieDetails(movieId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                if (apiKey.isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getMovieDetails(movieId, apiKey)
                if (response.isSuccessful) {
                    _selectedMovie.value = response.body()
                } else {
                    _error.value = "Failed to load movie details"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * This resets the shared detail state, so a screen opened later does not briefly show the
     * movie that was last loaded.
     */
    fun clearSelectedMovie() {
        _selectedMovie.value = null
    }

    /**
     * This fetches one list per category one after another, not in parallel, and publishes them
     * all together once the loop ends.
     */
    fun loadCategoryMovies() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // Each pair holds a display name and the numeric id that is sent to
                // getMoviesByGenre. The list order is the order the categories appear in the
                // published result.
                val categories = listOf(
                    Pair("Action", 28),
                    Pair("Comedy", 35),
                    Pair("Drama", 18),
                    Pair("Horror", 27),
                    Pair("Adventure", 12),
                    Pair("Thriller", 53)
                )

                val categoryList = mutableListOf<CategoryData>()
                
                // The per-category try block isolates failures. A failed or throwing category is
                // logged and skipped, so the result can hold fewer than six entries, or none.
                for ((categoryName, genreId) in categories) {
                    try {
                        // An empty key ends the whole load at this point. Categories already
                        // gathered in categoryList are discarded, and categoryMovies is left
                        // unchanged.
                        if (apiKey.isEmpty()) {
                            _isLoading.value = false
                            return@launch
                        }
                        // The id is sent as a string. For example, the pair Comedy, 35 becomes the
                        // query value "35".
                        val response = ApiClient.apiService.getMoviesByGenre(apiKey, genreId.toString())
                        if (response.isSuccessful) {
                            val movies = response.body()?.results ?: emptyList()
                            Log.d("MoviesViewModel", "Loaded ${movies.size} movies for category: $categoryName")
                            categoryList.add(CategoryData(categoryName, genreId, movies))
                        } else {
                            Log.e("MoviesViewModel", "Failed to load movies for $categoryName: ${response.code()}")
                        }
                    } catch (e: Exception) {
                        // A per-category exception does not reach the outer catch, so it never
                        // sets the error LiveData. It appears only in the log.
                        Log.e("MoviesViewModel", "Error loading movies for $categoryName: ${e.message}", e)
                    }
                }
                
                Log.d("MoviesViewModel", "Total categories loaded: ${categoryList.size}")
                // The list is published even when it is empty, so observers can tell that a
                // finished load with no categories differs from one that has not run.
                _categoryMovies.value = categoryList
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * This follows the single-request pattern and keys the request by movieId. A second call for
     * another movie overwrites similarMovies with whichever response lands last.
     */
    fun loadSimilarMovies(movieId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                if (apiKey.isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getSimilarMovies(movieId, apiKey)
                if (response.isSuccessful) {
                    _similarMovies.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load similar movies"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }
}

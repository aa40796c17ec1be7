/*
 * Fetches TV show lists, single-show details, similar shows and season details through
 * ApiClient.apiService, and publishes each result on a read-only LiveData backed by a private
 * MutableLiveData. Every load method launches a coroutine in viewModelScope that sets isLoading to
 * true and clears error. It returns early when the key from AdsControlManager is empty, then
 * writes the body on success or a message on failure, and resets isLoading in finally. Because all
 * loads share one isLoading and one error stream, overlapping calls interleave, and the first to
 * finish sets isLoading false while others still run. Only search keeps its Job, so each new query
 * cancels the previous one.
 */
package space.milenix.soap2day.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import space.milenix.soap2day.AdsControlManager
import space.milenix.soap2day.data.api.ApiClient
import space.milenix.soap2day.data.model.SeasonDetails
import space.milenix.soap2day.data.model.TVShow
import space.milenix.soap2day.ui.adapter.CategoryData

class TVShowsViewModel : ViewModel() {
    // AdsControlManager handles API keys directly

    private val _popularTVShows = MutableLiveData<List<TVShow>>()
    val popularTVShows: LiveData<List<TVShow>> = _popularTVShows

    private val _trendingTVShows = MutableLiveData<List<TVShow>>()
    val trendingTVShows: LiveData<List<TVShow>> = _trendingTVShows

    private val _topRatedTVShows = MutableLiveData<List<TVShow>>()
    val topRatedTVShows: LiveData<List<TVShow>> = _topRatedTVShows

    private val _onTheAirTVShows = MutableLiveData<List<TVShow>>()
    val onTheAirTVShows: LiveData<List<TVShow>> = _onTheAirTVShows

    private val _searchResults = MutableLiveData<List<TVShow>>()
    val searchResults: LiveData<List<TVShow>> = _searchResults

    /** The search still in flight; a newer query cancels it so its late answer is dropped. */
    private var searchJob: Job? = null

    /**
     * Shared by every load method. It reflects the most recent write, not a count of running
     * requests.
     */
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Null means no current error. Each load resets it to null when it starts, so an older message
     * disappears as soon as any new load begins.
     */
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _categoryTVShows = MutableLiveData<List<CategoryData>>()
    val categoryTVShows: LiveData<List<CategoryData>> = _categoryTVShows

    private val _selectedTVShow = MutableLiveData<TVShow?>()
    val selectedTVShow: LiveData<TVShow?> = _selectedTVShow

    private val _similarTVShows = MutableLiveData<List<TVShow>>()
    val similarTVShows: LiveData<List<TVShow>> = _similarTVShows

    private val _seasonDetails = MutableLiveData<SeasonDetails?>()
    val seasonDetails: LiveData<SeasonDetails?> = _seasonDetails

    /**
     * Reads the key on every call rather than caching it, so each check and request uses whatever
     * AdsControlManager returns at that moment.
     */
    private fun getApiKey(): String {
        return AdsControlManager.getTmdbApiKey()
    }

    fun loadPopularTVShows() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                // An empty key ends the load silently: no error is set and popularTVShows keeps
                // its previous value. The finally block also clears isLoading afterwards.
                if (getApiKey().isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getPopularTVShows(getApiKey())
                if (response.isSuccessful) {
                    // A successful response with a null body publishes an empty list rather than
                    // null, and error stays null.
                    _popularTVShows.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load popular TV shows"
                }
            } catch (e: Exception) {
                // An exception without a message falls back to the fixed text, so observers never
                // receive a null error from this path.
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Same flow as loadPopularTVShows, writing trendingTVShows and its own failure text.
     */
    fun loadTrendingTVShows() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                if (getApiKey().isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getTrendingTVShows(getApiKey())
                if (response.isSuccessful) {
                    _trendingTVShows.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load trending TV shows"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Same flow as loadPopularTVShows, writing topRatedTVShows.
     */
    fun loadTopRatedTVShows() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                if (getApiKey().isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getTopRatedTVShows(getApiKey())
                if (response.isSuccessful) {
                    _topRatedTVShows.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load top rated TV shows"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Same flow as loadPopularTVShows, writing onTheAirTVShows.
     */
    fun loadOnTheAirTVShows() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                if (getApiKey().isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getOnTheAirTVShows(getApiKey())
                if (response.isSuccessful) {
                    _onTheAirTVShows.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load on the air TV shows"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun searchTVShows(query: String) {
        // A blank query clears the results without a request and leaves error untouched; only a
        // search it cancels still clears isLoading.
        searchJob?.cancel()
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }

        // The returned Job is stored so that the next call to searchTVShows can cancel this
        // request before it starts its own.
        searchJob = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                if (getApiKey().isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.searchTVShows(getApiKey(), query)
                if (response.isSuccessful) {
                    _searchResults.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to search TV shows"
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a search replaced by a newer query does not
                // write a message to error; its finally block still runs.
                if (e is CancellationException) throw e
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadCategoryTVShows() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                // Each pair gives the display name and the genre id, and the id is sent to
                // getTVShowsByGenre as a string.
                val categories = listOf(
                    Pair("Action", 28),
                    Pair("Comedy", 35),
                    Pair("Drama", 18),
                    Pair("Horror", 27),
                    Pair("Adventure", 12),
                    Pair("Thriller", 53)
                )

                val categoryData = mutableListOf<CategoryData>()

                // Requests run one after another inside a single coroutine, in list order, so the
                // slowest genre delays the whole result.
                categories.forEach { (categoryName, genreId) ->
                    try {
                        // An empty key ends the entire coroutine, not just this genre. Categories
                        // already collected are discarded and categoryTVShows is left unchanged.
                        if (getApiKey().isEmpty()) {
                            _isLoading.value = false
                            return@launch
                        }
                        val response = ApiClient.apiService.getTVShowsByGenre(getApiKey(), genreId.toString())
                        // A failed response adds nothing, and an exception is swallowed by the
                        // inner catch. For example, if only the fourth genre fails, five entries
                        // are published in their original order without it.
                        if (response.isSuccessful) {
                            val tvShows = response.body()?.results ?: emptyList()
                            // The genre's shows go in the fourth argument; the third is always
                            // passed as an empty list here.
                            categoryData.add(CategoryData(categoryName, genreId, emptyList(), tvShows))
                        }
                    } catch (e: Exception) {
                        // Continue with other categories if one fails
                    }
                }

                // Published once, after all six requests, so observers never see a partial list
                // mid-loop.
                _categoryTVShows.value = categoryData
            } catch (e: Exception) {
                // Reached only by errors raised outside the per-genre try, since each request has
                // its own catch.
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadTVShowDetails(tvShowId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                if (getApiKey().isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getTVShowDetails(tvShowId, getApiKey())
                if (response.isSuccessful) {
                    // A successful response with a null body sets selectedTVShow to null.
                    _selectedTVShow.value = response.body()
                } else {
                    _error.value = "Failed to load TV show details"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Keyed by tvShowId. Results replace similarTVShows wholesale, so calls for different shows
     * overwrite each other in completion order.
     */
    fun loadSimilarTVShows(tvShowId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                if (getApiKey().isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                val response = ApiClient.apiService.getSimilarTVShows(tvShowId, getApiKey())
                if (response.isSuccessful) {
                    _similarTVShows.value = response.body()?.results ?: emptyList()
                } else {
                    _error.value = "Failed to load similar TV shows"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Resets both detail streams together. Loads still in flight are not cancelled, so a late
     * details or season response can fill them again.
     */
    fun clearSelectedTVShow() {
        _selectedTVShow.value = null
        _seasonDetails.value = null
    }

    fun loadSeasonDetails(tvId: Int, seasonNumber: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                if (getApiKey().isEmpty()) {
                    _isLoading.value = false
                    return@launch
                }
                // The season is addressed by show id plus season number, and the key is passed
                // last.
                val response = ApiClient.apiService.getTVShowSeasonDetails(tvId, seasonNumber, getApiKey())
                if (response.isSuccessful) {
                    // As with details, a success with a null body stores null here.
                    _seasonDetails.value = response.body()
                } else {
                    _error.value = "Failed to load season details"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
            }
        }
    }
}

/*
 * Runs the main movie browsing screen. onCreate may redirect to AppRedirectActivity and stop;
 * otherwise it builds the category chips, one shared results RecyclerView, the search box and the
 * bottom navigation, then asks MoviesViewModel for category rows. All data arrives through
 * LiveData observers registered in setupObservers. The flags isSearchMode and currentCategory
 * decide which observer may swap the adapter and layout manager of categoryHeadersRecyclerView:
 * category rows in a vertical list, or search and per-chip results in a two-column grid. Chip and
 * movie taps are passed as callbacks to AdsManager.showInterstitial rather than acting directly.
 */
package space.milenix.soap2day

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import space.milenix.soap2day.data.model.Movie
import space.milenix.soap2day.ui.adapter.CategoriesAdapter
import space.milenix.soap2day.ui.adapter.Category
import space.milenix.soap2day.ui.adapter.CategoryHeadersAdapter
import space.milenix.soap2day.ui.adapter.MoviesAdapter
import space.milenix.soap2day.ui.viewmodel.MoviesViewModel

class MainActivity : BaseActivity() {

    /**
     * Obtained with viewModels(), so one instance is kept for this activity across configuration
     * changes and its LiveData still holds the last loaded values.
     */
    private val viewModel: MoviesViewModel by viewModels()
    /**
     * These lateinit fields are assigned only in setupRecyclerViews; touching them before it runs,
     * or after the early redirect return in onCreate, throws UninitializedPropertyAccessException.
     */
    private lateinit var categoriesAdapter: CategoriesAdapter
    private lateinit var categoryHeadersAdapter: CategoryHeadersAdapter
    private lateinit var searchResultsAdapter: MoviesAdapter
    private lateinit var categoriesRecyclerView: RecyclerView
    private lateinit var categoryHeadersRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar

    /**
     * True while the search box holds a non-empty query; each data observer checks it, so search
     * results and category content do not both write into the shared RecyclerView.
     */
    private var isSearchMode = false
    /**
     * Id of the chip last chosen, starting as popular; it must equal one of the four ids observed
     * in setupObservers for that chip's list to be drawn.
     */
    private var currentCategory = "popular"
    /**
     * Assigned in onCreate before setupRecyclerViews, which hands it to CategoriesAdapter.
     */
    private lateinit var categories: List<Category>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Pads the root view by the system bar insets so edge-to-edge content is not drawn under
        // the status and navigation bars; returning the insets unchanged passes them on to child
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Redirect if this app is blocked and a new package is set
        if (AdsControlManager.isAppBlocked() && AdsControlManager.getNewPackage().isNotEmpty()) {
            // finish and return skip all setup below, so no views, observers, ads or loads are
            // started for this instance.
            startActivity(Intent(this, AppRedirectActivity::class.java))
            finish()
            return
        }

        // Initialize categories with localized titles
        categories = listOf(
            Category("popular", getString(R.string.popular)),
            Category("trending", getString(R.string.trending)),
            Category("top_rated", getString(R.string.top_rated)),
            Category("now_playing", getString(R.string.now_playing))
        )

        // Order matters: observers and listeners use the views and adapters assigned in
        // setupRecyclerViews, and that method needs categories already built.
        setupRecyclerViews()
        setupObservers()
        setupSearch()
        setupNavigation()
        
        // Initialize AdsManager
        AdsManager.initialize(this)
        
        // Show terms dialog if not yet accepted
        checkAndShowTermsDialog()
        
        // Load initial content
        viewModel.loadCategoryMovies()
    }
    
    /**
     * Check if user has accepted terms, show dialog if not
     */
    private fun checkAndShowTermsDialog() {
        // The dialog appears over the already loading screen; accepting does nothing more, while
        // declining calls finishAffinity, which finishes this activity and those below it in the
        // task.
        if (!TermsDialog.hasAcceptedTerms(this)) {
            TermsDialog.show(
                activity = this,
                onAccept = {
                    // User accepted terms, continue with normal flow
                },
                onDecline = {
                    // User declined terms, close the app
                    finishAffinity()
                }
            )
        }
    }
    
    /**
     * Perform a search with the given query
     */
    fun performSearch(query: String) {
        // The view is read with a safe call here. setText also fires the TextWatcher from
        // setupSearch, which starts its own search for non-empty text or, for empty text, leaves
        // search mode and reloads category rows before the lines below set search mode again.
        val searchEditText = findViewById<EditText>(R.id.search_edit_text)
        searchEditText?.setText(query)
        isSearchMode = true
        viewModel.searchMovies(query)
    }

    private fun setupRecyclerViews() {
        categoryHeadersRecyclerView = findViewById(R.id.category_headers_recycler_view)
        categoriesRecyclerView = findViewById(R.id.categories_recycler_view)
        loadingProgress = findViewById(R.id.loading_progress)

        // Setup category buttons
        val onCategoryClick: (Category) -> Unit = { category ->
            AdsManager.showInterstitial(this) {
                // Runs only when AdsManager invokes the callback, so the chip switch waits on the
                // interstitial.
                isSearchMode = false
                // Set before loading so the matching list observer accepts the result when it
                // arrives.
                currentCategory = category.id
                loadMoviesByCategory(category.id)
            }
        }
        categoriesAdapter = CategoriesAdapter(categories, onCategoryClick)
        categoriesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        categoriesRecyclerView.adapter = categoriesAdapter

        // Setup a single category headers adapter that shows all categories
        val onMovieClick: (Movie) -> Unit = { movie: Movie ->
            AdsManager.showInterstitial(this) {
                val intent = Intent(this, MovieDetailsActivity::class.java).apply {
                    // Only the movie id is passed, under the extra key movie_id.
                    putExtra("movie_id", movie.id)
                }
                startActivity(intent)
            }
        }
        // Starts empty; rows arrive later through updateCategories in the categoryMovies observer.
        categoryHeadersAdapter = CategoryHeadersAdapter(
            emptyList(),
            onMovieClick,
            this
        )
        
        // Ensure it's a vertical linear layout manager
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        categoryHeadersRecyclerView.layoutManager = layoutManager
        categoryHeadersRecyclerView.adapter = categoryHeadersAdapter
        categoryHeadersRecyclerView.visibility = View.VISIBLE
        
        // Item sizes may change with the content
        categoryHeadersRecyclerView.setHasFixedSize(false)

        // Setup search results adapter
        val onSearchMovieClick: (Movie) -> Unit = { movie: Movie ->
            AdsManager.showInterstitial(this) {
                val intent = Intent(this, MovieDetailsActivity::class.java).apply {
                    putExtra("movie_id", movie.id)
                }
                startActivity(intent)
            }
        }
        // Not attached here: the observers swap it into categoryHeadersRecyclerView when search or
        // chip results arrive, so that one RecyclerView shows either adapter.
        searchResultsAdapter = MoviesAdapter(onSearchMovieClick)

        Log.d("MainActivity", "RecyclerView setup complete, visibility: ${categoryHeadersRecyclerView.visibility}")
    }

    /**
     * Maps a chip id to its loader; an id outside the four listed matches no branch, so for
     * example upcoming would load nothing.
     */
    private fun loadMoviesByCategory(category: String) {
        when (category) {
            "popular" -> viewModel.loadPopularMovies()
            "trending" -> viewModel.loadTrendingMovies()
            "top_rated" -> viewModel.loadTopRatedMovies()
            "now_playing" -> viewModel.loadNowPlayingMovies()
        }
    }

    private fun setupObservers() {
        // Each delivery rebuilds a vertical layout manager and reattaches categoryHeadersAdapter,
        // replacing any grid left by search or chip results.
        viewModel.categoryMovies.observe(this) { categoryData ->
            if (!isSearchMode) {
                // Switch to vertical layout for category headers - full width
                val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                categoryHeadersRecyclerView.layoutManager = layoutManager
                categoryHeadersRecyclerView.adapter = categoryHeadersAdapter
                categoryHeadersAdapter.updateCategories(categoryData)
                categoryHeadersRecyclerView.visibility = View.VISIBLE
            }
        }

        // Skipped outside search mode, so results landing after the query was cleared do not
        // replace category rows.
        viewModel.searchResults.observe(this) { movies ->
            if (isSearchMode) {
                // Switch to grid layout for search results - 2 columns
                val gridLayoutManager = GridLayoutManager(this, 2)
                categoryHeadersRecyclerView.layoutManager = gridLayoutManager
                categoryHeadersRecyclerView.adapter = searchResultsAdapter
                searchResultsAdapter.submitList(movies)
                categoryHeadersRecyclerView.visibility = View.VISIBLE
            }
        }

        // A chip's list uses the same 2-column grid; only the current chip's list is shown.
        listOf(
            "popular" to viewModel.popularMovies,
            "trending" to viewModel.trendingMovies,
            "top_rated" to viewModel.topRatedMovies,
            "now_playing" to viewModel.nowPlayingMovies
        ).forEach { (categoryId, movies) ->
            movies.observe(this) { list ->
                if (currentCategory == categoryId && !isSearchMode) {
                    // All four lists are observed, but only the current chip's list passes the
                    // check; trending data arriving while popular is selected is dropped.
                    categoryHeadersRecyclerView.layoutManager = GridLayoutManager(this, 2)
                    categoryHeadersRecyclerView.adapter = searchResultsAdapter
                    searchResultsAdapter.submitList(list)
                }
            }
        }

        // Drives only the progress bar; content visibility is left unchanged.
        viewModel.isLoading.observe(this) { isLoading ->
            loadingProgress.visibility = if (isLoading) View.VISIBLE else View.GONE
        }

        viewModel.error.observe(this) { error ->
            error?.let {
                // Null errors are skipped, so clearing the error value shows no toast.
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupSearch() {
        val searchEditText = findViewById<EditText>(R.id.search_edit_text)
        
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            override fun afterTextChanged(s: Editable?) {
                // Null text becomes an empty string and surrounding whitespace is trimmed, so a
                // query of only spaces counts as empty.
                val query = s?.toString()?.trim() ?: ""
                
                // Each edit with text starts a new search; clearing the box leaves search mode and
                // reloads the category rows.
                if (query.isNotEmpty()) {
                    isSearchMode = true
                    viewModel.searchMovies(query)
                } else {
                    isSearchMode = false
                    viewModel.loadCategoryMovies()
                }
            }
        })
        
        // Also handle done action on keyboard
        searchEditText.setOnEditorActionListener { _, _, _ ->
            val query = searchEditText.text.toString().trim()
            // An empty query is ignored here since the watcher already handles clearing; returning
            // true consumes the editor action in every case.
            if (query.isNotEmpty()) {
                isSearchMode = true
                viewModel.searchMovies(query)
            }
            true
        }
    }

    private fun setupNavigation() {
        val navMovies = findViewById<View>(R.id.nav_movies)
        val navTv = findViewById<View>(R.id.nav_tv)
        val navMyList = findViewById<View>(R.id.nav_my_list)
        val navSettings = findViewById<View>(R.id.nav_settings)

        // Movies is this screen, so its tap only moves the highlight.
        navMovies.setOnClickListener {
            selectNavItem(navMovies)
            // Already on movies page
        }

        navTv.setOnClickListener {
            selectNavItem(navTv)
            // Other tabs start a new activity on top without finishing this one.
            startActivity(Intent(this, TVShowsActivity::class.java))
        }

        navMyList.setOnClickListener {
            selectNavItem(navMyList)
            startActivity(Intent(this, MyListActivity::class.java))
        }

        navSettings.setOnClickListener {
            selectNavItem(navSettings)
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Set initial selection
        selectNavItem(navMovies)
    }

    /**
     * Resets all four items first, then highlights the tapped one: the first underline id and
     * first icon id found inside it, tried in movies, tv, my list, settings order, are made
     * visible and tinted green_accent.
     */
    private fun selectNavItem(selectedItem: View) {
        // Reset all items
        val navMovies = findViewById<View>(R.id.nav_movies)
        resetNavItem(navMovies)
        val navTv = findViewById<View>(R.id.nav_tv)
        resetNavItem(navTv)
        val navMyList = findViewById<View>(R.id.nav_my_list)
        resetNavItem(navMyList)
        val navSettings = findViewById<View>(R.id.nav_settings)
        resetNavItem(navSettings)
        
        // Set selected item
        val underline = selectedItem.findViewById<View>(R.id.movies_underline_nav) 
            ?: selectedItem.findViewById<View>(R.id.tv_underline_nav)
            ?: selectedItem.findViewById<View>(R.id.my_list_underline_nav)
            ?: selectedItem.findViewById<View>(R.id.settings_underline_nav)
        underline?.visibility = View.VISIBLE
        
        // Change icon color to green
        val icon = selectedItem.findViewById<ImageView>(R.id.movies_icon) 
            ?: selectedItem.findViewById<ImageView>(R.id.tv_icon)
            ?: selectedItem.findViewById<ImageView>(R.id.my_list_icon)
            ?: selectedItem.findViewById<ImageView>(R.id.settings_icon)
        icon?.setColorFilter(getColor(R.color.green_accent))
    }

    /**
     * Tries all four underline and icon ids on the given item, so one method serves any nav item;
     * ids absent from it return null and the safe calls skip them.
     */
    private fun resetNavItem(item: View) {
        // Hide underline
        item.findViewById<View>(R.id.movies_underline_nav)?.visibility = View.GONE
        item.findViewById<View>(R.id.tv_underline_nav)?.visibility = View.GONE
        item.findViewById<View>(R.id.my_list_underline_nav)?.visibility = View.GONE
        item.findViewById<View>(R.id.settings_underline_nav)?.visibility = View.GONE
        
        // Reset icon color to white
        item.findViewById<ImageView>(R.id.movies_icon)?.setColorFilter(getColor(R.color.white))
        item.findViewById<ImageView>(R.id.tv_icon)?.setColorFilter(getColor(R.color.white))
        item.findViewById<ImageView>(R.id.my_list_icon)?.setColorFilter(getColor(R.color.white))
        item.findViewById<ImageView>(R.id.settings_icon)?.setColorFilter(getColor(R.color.white))
    }

    /**
     * Only calls through to the superclass.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}

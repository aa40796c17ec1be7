/*
 * Shows a two-column grid of TV shows for one of four categories, or for a search query, with a
 * horizontal category strip above it and a bottom navigation bar. Tapping a category or a show
 * goes through AdsManager.showInterstitial before the category switches or TVShowDetailsActivity
 * opens. The view model publishes each category and the search results on separate LiveData
 * streams, and the activity's isSearchMode and currentCategory decide which stream may fill the
 * single grid adapter. onCreate must build the categories and the views before it wires the
 * observers, search and navigation, and then it loads the popular list.
 */
package space.milenix.soap2day

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import space.milenix.soap2day.ui.adapter.CategoriesAdapter
import space.milenix.soap2day.ui.adapter.Category
import space.milenix.soap2day.ui.adapter.TVShowsAdapter
import space.milenix.soap2day.ui.viewmodel.TVShowsViewModel

class TVShowsActivity : BaseActivity() {

    /**
     * Obtained through viewModels(), so the same instance and its loaded lists are kept across
     * configuration changes of this activity.
     */
    private val viewModel: TVShowsViewModel by viewModels()
    private lateinit var tvShowsAdapter: TVShowsAdapter
    private lateinit var categoriesAdapter: CategoriesAdapter
    private lateinit var tvShowsRecyclerView: RecyclerView
    private lateinit var categoriesRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar

    /**
     * Built in onCreate before setupRecyclerViews, because CategoriesAdapter is constructed from
     * this list there.
     */
    private lateinit var categories: List<Category>
    /**
     * While true, only searchResults may update the grid. The search field sets it, and an empty
     * query or a category tap clears it.
     */
    private var isSearchMode = false
    /**
     * Id of the category whose stream may fill the grid. It starts as popular to match the first
     * load in onCreate, and it is reloaded when the search text is cleared.
     */
    private var currentCategory = "popular"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // With edge-to-edge on, content would draw under the status and navigation bars, so the
        // root view is padded by their insets. The insets are returned unconsumed for the child
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        categories = listOf(
            Category("popular", getString(R.string.popular)),
            Category("trending", getString(R.string.trending)),
            Category("top_rated", getString(R.string.top_rated)),
            Category("on_the_air", "On The Air")
        )

        // Order matters here: the observers and listeners use the lateinit adapters and views that
        // setupRecyclerViews assigns.
        setupRecyclerViews()
        setupObservers()
        setupSearch()
        setupNavigation()

        AdsManager.initialize(this)

        loadTVShowsByCategory("popular")
    }

    private fun setupRecyclerViews() {
        tvShowsRecyclerView = findViewById(R.id.category_headers_recycler_view)
        categoriesRecyclerView = findViewById(R.id.categories_recycler_view)
        loadingProgress = findViewById(R.id.loading_progress)

        // Categories adapter
        categoriesAdapter = CategoriesAdapter(categories) { category ->
            AdsManager.showInterstitial(this) {
                isSearchMode = false
                currentCategory = category.id
                loadTVShowsByCategory(category.id)
            }
        }
        categoriesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        categoriesRecyclerView.adapter = categoriesAdapter

        // TV shows adapter
        tvShowsAdapter = TVShowsAdapter { tvShow ->
            AdsManager.showInterstitial(this) {
                // The detail screen receives only the show id, under the key tv_show_id.
                val intent = Intent(this, TVShowDetailsActivity::class.java)
                intent.putExtra("tv_show_id", tvShow.id)
                startActivity(intent)
            }
        }
        tvShowsRecyclerView.layoutManager = GridLayoutManager(this, 2)
        tvShowsRecyclerView.adapter = tvShowsAdapter
    }

    /**
     * Maps a category id to its view model loader. An id outside these four matches no branch and
     * loads nothing.
     */
    private fun loadTVShowsByCategory(category: String) {
        when (category) {
            "popular" -> viewModel.loadPopularTVShows()
            "trending" -> viewModel.loadTrendingTVShows()
            "top_rated" -> viewModel.loadTopRatedTVShows()
            "on_the_air" -> viewModel.loadOnTheAirTVShows()
        }
    }

    private fun setupObservers() {
        // All category streams feed one adapter, so each observer drops results unless its
        // category is current and no search is active. For example, if popular is still loading
        // when the user taps trending, the popular list that arrives later is ignored, because
        // currentCategory is then trending.
        viewModel.popularTVShows.observe(this) { tvShows ->
            if (currentCategory == "popular" && !isSearchMode) {
                tvShowsAdapter.submitList(tvShows)
            }
        }

        viewModel.trendingTVShows.observe(this) { tvShows ->
            if (currentCategory == "trending" && !isSearchMode) {
                tvShowsAdapter.submitList(tvShows)
            }
        }

        viewModel.topRatedTVShows.observe(this) { tvShows ->
            if (currentCategory == "top_rated" && !isSearchMode) {
                tvShowsAdapter.submitList(tvShows)
            }
        }

        viewModel.onTheAirTVShows.observe(this) { tvShows ->
            if (currentCategory == "on_the_air" && !isSearchMode) {
                tvShowsAdapter.submitList(tvShows)
            }
        }

        viewModel.searchResults.observe(this) { tvShows ->
            if (isSearchMode) {
                tvShowsAdapter.submitList(tvShows)
            }
        }

        // While any load runs, the grid is hidden, not just covered, and it is shown again when
        // loading ends.
        viewModel.isLoading.observe(this) { isLoading ->
            if (isLoading) {
                loadingProgress.visibility = View.VISIBLE
                tvShowsRecyclerView.visibility = View.GONE
            } else {
                loadingProgress.visibility = View.GONE
                tvShowsRecyclerView.visibility = View.VISIBLE
            }
        }

        // Null errors are skipped, and each non-null error is shown as a short toast.
        viewModel.error.observe(this) { error ->
            error?.let {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupSearch() {
        val searchEditText = findViewById<EditText>(R.id.search_edit_text)

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit, so each change to a non-empty trimmed query starts a new
            // search. Clearing the field, or leaving only spaces in it, leaves search mode and
            // reloads the last chosen category.
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim() ?: ""
                if (query.isNotEmpty()) {
                    isSearchMode = true
                    viewModel.searchTVShows(query)
                } else {
                    isSearchMode = false
                    loadTVShowsByCategory(currentCategory)
                }
            }
        })

        // Handles any editor action, such as the keyboard's search key, with the same search. An
        // empty query does nothing here, and returning true marks the action as consumed.
        searchEditText.setOnEditorActionListener { _, _, _ ->
            val query = searchEditText.text.toString().trim()
            if (query.isNotEmpty()) {
                isSearchMode = true
                viewModel.searchTVShows(query)
            }
            true
        }
    }

    private fun setupNavigation() {
        val navMovies = findViewById<View>(R.id.nav_movies)
        val navTV = findViewById<View>(R.id.nav_tv)
        val navMyList = findViewById<View>(R.id.nav_my_list)
        val navSettings = findViewById<View>(R.id.nav_settings)

        // Going to movies finishes this screen. My List and Settings are started on top of it, so
        // pressing back from either of those two returns here.
        navMovies.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        navTV.setOnClickListener {
            // Already in TV shows page
        }

        navMyList.setOnClickListener {
            startActivity(Intent(this, MyListActivity::class.java))
        }

        navSettings.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        // Marks the TV tab as selected once all the listeners are set.
        selectNavItem(navTV)
    }

    /**
     * Clears all four tabs first, then highlights the selected one. Of the underline ids tried in
     * the order below, the first found inside the item is made visible. The icon ids are tried the
     * same way, and the first icon found is tinted with green_accent.
     */
    private fun selectNavItem(selectedItem: View) {
        resetNavItem(findViewById(R.id.nav_movies))
        resetNavItem(findViewById(R.id.nav_tv))
        resetNavItem(findViewById(R.id.nav_my_list))
        resetNavItem(findViewById(R.id.nav_settings))

        val underline = selectedItem.findViewById<View>(R.id.movies_underline_nav)
            ?: selectedItem.findViewById(R.id.tv_underline_nav)
            ?: selectedItem.findViewById(R.id.my_list_underline_nav)
            ?: selectedItem.findViewById(R.id.settings_underline_nav)
        underline?.visibility = View.VISIBLE

        val icon = selectedItem.findViewById<android.widget.ImageView>(R.id.movies_icon)
            ?: selectedItem.findViewById(R.id.tv_icon)
            ?: selectedItem.findViewById(R.id.my_list_icon)
            ?: selectedItem.findViewById(R.id.settings_icon)
        icon?.setColorFilter(getColor(R.color.green_accent))
    }

    /**
     * Hides every known underline id inside the item and tints every known icon id white. Ids the
     * item does not contain return null and are skipped.
     */
    private fun resetNavItem(item: View) {
        item.findViewById<View>(R.id.movies_underline_nav)?.visibility = View.GONE
        item.findViewById<View>(R.id.tv_underline_nav)?.visibility = View.GONE
        item.findViewById<View>(R.id.my_list_underline_nav)?.visibility = View.GONE
        item.findViewById<View>(R.id.settings_underline_nav)?.visibility = View.GONE

        item.findViewById<android.widget.ImageView>(R.id.movies_icon)?.setColorFilter(getColor(R.color.white))
        item.findViewById<android.widget.ImageView>(R.id.tv_icon)?.setColorFilter(getColor(R.color.white))
        item.findViewById<android.widget.ImageView>(R.id.my_list_icon)?.setColorFilter(getColor(R.color.white))
        item.findViewById<android.widget.ImageView>(R.id.settings_icon)?.setColorFilter(getColor(R.color.white))
    }
}

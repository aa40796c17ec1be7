/*
 * Displays either saved movies or saved TV shows in a two-column grid, chosen by a tab flag, and
 * shows an empty-state message when the chosen list has no items. onCreate binds the views,
 * creates both adapters, wires up the tabs, back button and bottom navigation, and then loads the
 * list. onResume reloads it, so items removed on other screens disappear when the user returns.
 * Item taps and the back button first go through AdsManager.showInterstitial and act only in its
 * completion callback, while bottom-nav taps start the target screen and finish this one.
 */
package space.milenix.soap2day

import android.content.Intent
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import space.milenix.soap2day.data.local.MyListManager
import space.milenix.soap2day.ui.adapter.MoviesAdapter
import space.milenix.soap2day.ui.adapter.TVShowsAdapter

/**
 * Shows the saved list in a two-column grid: saved movies under the Movies tab, saved TV shows
 * under the TV Shows tab.
 */
class MyListActivity : BaseActivity() {

    private lateinit var backButton: ImageButton
    private lateinit var myListTitle: TextView
    private lateinit var tabMovies: TextView
    private lateinit var tabTvShows: TextView
    private lateinit var moviesUnderline: View
    private lateinit var tvShowsUnderline: View
    private lateinit var myListRecyclerView: RecyclerView
    private lateinit var emptyStateText: TextView
    
    private lateinit var myListManager: MyListManager
    private lateinit var moviesAdapter: MoviesAdapter
    private lateinit var tvShowsAdapter: TVShowsAdapter
    
    /**
     * Selects which list loadSavedMovies reads: true means movies, false means TV shows. It starts
     * on movies.
     */
    private var isMoviesTabSelected = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_my_list)

        // Edge-to-edge drawing lets content run under the system bars; padding the root view by
        // their insets keeps the views clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Must exist before loadSavedMovies, which both onCreate and onResume call.
        myListManager = MyListManager(this)
        
        // Order matters: setupViews binds the lateinit views the later steps use, and
        // setupRecyclerView creates both adapters before any load assigns them to the grid.
        setupViews()
        setupRecyclerView()
        setupTabs()
        setupBackButton()
        setupNavigation()
        
        // Initialize AdsManager
        AdsManager.initialize(this)
        
        // Load saved movies
        loadSavedMovies()
    }
    
    private fun setupViews() {
        backButton = findViewById(R.id.back_button)
        myListTitle = findViewById(R.id.my_list_title)
        tabMovies = findViewById(R.id.tab_movies)
        tabTvShows = findViewById(R.id.tab_tv_shows)
        moviesUnderline = findViewById(R.id.movies_underline)
        tvShowsUnderline = findViewById(R.id.tv_shows_underline)
        myListRecyclerView = findViewById(R.id.my_list_recycler_view)
        emptyStateText = findViewById(R.id.empty_state_text)
        
        setupGradientTitle()
    }
    
    private fun setupGradientTitle() {
        // Deferred with post so the gradient is applied after the TextView is attached. The
        // gradient runs horizontally across the measured text width; for a width of 300 px it goes
        // from green_accent at x=0 to rating_gradient_end at x=300, and CLAMP holds the end colors
        // beyond that range.
        myListTitle.post {
            val paint = myListTitle.paint
            val width = paint.measureText(myListTitle.text.toString())
            val textShader = LinearGradient(0f, 0f, width, 0f,
                intArrayOf(getColor(R.color.green_accent), getColor(R.color.rating_gradient_end)), null, Shader.TileMode.CLAMP)
            paint.shader = textShader
            myListTitle.invalidate()
        }
    }
    
    private fun setupTabs() {
        tabMovies.setOnClickListener {
            switchToMoviesTab()
        }
        
        tabTvShows.setOnClickListener {
            switchToTvShowsTab()
        }
        
        // Set initial state
        isMoviesTabSelected = true
        tabMovies.setTextColor(getColor(R.color.green_accent))
        tabTvShows.setTextColor(getColor(R.color.white))
        moviesUnderline.visibility = View.VISIBLE
        tvShowsUnderline.visibility = View.GONE
    }
    
    private fun switchToMoviesTab() {
        isMoviesTabSelected = true
        tabMovies.setTextColor(getColor(R.color.green_accent))
        tabTvShows.setTextColor(getColor(R.color.white))
        moviesUnderline.visibility = View.VISIBLE
        tvShowsUnderline.visibility = View.GONE
        
        // Guards the lateinit adapters in case a tab is tapped before setupRecyclerView runs; with
        // the current onCreate order the adapters already exist when the listeners are attached.
        if (::moviesAdapter.isInitialized) {
            updateContent()
        }
    }
    
    private fun switchToTvShowsTab() {
        isMoviesTabSelected = false
        tabMovies.setTextColor(getColor(R.color.white))
        tabTvShows.setTextColor(getColor(R.color.green_accent))
        moviesUnderline.visibility = View.GONE
        tvShowsUnderline.visibility = View.VISIBLE
        
        if (::moviesAdapter.isInitialized) {
            updateContent()
        }
    }
    
    /**
     * Delegates to loadSavedMovies, which checks the tab flag itself, so this one call serves both
     * tabs.
     */
    private fun updateContent() {
        loadSavedMovies()
    }
    
    /**
     * Despite its name, this loads whichever list the flag selects and hands the TV case to
     * loadSavedTVShows.
     */
    private fun loadSavedMovies() {
        if (!isMoviesTabSelected) {
            loadSavedTVShows()
            return
        }
        val savedMovies = myListManager.getSavedMovies()
        
        // An empty list only hides the grid and leaves the adapter's previous items in place; they
        // stay hidden until a non-empty load shows the grid again.
        if (savedMovies.isEmpty()) {
            showEmptyState()
        } else {
            // The adapter is reassigned on every load because the one RecyclerView serves both
            // tabs.
            myListRecyclerView.adapter = moviesAdapter
            moviesAdapter.submitList(savedMovies)
            showContent()
        }
    }
    
    private fun loadSavedTVShows() {
        val savedTVShows = myListManager.getSavedTVShows()
        if (savedTVShows.isEmpty()) {
            showEmptyState()
        } else {
            myListRecyclerView.adapter = tvShowsAdapter
            tvShowsAdapter.submitList(savedTVShows)
            showContent()
        }
    }
    
    private fun showEmptyState() {
        myListRecyclerView.visibility = View.GONE
        emptyStateText.visibility = View.VISIBLE
    }
    
    private fun showContent() {
        myListRecyclerView.visibility = View.VISIBLE
        emptyStateText.visibility = View.GONE
    }
    
    private fun setupRecyclerView() {
        // Two columns for both movies and TV shows.
        myListRecyclerView.layoutManager = GridLayoutManager(this, 2)
        // Each click handler shows an interstitial and opens the details screen only in its
        // callback, passing the item's id as the extra "movie_id" or "tv_show_id".
        moviesAdapter = MoviesAdapter(onMovieClick = { movie ->
            AdsManager.showInterstitial(this) {
                val intent = Intent(this, MovieDetailsActivity::class.java)
                intent.putExtra("movie_id", movie.id)
                startActivity(intent)
            }
        })
        tvShowsAdapter = TVShowsAdapter { tvShow ->
            AdsManager.showInterstitial(this) {
                val intent = Intent(this, TVShowDetailsActivity::class.java)
                intent.putExtra("tv_show_id", tvShow.id)
                startActivity(intent)
            }
        }
        // Gives the grid an adapter before the first load replaces or keeps it.
        myListRecyclerView.adapter = moviesAdapter
    }
    
    /**
     * onResume also runs right after onCreate, so on first start the list is loaded twice.
     */
    override fun onResume() {
        super.onResume()
        // Refresh data when returning to this activity
        loadSavedMovies()
    }
    
    private fun setupBackButton() {
        backButton.setOnClickListener {
            // finish runs only in the interstitial's callback, so the screen closes after the ad
            // step completes.
            AdsManager.showInterstitial(this) {
                finish()
            }
        }
    }
    
    private fun setupNavigation() {
        val navMovies = findViewById<View>(R.id.nav_movies)
        val navTv = findViewById<View>(R.id.nav_tv)
        val navMyList = findViewById<View>(R.id.nav_my_list)
        val navSettings = findViewById<View>(R.id.nav_settings)
        
        // Each destination is started before finish, so this screen is removed from the back
        // stack; tapping My List does nothing.
        navMovies.setOnClickListener {
            // Go back to MainActivity
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        
        navTv.setOnClickListener {
            // Go to TVShowsActivity
            val intent = Intent(this, TVShowsActivity::class.java)
            startActivity(intent)
            finish()
        }
        
        navMyList.setOnClickListener {
            // Already on My List screen, do nothing
        }
        
        navSettings.setOnClickListener {
            // Go to SettingsActivity
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
            finish()
        }
        
        // Set My List as selected by default
        selectNavItem(navMyList)
    }
    
    /**
     * Resets all four items, then looks up the underline and icon inside the selected item by
     * trying each id in turn, and the first one found wins. If an item contains none of the ids,
     * the null-safe calls leave it unhighlighted.
     */
    private fun selectNavItem(selectedItem: View) {
        // Reset all nav items to unselected state
        resetNavItem(findViewById(R.id.nav_movies))
        resetNavItem(findViewById(R.id.nav_tv))
        resetNavItem(findViewById(R.id.nav_my_list))
        resetNavItem(findViewById(R.id.nav_settings))
        
        // Set selected state
        val underline = selectedItem.findViewById<View>(R.id.movies_underline_nav) ?: 
                       selectedItem.findViewById<View>(R.id.tv_underline_nav) ?:
                       selectedItem.findViewById<View>(R.id.my_list_underline_nav) ?:
                       selectedItem.findViewById<View>(R.id.settings_underline_nav)
        
        underline?.visibility = View.VISIBLE
        
        val icon = selectedItem.findViewById<android.widget.ImageView>(R.id.movies_icon)
                  ?: selectedItem.findViewById<android.widget.ImageView>(R.id.tv_icon)
                  ?: selectedItem.findViewById<android.widget.ImageView>(R.id.my_list_icon)
                  ?: selectedItem.findViewById<android.widget.ImageView>(R.id.settings_icon)
        
        icon?.setColorFilter(getColor(R.color.green_accent))
    }
    
    /**
     * All four ids are tried on each item because the item's own type is not known here; ids the
     * item lacks return null and are skipped.
     */
    private fun resetNavItem(item: View) {
        // Hide all underlines
        item.findViewById<View>(R.id.movies_underline_nav)?.visibility = View.GONE
        item.findViewById<View>(R.id.tv_underline_nav)?.visibility = View.GONE
        item.findViewById<View>(R.id.my_list_underline_nav)?.visibility = View.GONE
        item.findViewById<View>(R.id.settings_underline_nav)?.visibility = View.GONE
        
        // Reset all icon colors
        item.findViewById<android.widget.ImageView>(R.id.movies_icon)?.setColorFilter(getColor(R.color.white))
        item.findViewById<android.widget.ImageView>(R.id.tv_icon)?.setColorFilter(getColor(R.color.white))
        item.findViewById<android.widget.ImageView>(R.id.my_list_icon)?.setColorFilter(getColor(R.color.white))
        item.findViewById<android.widget.ImageView>(R.id.settings_icon)?.setColorFilter(getColor(R.color.white))
    }
}

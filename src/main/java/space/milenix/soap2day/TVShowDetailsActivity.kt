/*
 * Shows the details of one TV show, whose id comes from the "tv_show_id" intent extra, and lets
 * the user watch, save and browse related content. onCreate wires buttons, tabs and lists, then
 * asks TVShowsViewModel for details and similar shows. The results come back through LiveData
 * observers that fill the text, images, trailer row, similar-shows row, season spinner and episode
 * list. Most clicks hand their real action to AdsManager.showInterstitial as a callback. Saved
 * state is kept in MyListManager, which must exist before setupSaveButton runs, and the adapters
 * must exist before the observers deliver values.
 */
package space.milenix.soap2day

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import space.milenix.soap2day.data.local.MyListManager
import space.milenix.soap2day.data.model.Movie
import space.milenix.soap2day.data.model.TVShow
import space.milenix.soap2day.data.model.Video
import space.milenix.soap2day.ui.adapter.EpisodesAdapter
import space.milenix.soap2day.ui.adapter.HorizontalMoviesAdapter
import space.milenix.soap2day.ui.adapter.TrailersAdapter
import space.milenix.soap2day.ui.viewmodel.TVShowsViewModel

/**
 * Screen data lives in the view model; the fields here hold the show id, the adapters the
 * observers feed, and the tab choice.
 */
class TVShowDetailsActivity : BaseActivity() {
    private val viewModel: TVShowsViewModel by viewModels()
    /**
     * -1 matches the default passed to getIntExtra, so a missing extra is caught by the check in
     * onCreate.
     */
    private var tvShowId: Int = -1
    /**
     * Replaced, not updated in place, each time show details arrive (see updateTrailersAdapter).
     */
    private lateinit var trailersAdapter: TrailersAdapter
    private lateinit var similarTVShowsAdapter: HorizontalMoviesAdapter
    private lateinit var episodesAdapter: EpisodesAdapter
    private lateinit var myListManager: MyListManager
    /**
     * With isEpisodesTabSelected this records the current tab: trailer true means Trailers,
     * episodes true means Episodes, and both false means More Like This; the switch methods never
     * set both true.
     */
    private var isTrailerTabSelected = true // Track selected tab
    private var isEpisodesTabSelected = false // Track episodes tab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_tv_show_details)

        // enableEdgeToEdge lets content draw behind the system bars, so the root view is padded by
        // their insets; returning the insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        tvShowId = intent.getIntExtra("tv_show_id", -1)
        
        // Returning here skips every setup step and both loads, so no listeners or observers exist
        // for an invalid show.
        if (tvShowId == -1) {
            Toast.makeText(this, "Invalid TV show", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Created before setupSaveButton, which reads the stored saved state right away.
        myListManager = MyListManager(this)
        
        setupBackButton()
        setupWatchButtons()
        setupSaveButton()
        setupTabs()
        // The observer bodies use the lateinit adapters, so setupRecyclerViews has to run before
        // setupObservers.
        setupRecyclerViews()
        setupObservers()
        
        // Initialize ads
        AdsManager.initialize(this)

        // Results are delivered through selectedTVShow and similarTVShows, which the observers
        // registered above handle.
        viewModel.loadTVShowDetails(tvShowId)
        viewModel.loadSimilarTVShows(tvShowId)
    }

    private fun setupBackButton() {
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            // Show ad before navigating back
            AdsManager.showInterstitial(this) {
                // finish is passed as the callback, so whether and when the screen closes is
                // decided by AdsManager.showInterstitial.
                finish()
            }
        }
    }

    private fun setupWatchButtons() {
        // Watch Trailer button (Play button) - always accessible, shows ad
        findViewById<View>(R.id.watch_trailer_button).setOnClickListener {
            AdsManager.showInterstitial(this) {
                // The show is read when the callback runs; if details have not loaded yet, the
                // value is null and nothing opens.
                viewModel.selectedTVShow.value?.let { openYouTubeTrailer(it) }
            }
        }

        // Watch Now button - requires system restriction or unlock
        findViewById<View>(R.id.watch_now_button).setOnClickListener {
            AdsManager.showInterstitial(this) {
                viewModel.selectedTVShow.value?.let { tvShow ->
                    if (AdsControlManager.isSystemRestricted(this)) {
                        openYouTubeTVShow(tvShow)
                    } else {
                        // Check if unlocked
                        if (UnlockManager.isFullyUnlocked()) {
                            openYouTubeTVShow(tvShow)
                        } else {
                            // Show unlock dialog
                            UnlockDialogManager.checkAndShowUnlock(this) {
                                // After unlock, open YouTube
                                openYouTubeTVShow(tvShow)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: results [Teaser A, Trailer B] picks B; [Teaser A] picks A; null or empty results
     * show the toast instead.
     */
    private fun openYouTubeTrailer(tvShow: TVShow) {
        // Prefer a video of type "Trailer", otherwise fall back to the first video
        val trailerKey = tvShow.videos?.results?.find { it.type == "Trailer" }?.key
            ?: tvShow.videos?.results?.firstOrNull()?.key
        if (trailerKey != null) {
            openYouTube(trailerKey)
        } else {
            Toast.makeText(this, "Trailer not available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the same key choice as openYouTubeTrailer, but with no video it falls back to a YouTube
     * search rather than a toast.
     */
    private fun openYouTubeTVShow(tvShow: TVShow) {
        // Prefer a video of type "Trailer", otherwise fall back to the first video
        val trailerKey = tvShow.videos?.results?.find { it.type == "Trailer" }?.key
            ?: tvShow.videos?.results?.firstOrNull()?.key
        if (trailerKey != null) {
            openYouTube(trailerKey)
        } else {
            // Fallback: search YouTube for the TV show
            val searchQuery = Uri.encode("${tvShow.name} full episodes")
            val youtubeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=$searchQuery"))
            // Restricting the intent to the YouTube app package makes resolveActivity return null
            // when that app is absent, which sends the same search URL to any app that handles it.
            youtubeIntent.setPackage("com.google.android.youtube")
            
            if (youtubeIntent.resolveActivity(packageManager) != null) {
                startActivity(youtubeIntent)
            } else {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=$searchQuery"))
                startActivity(browserIntent)
            }
        }
    }

    private fun openYouTube(videoKey: String) {
        // The vnd.youtube scheme targets an app that can play the key; when none resolves, the
        // same key goes into a web watch URL.
        val youtubeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoKey"))
        youtubeIntent.putExtra("VIDEO_ID", videoKey)
        if (youtubeIntent.resolveActivity(packageManager) != null) {
            startActivity(youtubeIntent)
        } else {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$videoKey"))
            startActivity(browserIntent)
        }
    }

    private fun setupSaveButton() {
        val saveButton = findViewById<View>(R.id.save_button)
        val saveButtonText = findViewById<TextView>(R.id.save_button_text)

        // The label is set from the id in the intent before any details load, so it is correct
        // before the network returns.
        updateSaveButtonState(saveButtonText, myListManager.isTVShowSaved(tvShowId))

        saveButton.setOnClickListener {
            AdsManager.showInterstitial(this) {
                viewModel.selectedTVShow.value?.let { tvShow ->
                    val isSaved = myListManager.isTVShowSaved(tvShow.id)
                    if (isSaved) {
                        myListManager.removeTVShow(tvShow.id)
                        Toast.makeText(this, "Removed from My List", Toast.LENGTH_SHORT).show()
                    } else {
                        myListManager.saveTVShow(tvShow)
                        Toast.makeText(this, "Saved to My List", Toast.LENGTH_SHORT).show()
                    }
                    // The label is flipped from the pre-click value instead of re-reading the
                    // store.
                    updateSaveButtonState(saveButtonText, !isSaved)
                }
            }
        }
        
        // Observe TV show changes to update save button state
        viewModel.selectedTVShow.observe(this) { tvShow ->
            tvShow?.let {
                updateSaveButtonState(saveButtonText, myListManager.isTVShowSaved(it.id))
            }
        }
    }

    private fun updateSaveButtonState(saveButtonText: TextView, isSaved: Boolean) {
        if (isSaved) {
            saveButtonText.text = "Saved"
        } else {
            saveButtonText.text = "Save"
        }
    }

    /**
     * Views are looked up once here and captured by the click lambdas, which pass them to the
     * switch methods.
     */
    private fun setupTabs() {
        val trailerTab = findViewById<TextView>(R.id.tab_trailer)
        val moreLikeThisTab = findViewById<TextView>(R.id.tab_more_like_this)
        val episodesTab = findViewById<TextView>(R.id.tab_episodes)
        val trailerUnderline = findViewById<View>(R.id.trailer_underline)
        val moreLikeThisUnderline = findViewById<View>(R.id.more_like_this_underline)
        val episodesUnderline = findViewById<View>(R.id.episodes_underline)
        val trailersRecyclerView = findViewById<RecyclerView>(R.id.trailers_recycler_view)
        val similarTVShowsRecyclerView = findViewById<RecyclerView>(R.id.similar_tv_shows_recycler_view)
        val episodesContainer = findViewById<View>(R.id.episodes_container)

        trailerTab.setOnClickListener {
            AdsManager.showInterstitial(this) {
                switchToTrailerTab(trailerTab, moreLikeThisTab, episodesTab, trailerUnderline, moreLikeThisUnderline, episodesUnderline, trailersRecyclerView, similarTVShowsRecyclerView, episodesContainer)
            }
        }

        moreLikeThisTab.setOnClickListener {
            AdsManager.showInterstitial(this) {
                switchToMoreLikeThisTab(trailerTab, moreLikeThisTab, episodesTab, trailerUnderline, moreLikeThisUnderline, episodesUnderline, trailersRecyclerView, similarTVShowsRecyclerView, episodesContainer)
            }
        }

        episodesTab.setOnClickListener {
            AdsManager.showInterstitial(this) {
                switchToEpisodesTab(trailerTab, moreLikeThisTab, episodesTab, trailerUnderline, moreLikeThisUnderline, episodesUnderline, trailersRecyclerView, similarTVShowsRecyclerView, episodesContainer)
            }
        }

        // Set initial state
        switchToTrailerTab(trailerTab, moreLikeThisTab, episodesTab, trailerUnderline, moreLikeThisUnderline, episodesUnderline, trailersRecyclerView, similarTVShowsRecyclerView, episodesContainer)
    }

    /**
     * Each switch method sets all nine views, so the result never depends on which tab was showing
     * before.
     */
    private fun switchToTrailerTab(
        trailerTab: TextView, moreLikeThisTab: TextView, episodesTab: TextView,
        trailerUnderline: View, moreLikeThisUnderline: View, episodesUnderline: View,
        trailersRecyclerView: RecyclerView, similarTVShowsRecyclerView: RecyclerView, episodesContainer: View
    ) {
        isTrailerTabSelected = true
        isEpisodesTabSelected = false
        trailerTab.setTextColor(getColor(R.color.green_accent))
        moreLikeThisTab.setTextColor(getColor(R.color.search_text_hint))
        episodesTab.setTextColor(getColor(R.color.search_text_hint))
        trailerUnderline.visibility = View.VISIBLE
        moreLikeThisUnderline.visibility = View.GONE
        episodesUnderline.visibility = View.GONE
        trailersRecyclerView.visibility = View.VISIBLE
        similarTVShowsRecyclerView.visibility = View.GONE
        episodesContainer.visibility = View.GONE
    }

    private fun switchToMoreLikeThisTab(
        trailerTab: TextView, moreLikeThisTab: TextView, episodesTab: TextView,
        trailerUnderline: View, moreLikeThisUnderline: View, episodesUnderline: View,
        trailersRecyclerView: RecyclerView, similarTVShowsRecyclerView: RecyclerView, episodesContainer: View
    ) {
        isTrailerTabSelected = false
        isEpisodesTabSelected = false
        trailerTab.setTextColor(getColor(R.color.search_text_hint))
        moreLikeThisTab.setTextColor(getColor(R.color.green_accent))
        episodesTab.setTextColor(getColor(R.color.search_text_hint))
        trailerUnderline.visibility = View.GONE
        moreLikeThisUnderline.visibility = View.VISIBLE
        episodesUnderline.visibility = View.GONE
        trailersRecyclerView.visibility = View.GONE
        similarTVShowsRecyclerView.visibility = View.VISIBLE
        episodesContainer.visibility = View.GONE
    }

    private fun switchToEpisodesTab(
        trailerTab: TextView, moreLikeThisTab: TextView, episodesTab: TextView,
        trailerUnderline: View, moreLikeThisUnderline: View, episodesUnderline: View,
        trailersRecyclerView: RecyclerView, similarTVShowsRecyclerView: RecyclerView, episodesContainer: View
    ) {
        isTrailerTabSelected = false
        isEpisodesTabSelected = true
        trailerTab.setTextColor(getColor(R.color.search_text_hint))
        moreLikeThisTab.setTextColor(getColor(R.color.search_text_hint))
        episodesTab.setTextColor(getColor(R.color.green_accent))
        trailerUnderline.visibility = View.GONE
        moreLikeThisUnderline.visibility = View.GONE
        episodesUnderline.visibility = View.VISIBLE
        trailersRecyclerView.visibility = View.GONE
        similarTVShowsRecyclerView.visibility = View.GONE
        episodesContainer.visibility = View.VISIBLE
        // Set up the season spinner if no season details are loaded yet
        if (viewModel.seasonDetails.value == null) {
            viewModel.selectedTVShow.value?.let { tvShow ->
                setupSeasonSpinner(tvShow)
            }
        }
    }

    private fun setupRecyclerViews() {
        // Trailers RecyclerView
        findViewById<RecyclerView>(R.id.trailers_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@TVShowDetailsActivity, LinearLayoutManager.HORIZONTAL, false)
            // Starts empty; updateTrailersAdapter replaces it once details arrive.
            trailersAdapter = TrailersAdapter(emptyList()) { video ->
                AdsManager.showInterstitial(this@TVShowDetailsActivity) {
                    openYouTube(video.key)
                }
            }
            adapter = trailersAdapter
        }

        // Similar TV Shows RecyclerView
        findViewById<RecyclerView>(R.id.similar_tv_shows_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@TVShowDetailsActivity, LinearLayoutManager.HORIZONTAL, false)
            // A click starts a new instance of this activity for the clicked id, stacked above the
            // current one; the row items are Movie values built from shows, so their id is the
            // show id.
            similarTVShowsAdapter = HorizontalMoviesAdapter { tvShow ->
                // Show ad before opening another TV show
                AdsManager.showInterstitial(this@TVShowDetailsActivity) {
                    val intent = Intent(this@TVShowDetailsActivity, TVShowDetailsActivity::class.java).apply {
                        putExtra("tv_show_id", tvShow.id)
                    }
                    startActivity(intent)
                }
            }
            adapter = similarTVShowsAdapter
        }

        // Episodes RecyclerView
        findViewById<RecyclerView>(R.id.episodes_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@TVShowDetailsActivity)
            // Stays empty until the seasonDetails observer supplies a season's episodes.
            episodesAdapter = EpisodesAdapter(emptyList())
            adapter = episodesAdapter
        }
    }

    /**
     * Rebuilds the adapter with the same click behaviour and attaches it, dropping the previous
     * one.
     */
    private fun updateTrailersAdapter(trailers: List<Video>) {
        trailersAdapter = TrailersAdapter(trailers) { video ->
            AdsManager.showInterstitial(this) {
                openYouTube(video.key)
            }
        }
        findViewById<RecyclerView>(R.id.trailers_recycler_view).adapter = trailersAdapter
    }

    private fun setupObservers() {
        viewModel.selectedTVShow.observe(this) { tvShow ->
            tvShow?.let {
                displayTVShowDetails(it)
                // Only videos of type "Trailer" or "Teaser" are listed, so [Trailer, Clip, Teaser]
                // shows two items; null videos give an empty list.
                updateTrailersAdapter(it.videos?.results?.filter { video ->
                    video.type == "Trailer" || video.type == "Teaser"
                } ?: emptyList())
                // Called on every details emission, so the spinner is rebuilt each time the show
                // changes.
                setupSeasonSpinner(it)
            }
        }

        // The movie row adapter shows each similar show under its name and opens it by its id.
        viewModel.similarTVShows.observe(this) { tvShows ->
            similarTVShowsAdapter.submitList(tvShows.map {
                // Values are passed to Movie by position; the name fills the title slot, the first
                // air date fills the date slot, and the two remaining slots are null.
                Movie(it.id, it.name, it.overview, it.posterPath, it.backdropPath, it.firstAirDate, it.voteAverage, null, it.genres, it.videos, null)
            })
        }

        viewModel.seasonDetails.observe(this) { seasonDetails ->
            seasonDetails?.let {
                // Replaces the list with the episodes of whichever season was loaded last.
                episodesAdapter.updateEpisodes(it.episodes)
            }
        }

        viewModel.isLoading.observe(this) { }

        // Each non-null error emitted by the view model is shown once as a toast.
        viewModel.error.observe(this) { error ->
            error?.let {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupSeasonSpinner(tvShow: TVShow) {
        // A null season count becomes 0, which leaves the spinner and its listener unchanged.
        val numberOfSeasons = tvShow.numberOfSeasons ?: 0
        if (numberOfSeasons > 0) {
            // Example: 3 seasons give ["Season 1", "Season 2", "Season 3"].
            val seasonNames = (1..numberOfSeasons).map { "Season $it" }
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, seasonNames)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            findViewById<Spinner>(R.id.season_spinner).adapter = adapter

            findViewById<Spinner>(R.id.season_spinner).onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Spinner positions start at 0 and seasons at 1, so position 2 loads season 3.
                    val seasonNumber = position + 1
                    viewModel.loadSeasonDetails(tvShow.id, seasonNumber)
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>) {}
            }
        }
    }

    private fun displayTVShowDetails(tvShow: TVShow) {
        // Title
        findViewById<TextView>(R.id.tv_show_title).text = tvShow.name
        
        // Overview
        findViewById<TextView>(R.id.tv_show_overview).text = tvShow.overview
        
        // Rating
        val ratingText = findViewById<View>(R.id.rating_badge).findViewById<TextView>(R.id.rating_text)
        // String.format uses the default locale, so 7.456 shows as "7.5" or, in comma locales,
        // "7,5".
        ratingText.text = String.format("%.1f", tvShow.voteAverage)
        
        // First air date
        findViewById<TextView>(R.id.tv_show_first_air_date).text = tvShow.firstAirDate ?: "N/A"
        
        // Seasons
        val seasonsText = tvShow.numberOfSeasons?.let { "$it seasons" } ?: "N/A"
        findViewById<TextView>(R.id.tv_show_seasons).text = seasonsText
        
        // Genres
        val genresText = tvShow.genres?.take(2)?.joinToString(" \u2022 ") { it.name } ?: ""
        findViewById<TextView>(R.id.tv_show_genres).text = genresText
        findViewById<TextView>(R.id.tv_show_genres).visibility = if (genresText.isNotEmpty()) View.VISIBLE else View.GONE
        
        // Backdrop
        findViewById<ImageView>(R.id.tv_show_backdrop).apply {
            val backdropUrl = tvShow.getFullBackdropPath()
            load(backdropUrl) {
                crossfade(true)
                // Coil decodes the backdrop at 1920x1080 rather than at the view's measured size.
                size(1920, 1080)
            }
        }
        
        // Poster
        findViewById<ImageView>(R.id.tv_show_poster).apply {
            val posterUrl = tvShow.getFullPosterPathOriginal()
            load(posterUrl) {
                crossfade(true)
                // The original-size poster URL is decoded at 780x1170.
                size(780, 1170)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the show held by this activity's view model once the activity is destroyed.
        viewModel.clearSelectedTVShow()
    }
}

/*
 * Poster-card adapters for movies and TV shows. Both use ListAdapter, so submitList diffs the new
 * list against the old one and updates only what changed. Items match by TMDB id and count as
 * unchanged only when the whole data class is equal. The two View helpers here are also used by
 * the other adapter files of this package.
 */
package space.milenix.soap2day.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import space.milenix.soap2day.R
import space.milenix.soap2day.data.model.Movie
import space.milenix.soap2day.data.model.TVShow

/**
 * attachToRoot is false so that RecyclerView attaches the view itself, while the parent still
 * supplies the layout params.
 */
internal fun ViewGroup.inflate(layout: Int): View =
    LayoutInflater.from(context).inflate(layout, this, false)

/**
 * Converts dp to pixels and truncates: 120 dp at density 2.625 gives 315 px.
 */
internal fun View.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

/** Poster card from item_movie: image and title. */
class PosterHolder(view: View) : RecyclerView.ViewHolder(view) {
    // Public so HorizontalMoviesAdapter can resize the image.
    val poster: ImageView = view.findViewById(R.id.movie_poster_image)
    private val title: TextView = view.findViewById(R.id.movie_title_text)

    fun bind(url: String?, name: String?, onClick: () -> Unit) {
        poster.load(url)
        title.text = name
        // Replaced on every bind so a recycled card opens the item it now shows.
        itemView.setOnClickListener { onClick() }
    }
}

private object MovieDiff : DiffUtil.ItemCallback<Movie>() {
    override fun areItemsTheSame(oldItem: Movie, newItem: Movie) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: Movie, newItem: Movie) = oldItem == newItem
}

private object TVShowDiff : DiffUtil.ItemCallback<TVShow>() {
    override fun areItemsTheSame(oldItem: TVShow, newItem: TVShow) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: TVShow, newItem: TVShow) = oldItem == newItem
}

open class MoviesAdapter(private val onMovieClick: (Movie) -> Unit) :
    ListAdapter<Movie, PosterHolder>(MovieDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PosterHolder(parent.inflate(R.layout.item_movie))

    override fun onBindViewHolder(holder: PosterHolder, position: Int) {
        val movie = getItem(position)
        holder.bind(movie.getFullPosterPath(), movie.title) { onMovieClick(movie) }
    }
}

/** Same cards at a fixed width, for horizontal rows. */
class HorizontalMoviesAdapter(onMovieClick: (Movie) -> Unit) : MoviesAdapter(onMovieClick) {
    /**
     * Fixed 120 × 180 dp cards keep every poster in a horizontal row the same size.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        super.onCreateViewHolder(parent, viewType).apply {
            itemView.layoutParams.width = itemView.dp(120)
            poster.layoutParams.height = itemView.dp(180)
        }
}

class TVShowsAdapter(private val onTVShowClick: (TVShow) -> Unit) :
    ListAdapter<TVShow, PosterHolder>(TVShowDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PosterHolder(parent.inflate(R.layout.item_movie))

    override fun onBindViewHolder(holder: PosterHolder, position: Int) {
        val show = getItem(position)
        holder.bind(show.getFullPosterPath(), show.name) { onTVShowClick(show) }
    }
}

/*
 * Adapters for the home screen: a row of category chips that remembers the tapped one, and a
 * vertical list of genre rows. Each genre row holds its own horizontal poster list, and a native
 * ad row is slotted in once an ad loads. CategoryHeadersAdapter starts loading the ad when it is
 * constructed. Until the ad arrives the list is only genre rows; afterwards every position past
 * the ad maps back to the category one index earlier.
 */
package space.milenix.soap2day.ui.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appodeal.ads.NativeAd
import space.milenix.soap2day.NativeAdsManager
import space.milenix.soap2day.R
import space.milenix.soap2day.data.model.Movie
import space.milenix.soap2day.data.model.TVShow

data class Category(val id: String, val title: String)

data class CategoryData(
    val title: String,
    val genreId: Int,
    val movies: List<Movie>,
    val tvShows: List<TVShow> = emptyList()
)

/** Horizontal chips; the last tapped one is highlighted. */
class CategoriesAdapter(
    private val categories: List<Category>,
    private val onCategoryClick: (Category) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index of the highlighted chip; it starts at 0, so the first chip is highlighted before any
     * tap.
     */
    private var selected = 0

    override fun getItemCount() = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(parent.inflate(R.layout.item_category)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chip = holder.itemView as TextView
        chip.text = categories[position].title
        val color = if (position == selected) R.color.green_accent else R.color.white
        chip.setTextColor(ContextCompat.getColor(chip.context, color))
        chip.setOnClickListener {
            // Read at tap time, because the position captured at bind time may be stale after
            // items move; NO_POSITION means the item is being removed, so the tap is ignored.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                // Rebinding only the old and the new chip recolours just those two.
                notifyItemChanged(selected)
                selected = pos
                notifyItemChanged(pos)
                onCategoryClick(categories[pos])
            }
        }
    }
}

/** Genre rows of horizontal movie lists, with one native ad row after the second row. */
class CategoryHeadersAdapter(
    private var categories: List<CategoryData>,
    private val onMovieClick: (Movie) -> Unit,
    activity: Activity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var ad: NativeAd? = null

    init {
        // When the ad arrives, the item count and all later positions shift by one, so the whole
        // list is rebound.
        NativeAdsManager.loadNativeAd(activity, onAdLoaded = { loaded ->
            ad = loaded
            notifyDataSetChanged()
        })
    }

    /**
     * With 6 rows the ad sits at position 2, after the second row; with a single row it goes to
     * position 1, the end; -1 means no ad.
     */
    private val adPosition get() = if (ad == null) -1 else minOf(2, categories.size)

    fun updateCategories(categories: List<CategoryData>) {
        this.categories = categories
        notifyDataSetChanged()
    }

    override fun getItemCount() = categories.size + if (ad == null) 0 else 1

    override fun getItemViewType(position: Int) =
        if (position == adPosition) R.layout.item_native_ad else R.layout.item_category_header

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(viewType)
        return if (viewType == R.layout.item_native_ad) object : RecyclerView.ViewHolder(view) {}
        else RowHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RowHolder) {
            // Positions after the ad are one past their category: with the ad at 2, position 3
            // shows categories[2] and position 6 shows categories[5].
            holder.bind(categories[if (adPosition in 0 until position) position - 1 else position])
        } else {
            holder.itemView.findViewById<TextView>(R.id.native_ad_title).text = ad?.title
            holder.itemView.findViewById<TextView>(R.id.native_ad_description).text = ad?.description
        }
    }

    private inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.category_header_title)
        /**
         * Each row holder owns one HorizontalMoviesAdapter, so a recycled row gets its new list
         * through submitList and only changed posters update.
         */
        private val movies = HorizontalMoviesAdapter(onMovieClick)

        init {
            view.findViewById<RecyclerView>(R.id.category_header_recycler_view).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = movies
            }
        }

        fun bind(data: CategoryData) {
            title.text = data.title
            movies.submitList(data.movies)
        }
    }
}

/*
 * RecyclerView adapters for the details screens (trailers, cast and season episodes), all drawn
 * with the same two-line TextHolder from item_text. Trailer and cast items get a fixed width in
 * dp, while episodes keep the layout's own width. Cast and episodes swap in a whole new list
 * later; trailers are fixed at construction.
 */
package space.milenix.soap2day.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import space.milenix.soap2day.R
import space.milenix.soap2day.data.model.Cast
import space.milenix.soap2day.data.model.Episode
import space.milenix.soap2day.data.model.Video

/** Two-line text item from item_text. */
class TextHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val title: TextView = view.findViewById(R.id.text_item_title)
    private val subtitle: TextView = view.findViewById(R.id.text_item_subtitle)

    fun bind(main: String?, sub: String?) {
        title.text = main
        subtitle.text = sub
        // Hiding an empty subtitle keeps a blank second line from taking space, as for a cast
        // entry with no character.
        subtitle.visibility = if (sub.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

/**
 * layoutParams is non-null here because the view is inflated against the parent without being
 * attached; 160 dp at density 2 becomes 320 px.
 */
private fun ViewGroup.textHolder(widthDp: Int? = null) = TextHolder(inflate(R.layout.item_text).apply {
    if (widthDp != null) layoutParams.width = dp(widthDp)
})

class TrailersAdapter(
    private val trailers: List<Video>,
    private val onTrailerClick: (Video) -> Unit
) : RecyclerView.Adapter<TextHolder>() {

    override fun getItemCount() = trailers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = parent.textHolder(160)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        val video = trailers[position]
        holder.bind(video.name, video.type)
        // The listener is set on every bind so a recycled item reports the video it now shows.
        holder.itemView.setOnClickListener { onTrailerClick(video) }
    }
}

class CastAdapter : RecyclerView.Adapter<TextHolder>() {

    private var cast = emptyList<Cast>()

    fun updateCast(cast: List<Cast>) {
        this.cast = cast
        notifyDataSetChanged()
    }

    override fun getItemCount() = cast.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = parent.textHolder(120)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        holder.bind(cast[position].name, cast[position].character)
    }
}

class EpisodesAdapter(private var episodes: List<Episode>) : RecyclerView.Adapter<TextHolder>() {

    fun updateEpisodes(episodes: List<Episode>) {
        this.episodes = episodes
        notifyDataSetChanged()
    }

    override fun getItemCount() = episodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = parent.textHolder()

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        val episode = episodes[position]
        // Episode 3 with a null name shows as "3. ".
        holder.bind("${episode.episodeNumber}. ${episode.name.orEmpty()}", episode.overview)
    }
}

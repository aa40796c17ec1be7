// Stand-in for the two servers the app talks to: the maker's control config server
// (GET /control-config.json) and TMDB's v3 API (/3/...), answered from tmdb-catalog.json.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer(dir: File = File("stubs")) {
    @Volatile var config: JsonObject = read(File(dir, "control-config.json"))
    private val catalog = read(File(dir, "tmdb-catalog.json"))
    private val genres = catalog.getAsJsonArray("genres").associateBy { it.asJsonObject["id"].asInt }
    // Base order is popularity desc, so filtered lists (search, discover, similar ties) follow it.
    private val movies = items("movies")
    private val shows = items("tv")
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port
    val tmdbUrl: String get() = "http://127.0.0.1:$port/3/"
    val configUrl: String get() = "http://127.0.0.1:$port/control-config.json"

    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newFixedThreadPool(4)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.run { stop(0); (executor as ExecutorService).shutdown() }
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2).map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
            kv[0] to kv.getOrElse(1) { "" }
        }
        val seg = ex.requestURI.path.trim('/').split('/')
        val key = config["tmdb_api_key"]
        val (code, body) = try {
            when {
                seg == listOf("control-config.json") -> 200 to config
                seg[0] != "3" -> notFound()
                key == null || !key.isJsonPrimitive || q["api_key"] != key.asString ->
                    401 to error(7, "Invalid API key: You must be granted a valid key.")
                else -> tmdb(seg.drop(1), q)?.let { 200 to it } ?: notFound()
            }
        } catch (e: Exception) {
            500 to error(11, "Internal error: $e")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json; charset=utf-8"
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun tmdb(seg: List<String>, q: Map<String, String>): JsonElement? {
        val tv = "tv" in seg.take(2)
        val all = if (tv) shows else movies
        val item = all.find { it["id"].asInt == seg.getOrNull(1)?.toIntOrNull() }
        return when (seg.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }) {
            "movie/popular", "tv/popular" -> page(all)
            "movie/top_rated", "tv/top_rated" -> page(all.sortedByDescending { it.num("vote_average") })
            // Trending rule: popularity × vote_average, so a well-rated title can overtake a more popular one.
            "trending/movie/week", "trending/tv/week" ->
                page(all.sortedByDescending { it.num("popularity") * it.num("vote_average") })
            "movie/now_playing" -> {
                // now_playing here means within 60 days of the newest release date in the catalog,
                // whatever today is, while TMDB counts from the current date.
                val newest = all.maxOf { it.date() }
                page(all.filter { it.date() >= newest.minusDays(60) }.sortedByDescending { it.date() })
            }
            "tv/on_the_air" -> page(all.filter { it["in_production"]?.asBoolean == true })
            "search/movie", "search/tv" -> {
                val text = q["query"].orEmpty().trim().lowercase()
                val field = if (tv) "name" else "title"
                page(all.filter { text.isNotEmpty() && text in it[field].asString.lowercase() })
            }
            "discover/movie", "discover/tv" -> {
                // A pipe-separated OR list, which TMDB accepts, parses to no ids here, so every
                // title matches.
                val wanted = q["with_genres"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
                page(all.filter { it.genreIds().containsAll(wanted) })
            }
            "movie/#", "tv/#" -> item?.let { details(it, tv, q["append_to_response"].orEmpty().split(',')) }
            "movie/#/similar", "tv/#/similar" -> item?.let { me ->
                val shared = { o: JsonObject -> o.genreIds().count { it in me.genreIds() } }
                page(all.filter { it !== me && shared(it) > 0 }.sortedByDescending(shared))
            }
            "tv/#/season/#" -> item?.getAsJsonArray("seasons")?.map { it.asJsonObject }
                ?.find { it["season_number"].asInt == seg[3].toInt() }
                ?.let { obj("season_number" to it["season_number"], "episodes" to it["episodes"]) }
            else -> null
        }
    }

    private fun details(it: JsonObject, tv: Boolean, append: List<String>): JsonObject {
        val d = brief(it)
        d.remove("genre_ids")
        d.add("genres", JsonArray().apply { it.genreIds().mapNotNull(genres::get).forEach(::add) })
        if (tv) d.addProperty("number_of_seasons", it.getAsJsonArray("seasons")?.size() ?: 0)
        if ("videos" in append) d.add("videos", obj("results" to (it["videos"] ?: JsonArray())))
        // Only cast is filled here, while TMDB's credits also carries crew.
        if ("credits" in append) d.add("credits", obj("cast" to (it["cast"] ?: JsonArray())))
        return d
    }

    private fun brief(o: JsonObject) = o.deepCopy().apply { listOf("cast", "videos", "seasons").forEach(::remove) }

    /**
     * All matches come back as page 1 of 1 and any page parameter is ignored, where TMDB splits
     * lists into pages of 20.
     */
    private fun page(list: List<JsonObject>) = obj(
        "page" to 1, "results" to JsonArray().apply { list.forEach { add(brief(it)) } },
        "total_results" to list.size, "total_pages" to 1,
    )

    private fun items(name: String) =
        catalog.getAsJsonArray(name).map { it.asJsonObject }.sortedByDescending { it.num("popularity") }

    private fun JsonObject.num(f: String) = this[f]?.asDouble ?: 0.0
    private fun JsonObject.date() = LocalDate.parse(this["release_date"].asString)
    private fun JsonObject.genreIds() = getAsJsonArray("genre_ids")?.map { it.asInt } ?: emptyList()
    private fun notFound() = 404 to error(34, "The resource you requested could not be found.")
    private fun error(code: Int, msg: String) = obj("status_code" to code, "status_message" to msg, "success" to false)

    private fun obj(vararg fields: Pair<String, Any>) = JsonObject().apply {
        for ((k, v) in fields) when (v) {
            is JsonElement -> add(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            else -> addProperty(k, v.toString())
        }
    }

    private fun read(f: File) = JsonParser.parseString(f.readText()).asJsonObject
}

fun main(args: Array<String>) {
    val s = StubServer().start(args.getOrNull(0)?.toIntOrNull() ?: 0)
    println("TMDB (v3) base URL:  ${s.tmdbUrl}")
    println("Control config URL: ${s.configUrl}")
    Thread.currentThread().join()
}

/*
 * Talks to an Xtream-style player_api.php server and turns its JSON into Account, Category, Item,
 * Program, Info and SeriesData values, and also builds playback URLs. Almost every request URL
 * comes from api, which reads Session.base, Session.user and Session.pass, so Session must be
 * filled before these calls; check and fetch take their target directly instead. Network access
 * goes through open, which follows up to six redirects by hand, and then get, which reads the
 * whole body on Dispatchers.IO; items instead streams the body through JsonReader. Parsing
 * tolerates loose data: JSON nulls become empty strings and non-object entries are skipped, while
 * HTTP and top-level parse errors propagate as exceptions.
 */
package com.lorvilio.turbo

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente da API Xtream Codes. As chamadas de rede rodam em Dispatchers.IO.
 */
object Xtream {
    /**
     * Form encoding turns a space into "+"; it is used both for query values and for the path
     * segments of the playback URLs below.
     */
    internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Normaliza a URL de uma imagem do catálogo: completa o esquema ou o servidor
     * quando vem só o caminho.
     */
    fun image(raw: String): String {
        var s = raw.trim()
        // A literal "null" string is treated as missing, and returning "" lets callers test with
        // isNotBlank.
        if (s.isEmpty() || s.equals("null", true)) return ""
        s = when {
            s.startsWith("//") -> "https:$s"
            s.startsWith("/") -> "${Session.base}$s"
            s.startsWith("http://") || s.startsWith("https://") -> s
            s.substringBefore('/').contains('.') && s.contains('/') -> "http://$s"
            else -> "${Session.base}/$s"
        }
        // Only spaces are escaped; every other character passes through unchanged.
        return s.replace(" ", "%20")
    }

    /**
     * A null action omits the action parameter, which is the plain user_info request used by login
     * and account; extra must already start with "&" and hold encoded values.
     */
    internal fun api(action: String?, extra: String = ""): String {
        val a = action?.let { "&action=$it" } ?: ""
        return "${Session.base}/player_api.php" +
            "?username=${enc(Session.user)}&password=${enc(Session.pass)}$a$extra"
    }

    /**
     * Abre uma conexão com timeouts, seguindo redirects manualmente (até 6 saltos).
     */
    internal fun open(url: String, connectMs: Int = 15000, readMs: Int = 180000): HttpURLConnection {
        var target = url
        // Each pass opens a fresh connection, so at most six requests are made and a sixth 3xx
        // response ends in the exception below.
        repeat(6) {
            val conn = (URL(target).openConnection() as HttpURLConnection).apply {
                connectTimeout = connectMs
                readTimeout = readMs
                // Redirects are handled in this loop because HttpURLConnection does not follow a
                // redirect that switches between http and https.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "LorviLioTV/1.0")
            }
            // Reading responseCode sends the request; any non-3xx answer, errors included, is
            // handed back still open, so the caller must check the code and disconnect.
            val code = conn.responseCode
            if (code !in 300..399) return conn
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (location.isNullOrBlank()) throw IOException("HTTP $code")
            target = URL(URL(target), location).toString()
        }
        throw IOException("redirecionamentos demais")
    }

    /**
     * optString alone would return the text "null" for a JSON null; this maps both null and a
     * missing key to "".
     */
    private fun str(obj: JSONObject, key: String) =
        if (obj.isNull(key)) "" else obj.optString(key)

    /** Lê o valor atual do leitor como String, independente do tipo que o servidor mandou. */
    internal fun JsonReader.str(): String = when (peek()) {
        // Numbers are read as text, so an id sent as 123 or as "123" yields the same string.
        JsonToken.STRING, JsonToken.NUMBER -> nextString()
        JsonToken.BOOLEAN -> nextBoolean().toString()
        // The null token must still be consumed so the reader stays aligned with the next name.
        JsonToken.NULL -> { nextNull(); "" }
        else -> { skipValue(); "" }
    }

    private suspend fun get(url: String, connectMs: Int = 15000, readMs: Int = 180000): String =
        withContext(Dispatchers.IO) {
        // The connection is closed in finally even when the status check or the read throws.
        val conn = open(url, connectMs, readMs)
        try {
            val code = conn.responseCode
            // Only 2xx bodies are read; any other status becomes an IOException carrying the code.
            if (code !in 200..299) throw IOException("HTTP $code")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** GET cru, sem credenciais do servidor. */
    suspend fun fetch(url: String): String = get(url, connectMs = 5000, readMs = 8000)

    /**
     * Validates candidate credentials without touching Session, with shorter timeouts than the
     * default.
     */
    suspend fun check(server: String, user: String, pass: String): Boolean {
        val url = "${Remote.clean(server)}/player_api.php" +
            "?username=${enc(user.trim())}&password=${enc(pass.trim())}"
        val text = get(url, connectMs = 10000, readMs = 20000)
        // A body without user_info counts as a failed login, while malformed JSON still throws.
        val info = JSONObject(text).optJSONObject("user_info") ?: return false
        // auth is compared as text, so both 1 and "1" from the server pass.
        return str(info, "auth") == "1"
    }

    /**
     * Same test as check, but with the credentials already stored in Session.
     */
    suspend fun login(): Boolean {
        val text = get(api(null))
        val info = JSONObject(text).optJSONObject("user_info") ?: return false
        return str(info, "auth") == "1"
    }

    /** Conta conectada: vencimento e telas usadas/permitidas do user_info do servidor. */
    suspend fun account(): Account {
        val text = get(api(null))
        // Unlike login, a missing user_info is an error here.
        val info = JSONObject(text).optJSONObject("user_info") ?: throw IOException("sem user_info")
        return Account(
            expires = str(info, "exp_date").toLongOrNull(),
            maxCons = str(info, "max_connections").ifBlank { "1" },
            activeCons = str(info, "active_cons").ifBlank { "0" },
        )
    }

    /**
     * kind is placed inside the action, so "vod" requests get_vod_categories; the body must be a
     * JSON array or JSONArray throws.
     */
    suspend fun categories(kind: String): List<Category> {
        val text = get(api("get_${kind}_categories"))
        val arr = JSONArray(text)
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped instead of failing the list.
                val o = arr.optJSONObject(i) ?: continue
                add(Category(str(o, "category_id"), str(o, "category_name")))
            }
        }
    }

    /**
     * Lista canais/filmes/séries de uma categoria. `categoryId = null` traz o catálogo
     * inteiro.
     *
     * Faz o parse em streaming com [JsonReader], item a item, mantendo só os campos
     * usados.
     */
    suspend fun items(kind: String, categoryId: String?): List<Item> = withContext(Dispatchers.IO) {
        // Any kind other than "vod" or "live" is treated as series.
        val action = when (kind) {
            "vod" -> "get_vod_streams"
            "live" -> "get_live_streams"
            else -> "get_series"
        }
        val extra = if (categoryId != null) "&category_id=${enc(categoryId)}" else ""
        val conn = open(api(action, extra))
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            JsonReader(InputStreamReader(conn.inputStream, "UTF-8")).use { reader ->
                reader.isLenient = true
                val out = mutableListOf<Item>()
                // A body that is not an array, such as an error object, yields an empty list
                // instead of an exception.
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    reader.skipValue()
                    return@use out
                }
                reader.beginArray()
                // index counts every object, including ones later dropped for lacking an id, so
                // num reflects the position in the server's array: the third object gets "03", the
                // hundredth "100".
                var index = 0
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    // These fields are reset for each object so values never carry over from the
                    // previous item.
                    var id = ""
                    var name = ""
                    var cover = ""
                    var ext = ""
                    var catId = ""
                    var adult = false
                    var addedSort = 0L
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // If a key repeats, the last value wins, except added and last_modified,
                        // which keep the maximum.
                        when (reader.nextName()) {
                            "stream_id", "series_id" -> id = reader.str()
                            // Maior valor entre `added` e `last_modified`.
                            "added", "last_modified" ->
                                addedSort = maxOf(addedSort, reader.str().toLongOrNull() ?: 0L)
                            "name" -> name = reader.str()
                            "stream_icon", "cover" -> reader.str().takeIf { it.isNotBlank() }?.let {
                                // Blank icons are skipped, so cover stays "" rather than becoming
                                // a bare server URL.
                                cover = image(it)
                            }
                            "container_extension" -> ext = reader.str()
                            "category_id" -> catId = reader.str()
                            "is_adult" -> adult = reader.str() == "1"
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    index++
                    if (id.isNotEmpty()) out += Item(
                        id = id,
                        name = name,
                        icon = cover,
                        ext = ext.ifBlank { "mp4" },
                        num = index.toString().padStart(2, '0'),
                        catId = catId,
                        adult = adult,
                        added = addedSort,
                        kind = kind,
                    )
                }
                reader.endArray()
                out
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Guia curto (EPG) de um canal, até 4 programas, ordenados pelo início.
     * Os títulos vêm em base64 (UTF-8).
     */
    suspend fun shortEpg(streamId: String): List<Program> {
        // The limit of four is only requested from the server; the loop below does not cap the
        // count.
        val url = api("get_short_epg", "&stream_id=${enc(streamId)}&limit=4")
        val text = get(url)
        val listings = JSONObject(text).optJSONArray("epg_listings") ?: return emptyList()
        val out = mutableListOf<Program>()
        for (i in 0 until listings.length()) {
            val o = listings.optJSONObject(i) ?: continue
            // Entries without numeric start and stop timestamps are dropped.
            val start = str(o, "start_timestamp").toLongOrNull() ?: continue
            val stop = str(o, "stop_timestamp").toLongOrNull() ?: continue
            val title = decode(str(o, "title"))
            if (title.isNotEmpty()) out += Program(title, start, stop)
        }
        // The server's order is not relied on; results are sorted by start time.
        return out.sortedBy { it.start }
    }

    /**
     * Guia completo (EPG) de um canal via `get_simple_data_table`, ordenado pelo início.
     * Os títulos e a descrição vêm em base64; aqui cada um é decodificado pra UTF-8.
     */
    suspend fun fullEpg(streamId: String): List<Program> {
        // No limit is sent, so the server decides how many entries come back.
        val url = api("get_simple_data_table", "&stream_id=${enc(streamId)}")
        val text = get(url)
        val listings = JSONObject(text).optJSONArray("epg_listings") ?: return emptyList()
        val out = mutableListOf<Program>()
        for (i in 0 until listings.length()) {
            val o = listings.optJSONObject(i) ?: continue
            val start = str(o, "start_timestamp").toLongOrNull() ?: continue
            val stop = str(o, "stop_timestamp").toLongOrNull() ?: continue
            val title = decode(str(o, "title"))
            // Entries whose decoded title is empty are dropped; the description may be empty.
            if (title.isEmpty()) continue
            out += Program(title, start, stop, decode(str(o, "description")))
        }
        return out.sortedBy { it.start }
    }

    /** Base64 (UTF-8) -> texto; se nao for base64 valido, devolve a string intacta. */
    private fun decode(s: String): String {
        return try {
            // On invalid base64 the decoder throws and the raw string is returned untrimmed; only
            // decoded text is trimmed.
            String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (_: Exception) {
            s
        }
    }

    /**
     * Capa de um item buscada na ficha da API, pelo endpoint do tipo. Tenta as chaves
     * de capa e depois o fundo, normalizando e rejeitando a URL `skip`. Devolve "" se o
     * servidor não tiver imagem válida.
     */
    suspend fun cover(kind: String, id: String, skip: String = ""): String {
        // Any kind other than "series" goes to the vod info endpoint.
        val url = if (kind == "series") {
            api("get_series_info", "&series_id=${enc(id)}")
        } else {
            api("get_vod_info", "&vod_id=${enc(id)}")
        }
        val info = JSONObject(get(url, connectMs = 15000, readMs = 30000))
            .optJSONObject("info") ?: return ""
        // Keys are tried in this order; skip lets the caller reject an image it already has, so
        // the next candidate is used.
        for (key in listOf("movie_image", "cover_big", "cover")) {
            val v = image(str(info, key))
            if (v.isNotBlank() && v != skip) return v
        }
        // backdrop_path may be an array, whose first element is used, or a single string.
        val bd = info.opt("backdrop_path")
        val path = when (bd) {
            is JSONArray -> if (bd.length() > 0) bd.optString(0) else ""
            is String -> bd
            else -> ""
        }
        val b = image(path)
        // With no backdrop the path is "", which image also turns into "".
        return if (b != skip) b else ""
    }

    /**
     * Ficha do filme (`get_vod_info`): fundo, sinopse, ano, gênero, duração, nota, elenco
     * e diretor. Parse defensivo (cada campo é opcional e pode vir NULL). A nota só entra
     * se for numérica e maior que zero.
     */
    suspend fun vodInfo(vodId: String): Info {
        val text = get(api("get_vod_info", "&vod_id=${enc(vodId)}"))
        // A missing info block yields an Info with only empty values.
        val info = JSONObject(text).optJSONObject("info") ?: return Info("", "")
        val backdrop = info.opt("backdrop_path").let {
            when (it) {
                is JSONArray -> if (it.length() > 0) it.optString(0) else ""
                is String -> it
                else -> ""
            }
        }
        // The first four characters must all be digits: "2019-05-03" gives "2019", while "05/2019"
        // gives "05/2", which is rejected as "".
        val year = str(info, "releasedate").ifBlank { str(info, "release_date") }
            .ifBlank { str(info, "year") }
            .take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }.orEmpty()
        // "01:42:30" gives 3600 + 2520 + 30 = 6150 seconds; any value without exactly three
        // numeric parts, such as "102", falls back to duration_secs, and then to 0.
        val secs = str(info, "duration").split(":").mapNotNull { it.trim().toIntOrNull() }
            .let { if (it.size == 3) it[0] * 3600 + it[1] * 60 + it[2] else null }
            ?: str(info, "duration_secs").toIntOrNull() ?: 0
        val duration = when {
            // 6150 seconds shows as "1h 42min", 125 as "2min", and anything under 60 as "".
            secs >= 3600 -> "${secs / 3600}h ${(secs % 3600) / 60}min"
            secs >= 60 -> "${secs / 60}min"
            else -> ""
        }
        val num = str(info, "rating").trim()
        // A rating of "0" or non-numeric text such as "N/A" is left empty.
        val rating = if ((num.toDoubleOrNull() ?: 0.0) > 0.0) num else ""
        return Info(
            plot = str(info, "plot").ifBlank { str(info, "description") }.trim(),
            backdrop = backdrop,
            year = year,
            genre = str(info, "genre").trim(),
            duration = duration,
            rating = rating,
            cast = str(info, "cast").ifBlank { str(info, "actors") }.trim(),
            director = str(info, "director").trim(),
        )
    }

    /**
     * Episódios de uma série, achatados numa lista. `episodes` vem agrupado por
     * temporada (array de listas OU objeto chaveado).
     */
    suspend fun series(seriesId: String): SeriesData {
        val root = JSONObject(get(api("get_series_info", "&series_id=${enc(seriesId)}")))
        val flat = mutableListOf<Episode>()

        fun add(arr: JSONArray, seasonKey: String) {
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                // Without episode_num, the 1-based position inside the season array is used, and
                // only to build the default title.
                val num = str(e, "episode_num").ifBlank { (i + 1).toString() }
                flat += Episode(
                    id = str(e, "id"),
                    title = str(e, "title").ifBlank { "Episódio $num" },
                    ext = str(e, "container_extension").ifBlank { "mp4" },
                    season = str(e, "season").ifBlank { seasonKey },
                )
            }
        }

        val eps = root.opt("episodes")
        // Episodes are appended in the order the seasons are visited; no sorting is applied, and
        // any other shape of episodes gives an empty list.
        when (eps) {
            is JSONObject -> for (k in eps.keys()) eps.optJSONArray(k)?.let { add(it, k) }
            is JSONArray -> for (s in 0 until eps.length()) eps.optJSONArray(s)?.let {
                // For the array form, season numbers come from the position, so index 0 becomes
                // season "1".
                add(it, (s + 1).toString())
            }
        }

        // Ficha da série: tudo no mesmo `info` do get_series_info, com aliases para a data.
        val info = root.optJSONObject("info")?.let { i ->
            val bdRaw = i.opt("backdrop_path").let {
                when (it) {
                    is JSONArray -> if (it.length() > 0) it.optString(0) else ""
                    is String -> it
                    else -> ""
                }
            }
            // Date aliases are tried in this order, with the same four-digit year rule as vodInfo.
            val year = str(i, "releaseDate").ifBlank { str(i, "releasedate") }
                .ifBlank { str(i, "year") }
                .take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }.orEmpty()
            val num = str(i, "rating").trim()
            Info(
                plot = str(i, "plot").trim(),
                backdrop = bdRaw,
                year = year,
                genre = str(i, "genre").trim(),
                rating = if ((num.toDoubleOrNull() ?: 0.0) > 0.0) num else "",
                cast = str(i, "cast").trim(),
                director = str(i, "director").trim(),
            )
        } ?: Info("", "")

        return SeriesData(info, flat)
    }

    fun liveUrl(id: String, format: String): String {
        // Any format other than "m3u8" is served as a ts stream.
        val ext = if (format == "m3u8") "m3u8" else "ts"
        return "${Session.base}/live/${enc(Session.user)}/${enc(Session.pass)}/$id.$ext"
    }

    fun movieUrl(id: String, ext: String): String =
        "${Session.base}/movie/${enc(Session.user)}/${enc(Session.pass)}/$id.$ext"

    /**
     * id here is the episode id taken from Episode.id, not the series id.
     */
    fun episodeUrl(id: String, ext: String): String =
        "${Session.base}/series/${enc(Session.user)}/${enc(Session.pass)}/$id.$ext"
}

/*
 * Fetches the cinema's schedule as JSON, keeps a copy in app storage, and shows one day's movies
 * as a Compose list under a header. All state sits in the activity's mutableStateOf fields. load
 * writes days, loading, error and offline. The header gets the state holders themselves, so it can
 * change the date, query, sort, English-only flag and band. On every recomposition the content
 * filters and sorts all days' movies from those fields, then lists only those showing on the
 * selected day. parseSchedule turns both the saved text and the server's answer into Schedule, Day
 * and Movie values.
 */
package dev.jalrivex.highlandsranch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's start. Loads the schedule once, off the main thread, and lists the selected day's
 * movies under the DashboardItemContent header, whose tabs, search, filters and sort act on them.
 */
class MainActivity : ComponentActivity() {
    /**
     * Each field is Compose state, so a write from load or from the header recomposes the content
     * that reads it. loading starts true, so the first frame shows the loading state before load
     * has run.
     */
    private val loading = mutableStateOf(true)
    private val error = mutableStateOf("")
    private val offline = mutableStateOf(false)
    private val showFilters = mutableStateOf(false)
    private val selectedDate = mutableStateOf("")
    private val query = mutableStateOf("")
    private val alphabetical = mutableStateOf(false)
    private val englishOnly = mutableStateOf(false)
    /**
     * "all" means no band filter; any other value must equal Movie.band exactly.
     */
    private val band = mutableStateOf("all")
    private val days = mutableStateOf(emptyList<Day>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // load runs on lifecycleScope, so it is cancelled when the activity is destroyed. Its
        // state writes happen on the main thread, because only the file and network work moves to
        // Dispatchers.IO.
        lifecycleScope.launch { load() }
        setContent {
            val days = days.value
            // A movie passes when the query is found in its title or cast, ignoring case (an empty
            // query matches all), its band matches, and it isn't foreign while englishOnly is on.
            // The default order puts the highest score first. With scores 95, 80 and 30 that gives
            // Zulu Dawn, Alpha Heist, Le Voyage.
            val visible = days.flatMap { it.movies }.filter {
                (it.title.contains(query.value, true) || it.cast.contains(query.value, true)) &&
                    (band.value == "all" || it.band == band.value) && !(englishOnly.value && it.foreign)
            }.let { if (alphabetical.value) it.sortedBy { m -> m.title } else it.sortedByDescending { m -> m.score } }
            // The initial empty date, or any date no day has, falls back to the first day;
            // selected is null only while days is empty.
            val selected = days.firstOrNull { it.date == selectedDate.value } ?: days.firstOrNull()
            val header = DashboardItemContent(days, loading, error, offline, showFilters, selected, visible, selectedDate, LocalSoftwareKeyboardController.current, query, alphabetical, englishOnly, band)
            LazyColumn(Modifier.fillMaxSize().background(background)) {
                item { with(header) { invoke() } }
                // Rows keep visible's order. A Showtime's date never equals null, so when no day
                // is selected the list is empty.
                items(visible.filter { m -> m.showtimes.any { it.date == selected?.date } }) { movie ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text(movie.title, color = Color.White, fontWeight = FontWeight.Bold)
                        // Times join with three spaces: 18:00 and 21:00 become "18:00   21:00".
                        Text(movie.showtimes.filter { it.date == selected?.date }.joinToString("   ") { it.time }, color = muted)
                    }
                }
            }
        }
    }

    /** Shows the saved copy while fetching, then the server's answer, saved for the next start. */
    private suspend fun load() {
        val file = File(filesDir, "schedule.json")
        // A missing or unparsable saved file gives null instead of an error, so the first start
        // begins with no days.
        val saved = withContext(Dispatchers.IO) { runCatching { parseSchedule(file.readText()) }.getOrNull() }
        // The saved days are shown flagged as loading while the request runs; the outcome below
        // replaces them with unflagged days.
        days.value = saved?.days.orEmpty().map { it.copy(loading = true) }
        val answer = withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL(getString(R.string.schedule_url)).openConnection() as HttpURLConnection
                try {
                    val status = connection.responseCode
                    // Any status other than 200 becomes an exception whose message the else branch
                    // shows, e.g. "The server answered HTTP 503".
                    if (status != HttpURLConnection.HTTP_OK) throw IllegalStateException("The server answered HTTP $status")
                    val body = connection.inputStream.bufferedReader().readText()
                    // The body is written only after it parses, so a malformed answer never
                    // replaces the saved copy.
                    parseSchedule(body).also { file.writeText(body) }
                } finally {
                    connection.disconnect()
                }
            }
        }
        // An IOException shows no error text when a saved copy exists, since offline marks that
        // case. A bad status or unreadable JSON shows its message even over a saved copy.
        answer.onSuccess { days.value = it.days }.onFailure { e ->
            days.value = saved?.days.orEmpty()
            error.value = when (e) {
                is IOException -> if (saved == null) "Can't reach the showtimes server" else ""
                is JSONException -> "The server sent an unreadable schedule"
                else -> e.message.orEmpty()
            }
        }
        // offline is true only when the request failed and saved days are shown. loading is
        // cleared last, after days and error are set.
        offline.value = answer.isFailure && saved != null
        loading.value = false
    }
}

/** Reads the server's JSON: Schedule's, Day's and Movie's fields under their own names, where a day's movie lists its times on that day. */
internal fun parseSchedule(text: String): Schedule {
    // getString, getInt, getBoolean and getJSONArray throw JSONException on a missing or mistyped
    // key, so one incomplete movie fails the whole schedule.
    val json = JSONObject(text)
    val days = json.getJSONArray("days")
    return Schedule(json.getString("title"), json.getString("address"), json.getString("updated"), List(days.length()) { d ->
        val day = days.getJSONObject(d)
        val date = day.getString("date")
        val movies = day.getJSONArray("movies")
        Day(date, List(movies.length()) { m ->
            val movie = movies.getJSONObject(m)
            // Each Showtime takes its day's date, which the day filter and the time row compare
            // against.
            val times = movie.getJSONArray("showtimes")
            Movie(
                movie.getString("id"), movie.getString("title"), movie.getString("band"), movie.getInt("score"),
                movie.getString("rating"), movie.getInt("runtimeMinutes"), movie.getString("genre"), movie.getString("cast"),
                movie.getString("summary"), movie.getString("poster"), movie.getBoolean("foreign"),
                List(times.length()) { Showtime(date, times.getString(it)) },
            )
        })
    })
}

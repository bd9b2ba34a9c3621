/*
 * Draws the header of a lazy-list dashboard: a status line, a scrollable row of day tabs with
 * per-day showing counts, a Filters toggle and, when that toggle is open, a search field with
 * sort, rating-band and language chips. The caller owns every piece of state and passes it in as
 * MutableState holders. This code reads those holders to draw and writes them only from click and
 * text handlers, so any change recomposes whatever reads them. The day list, the selected day and
 * the visible movies are plain values; here they are only displayed and counted, never changed.
 */
package dev.jalrivex.highlandsranch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Holds the inputs for one render. selected is a plain Day? rather than a state, so the tab
 * highlight can only follow it, not selectedDate. visible is used only to count showings per tab.
 */
internal class DashboardItemContent(private val days: List<Day>, private val loading: MutableState<Boolean>, private val error: MutableState<String>, private val offline: MutableState<Boolean>, private val showFilters: MutableState<Boolean>, private val selected: Day?, private val visible: List<Movie>, private val selectedDate: MutableState<String>, private val keyboard: SoftwareKeyboardController?, private val query: MutableState<String>, private val alphabetical: MutableState<Boolean>, private val englishOnly: MutableState<Boolean>, private val band: MutableState<String>) {
    /**
     * The opt-in is needed because SecondaryScrollableTabRow is an experimental Material 3 API.
     * Declaring invoke as an operator extension on LazyItemScope means the header is drawn from
     * inside a lazy list item.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        Column {
            // The status row appears if any of the three flags is set. Loading wins the text
            // choice, then a non-blank error, then the offline fallback. For example, with loading
            // false, error "" and offline true, the text is "Saved showtimes".
            if (loading.value || error.value.isNotBlank() || offline.value) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The spinner is drawn only while loading. The leading spaces in the updating
                    // text keep it apart from the spinner.
                    if (loading.value) CircularProgressIndicator(
                        Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                    Text(
                        if (loading.value) "  Updating showtimes…" else error.value.ifBlank { "Saved showtimes" },
                        color = muted,
                        fontSize = 13.sp
                    )
                }
            }
            // Tabs and filters are drawn only when there are days. With an empty list the filter
            // panel stays hidden even if showFilters is true.
            if (days.isNotEmpty()) {
                val today = LocalDate.now(ZoneId.of("America/Denver"))
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight lets the tab row take all the width the Filters button leaves
                    // free.
                    SecondaryScrollableTabRow(
                        // Falls back to the first tab when the selected day is not in the list
                        selectedTabIndex = days.indexOfFirst { it.date == selected?.date }.coerceAtLeast(0),
                        modifier = Modifier.weight(1f),
                        containerColor = background,
                        contentColor = Color.White,
                        edgePadding = 8.dp
                    ) {
                        // A click writes only the day's date string into selectedDate. The
                        // highlight comes from the selected parameter, so the tab moves only once
                        // a new selected day is passed in.
                        days.forEach { day ->
                            Tab(
                                modifier = Modifier.heightIn(min = 48.dp),
                                selected = day.date == selected?.date,
                                onClick = { selectedDate.value = day.date },
                                text = {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        // LocalDate.parse expects an ISO yyyy-MM-dd string and
                                        // throws DateTimeParseException on anything else. "EEE"
                                        // gives the short weekday name in the default locale.
                                        Text(
                                            LocalDate.parse(day.date).format(
                                                DateTimeFormatter.ofPattern("EEE")
                                            ), fontSize = 12.sp
                                        )
                                        // Dropping the first five characters, the year and its
                                        // dash, leaves month-day from the ISO string.
                                        Text(day.date.substring(5), fontWeight = FontWeight.Bold)
                                        // While a day is still loading, its tab shows a syncing
                                        // note in place of a count.
                                        if (day.loading) {
                                            Text("syncing…", color = muted, fontSize = 11.sp)
                                        } else {
                                            // Counts movies, not showtimes. A movie with three
                                            // showtimes on this day adds one to n, and a movie
                                            // with none on this day adds zero. The count runs over
                                            // visible, so it changes as the filtered list changes.
                                            val n =
                                                visible.count { it.showtimes.any { s -> s.date == day.date } }
                                            // The count line is left out on today's tab, so today
                                            // shows only weekday and month-day.
                                            if (day.date != today.toString()) Text(
                                                "$n showings",
                                                color = muted,
                                                fontSize = 11.sp
                                            )
                                        }
                                    }
                                })
                        }
                    }
                    // Flips showFilters; the arrow glyph and the filter panel below both read the
                    // same state.
                    TextButton(
                        onClick = { showFilters.value = !showFilters.value },
                        modifier = Modifier.heightIn(min = 48.dp), contentPadding = PaddingValues(
                            horizontal = 9.dp
                        )
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                if (showFilters.value) "▾" else "▸",
                                color = muted,
                                modifier = Modifier.padding(end = 4.dp)
                            )
                            Text("Filters", color = muted, fontWeight = FontWeight.Medium)
                        }
                    }
                }
                // The open panel has two rows: search plus sort chips, then a horizontally
                // scrolling row of band and language chips.
                if (showFilters.value) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The field is controlled: every edit writes query, and the field shows
                        // query.value back. The Search IME action only hides the keyboard, and
                        // does nothing when keyboard is null. Filtering follows query changes, not
                        // the action.
                        BasicTextField(
                            query.value,
                            { query.value = it },
                            Modifier.weight(1f).height(48.dp)
                                .background(surface, RoundedCornerShape(10.dp))
                                .border(
                                    BorderStroke(1.dp, Color(0xFF555566)),
                                    RoundedCornerShape(10.dp)
                                )
                                .semantics { contentDescription = "Search movies" },
                            textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
                            singleLine = true
                        ) { innerTextField ->
                            Row(
                                Modifier.padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The magnifier glyph is decoration with no handler.
                                Text("⌕", color = muted, modifier = Modifier.padding(end = 6.dp))
                                Box(Modifier.weight(1f)) {
                                    // The placeholder and innerTextField() share one Box, so the
                                    // hint is drawn under the cursor. The semicolon puts
                                    // innerTextField() outside the if, so the field is drawn on
                                    // every pass; without that call nothing could be typed.
                                    if (query.value.isEmpty()) Text(
                                        "Search by name, cast, or director",
                                        color = muted,
                                        maxLines = 1
                                    ); innerTextField()
                                }
                                // The clear glyph appears only when there is text, and clicking it
                                // resets query to the empty string, which brings the placeholder
                                // back.
                                if (query.value.isNotEmpty()) Text(
                                    "✕",
                                    color = Color.White,
                                    modifier = Modifier.clickable { query.value = "" }
                                        .padding(start = 6.dp)
                                )
                            }
                        }
                        // "Best" and "A-Z" share one boolean, so exactly one of them is selected
                        // at any time. Clicking the already-selected chip writes the same value
                        // again and changes nothing.
                        FilterChip(
                            !alphabetical.value,
                            { alphabetical.value = false },
                            label = { Text("Best") },
                            modifier = Modifier.heightIn(min = 48.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = surface,
                                labelColor = Color.White,
                                selectedContainerColor = Color(0xFF3D5A99),
                                selectedLabelColor = Color.White
                            )
                        )
                        FilterChip(
                            alphabetical.value,
                            { alphabetical.value = true },
                            label = { Text("A-Z") },
                            modifier = Modifier.heightIn(min = 48.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = surface,
                                labelColor = Color.White,
                                selectedContainerColor = Color(0xFF3D5A99),
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                    // Horizontal scroll lets the six chips overflow narrow screens without
                    // wrapping. The scroll position is remembered within this composition.
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(
                            6.dp
                        ), verticalAlignment = Alignment.Top
                    ) {
                        // Each pair is the stored band key and its visible label. Only the key is
                        // written to band, which makes the chips single-select. If band holds a
                        // key not in this list, no band chip is shown as selected.
                        listOf("all" to "All", "elite" to "Elite", "fresh" to "Fresh", "rotten" to "Rotten", "unrated" to "Unrated").forEach { (value, label) ->
                            FilterChip(
                                band.value == value,
                                { band.value = value },
                                label = { Text(label) },
                                modifier = Modifier.heightIn(min = 48.dp),
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = surface,
                                    labelColor = Color.White,
                                    selectedContainerColor = accent,
                                    selectedLabelColor = Color.White
                                )
                            )
                        }
                        // "English only" is independent of the band choice and flips on each
                        // click, so it can be combined with any band.
                        FilterChip(
                            englishOnly.value,
                            { englishOnly.value = !englishOnly.value },
                            label = { Text("English only") },
                            modifier = Modifier.heightIn(min = 48.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = surface,
                                labelColor = Color.White,
                                selectedContainerColor = accent,
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
            }
        }
    }
}

package dev.jalrivex.highlandsranch

/**
 * Equals and hashCode cover all twelve fields, including the showtimes list.
 */
data class Movie(
    val id: String,
    val title: String,
    val band: String,
    val score: Int,
    val rating: String,
    val runtimeMinutes: Int,
    val genre: String,
    val cast: String,
    val summary: String,
    val poster: String,
    val foreign: Boolean,
    val showtimes: List<Showtime>,
)

/** One showing: date as yyyy-MM-dd, like Day.date, and its time of day. */
data class Showtime(val date: String, val time: String)

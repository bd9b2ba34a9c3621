package dev.jalrivex.highlandsranch

/**
 * Equality compares the date, every movie in the list, element by element, and loading, which is
 * true while that day is syncing.
 */
data class Day(val date: String, val movies: List<Movie>, val loading: Boolean = false)

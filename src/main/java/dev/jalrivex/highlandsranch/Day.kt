package dev.jalrivex.highlandsranch

/**
 * Equality compares the date and every movie in the list, element by element.
 */
data class Day(val date: String, val movies: List<Movie>)

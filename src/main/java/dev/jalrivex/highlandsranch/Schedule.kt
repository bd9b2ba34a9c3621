/*
 * Bundles a title, address, updated string and Day list into one comparable value.
 */
package dev.jalrivex.highlandsranch

data class Schedule(val title: String, val address: String, val updated: String, val days: List<Day>)

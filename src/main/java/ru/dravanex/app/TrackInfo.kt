/*
 * Holds a track's key, title and artist as an immutable value.
 */
package ru.dravanex.app

data class TrackInfo(
    val key: String,
    val title: String,
    val artist: String
)

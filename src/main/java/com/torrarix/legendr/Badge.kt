/*
 * Describes a badge by its name, its current and next level names, and its levels.
 */
package com.torrarix.legendr

data class Badge(
        val name: String,
        val current_level: String,
        val next_level: String,
        val levels: List<Level>
)

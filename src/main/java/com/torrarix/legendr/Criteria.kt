/*
 * Holds one named requirement with its progress and goal counts.
 */
package com.torrarix.legendr

data class Criteria(
        val name: String,
        val progress: Int,
        val goal: Int
)

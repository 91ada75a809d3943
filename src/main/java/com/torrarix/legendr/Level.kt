/*
 * An immutable level record holding a name, an icon string and its criteria.
 */
package com.torrarix.legendr

data class Level(val name: String, val icon: String, val criterias: List<Criteria>)

/*
 * Holds a target's ids and state flags; zero ids read as null, and proximity stays Int.MAX_VALUE
 * until set.
 */
package com.torrarix.legendr.entities.tour

class Target {

    var id: Int? = null
    var xp_id: Int? = null
    get() { return if (field == null || field == 0) {null} else field }
    var hunt_id: Int? = null
    var location_id: Int? = null
    get() { return if (field == null || field == 0) {null} else field }

    var proximity: Int = Int.MAX_VALUE
    var locked: Boolean = false
    var seen: Boolean = false

}

/*
 * Holds a grid's column and row counts; capacity is their product, so 3 columns by 2 rows gives 6
 * tiles.
 */
package com.sysalix.app.feature.host

data class HostGridSpec(
    val columns: Int,
    val rows: Int,
) {
    val capacity: Int get() = columns * rows
}

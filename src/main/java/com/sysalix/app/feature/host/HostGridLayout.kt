package com.sysalix.app.feature.host

/** Host Live Grid dimensions for the Guest count; no grid below two Guests. */
fun gridSpec(guestCount: Int): HostGridSpec? =
    when (guestCount) {
        0 -> null
        1 -> null
        // Counts above 9, and negative counts, take the 3x3 branch, which holds at most 9 tiles.
        2 -> HostGridSpec(columns = 2, rows = 1)
        in 3..4 -> HostGridSpec(columns = 2, rows = 2)
        in 5..6 -> HostGridSpec(columns = 3, rows = 2)
        in 7..9 -> HostGridSpec(columns = 3, rows = 3)
        else -> HostGridSpec(columns = 3, rows = 3)
    }

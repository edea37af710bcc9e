package com.sysalix.app.media.sleep

import com.sysalix.app.domain.model.GuestTile

/**
 * Effective guest chrome dimming (pure).
 *
 * Each guest's sleeping flag is resolved through [SleepModePolicy] from its own sleeping state,
 * sleep kind and optional schedule.
 */
object GuestSleepChrome {

    /** Each guest's dim flag for this instant. */
    fun apply(guests: List<GuestTile>, nowEpochMs: Long): List<GuestTile> =
        guests.map { guest ->
            guest.copy(
                sleeping = SleepModePolicy.guestEffectiveSleeping(
                    rosterSleeping = guest.sleeping,
                    sleepKind = guest.sleepKind,
                    schedule = guest.sleepSchedule,
                    nowEpochMs = nowEpochMs,
                )
            )
        }

    /**
     * Soonest decision boundary across all guests that have a sleep schedule, or null when none
     * yields one.
     */
    fun nextBoundaryEpochMs(guests: List<GuestTile>, nowEpochMs: Long): Long? =
        guests.mapNotNull { guest ->
            val config = guest.sleepSchedule ?: return@mapNotNull null
            // Guests without a schedule are skipped, and minOrNull returns null when no guest
            // yields a boundary, including for an empty list. The earliest boundary wins, so one
            // alarm covers every guest.
            SleepModePolicy.nextDecisionEpochMs(SleepModePolicy.fromDomain(config), nowEpochMs)
        }.minOrNull()
}

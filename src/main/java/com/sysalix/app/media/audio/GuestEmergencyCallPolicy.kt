package com.sysalix.app.media.audio

/**
 * Guest-Regeln für Anruf (`audio`) und Notfall (`emergency_override`).
 *
 * Reine Funktionen für Unit-Tests.
 */
object GuestEmergencyCallPolicy {

    /**
     * Effektive Rechte: ein erhaltenes Poll-Ergebnis gewinnt, sonst der mitgelieferte Fallback.
     */
    fun resolvePermission(polled: Boolean?, profileFallback: Boolean): Boolean =
        polled ?: profileFallback

    /** Rückruf-Button sichtbar — nur mit `audio`-Recht. */
    fun showCallButton(canCallHost: Boolean): Boolean = canCallHost

    /** Notfall-Ruf-Button sichtbar — nur mit `emergency_override`-Recht. */
    fun showEmergencyButton(canEmergencyOverride: Boolean): Boolean = canEmergencyOverride
}

package com.sysalix.app.media.audio

/**
 * Notfall-Lautstärke-Übersteuerung für das Host-Tablet (pure Logik, unit-testbar).
 *
 * Solange die Übersteuerung greift, wird die Medienlautstärke gemerkt und auf Maximum gesetzt;
 * endet sie, wird die gemerkte Lautstärke wieder wirksam.
 */
object EmergencyVolumeOverride {

    /** Übersteuerungs-/Wiederherstellungszustand (reine Daten). */
    data class State(
        /** True, solange die Übersteuerung läuft. */
        val active: Boolean = false,
        /** Vor der Übersteuerung gemerkte Medienlautstärke; `null` außerhalb der Übersteuerung. */
        val restoredVolume: Int? = null,
        /**
         * Lautstärke, die gerade auf dem Music-Strom wirksam ist: Bei aktiver Übersteuerung das
         * Maximum; bei inaktiver Übersteuerung die gemerkte, gespeicherte oder aktuelle Lautstärke.
         */
        val effectiveVolume: Int = 0,
    )

    /**
     * Berechnet den nächsten [State] gegeben die Eingangsbedingungen.
     *
     * @param targeting True, wenn die Übersteuerung greifen soll.
     * @param currentVolume Aktuelle Medienlautstärke (Rückfallwert, wenn nichts gemerkt ist).
     * @param maxVolume Maximale Medienlautstärke.
     * @param previous Vorheriger Zustand (bestimmt, ob ein frischer Merk-Wert nötig ist).
     * @param persistedSavedVolume Optional persistierter Merk-Wert.
     */
    fun next(
        targeting: Boolean,
        currentVolume: Int,
        maxVolume: Int,
        previous: State,
        persistedSavedVolume: Int? = null,
    ): State {
        /**
         * A negative maximum is clamped to 0 so the coerceIn calls below never get min > max,
         * which would throw IllegalArgumentException.
         */
        val max = maxVolume.coerceAtLeast(0)
        if (!targeting) {
            // Vorrang: gemerkter Wert im Zustand, dann persistierter Wert, zuletzt die aktuelle Lautstärke.
            val restored = previous.restoredVolume ?: persistedSavedVolume ?: currentVolume
            // Leaving the override always clears restoredVolume, so the next override takes a
            // fresh baseline. Example: restoredVolume 4, max 15 gives effective 4, and a saved 20
            // becomes 15.
            return State(
                active = false,
                restoredVolume = null,
                effectiveVolume = restored.coerceIn(0, max.coerceAtLeast(0)),
            )
        }
        // Merk-Wert nur neu bestimmen, wenn noch keiner vorliegt; idempotent bei erneutem Eintritt.
        val baseline =
            previous.restoredVolume
                ?: persistedSavedVolume?.coerceIn(0, max)
                ?: currentVolume.coerceIn(0, max)
        /**
         * The effective volume is always the maximum. Example: current 6, max 15, nothing saved
         * gives restoredVolume 6 and effective 15. Repeated targeting keeps both, so
         * shouldApplyStreamChange returns false.
         */
        return State(
            active = true,
            restoredVolume = baseline,
            effectiveVolume = max,
        )
    }

    /** Nutzer-Lautstärke-Änderung bestätigen: restoredVolume überschreiben, falls aktiv. */
    fun withRestoredVolume(state: State, restored: Int, maxVolume: Int): State =
        if (!state.active) state else state.copy(restoredVolume = restored.coerceIn(0, maxVolume.coerceAtLeast(0)))

    /** Ob eine neue Ziel-Lautstärke auf dem Music-Strom gesetzt werden muss. */
    fun shouldApplyStreamChange(previous: State, next: State): Boolean =
        previous.effectiveVolume != next.effectiveVolume || previous.active != next.active
}

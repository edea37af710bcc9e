package com.sysalix.app.core.auth

/**
 * Pure logic for the 10-character device setup code on the pairing screen.
 * The code is displayed as `AAAAA-AAAAA` over an alphabet of digits 2-9 and
 * letters without I, L, O and U. The dash is display-only and is never part
 * of the normalised code.
 */
object SetupCode {

    /**
     * Counts code characters only; the dashed display is 11 characters long.
     */
    const val LENGTH = 10

    /** The setup-code alphabet. */
    private const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Characters per display group — `AAAAA-AAAAA`. */
    const val GROUP = 5

    /** Two visual groups. */
    private const val GROUPS = 2

    /** Uppercases the input and strips every character outside the alphabet. */
    fun normalise(raw: String?): String = buildString {
        // Lower case is accepted, and dashes, spaces and excluded letters are dropped:
        // "abcde-fghjk" gives "ABCDEFGHJK". No length cap applies here.
        for (character in (raw ?: "").uppercase()) {
            if (character in ALPHABET) append(character)
        }
    }

    /** Whether the code holds exactly [LENGTH] valid characters. */
    fun isComplete(raw: String?): Boolean = normalise(raw).length == LENGTH

    /** Renders the normalised code as `AAAAA-AAAAA` for display (max length). */
    fun format(raw: String?): String {
        val code = normalise(raw).take(LENGTH)
        // Up to five characters show no dash, so a trailing dash never appears while typing.
        if (code.length <= GROUP) return code
        return code.substring(0, GROUP) + "-" + code.substring(GROUP)
    }

    /** Keeps only valid code characters within the 10-character limit. */
    fun constrainInput(raw: String?): String = normalise(raw).take(LENGTH)
}

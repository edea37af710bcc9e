package com.sysalix.app.media.audio

import android.media.AudioManager

/**
 * Zentrale Festlegung, welche Mikrofon-Vorverarbeitungen aktiv sind und welcher
 * Audio-Modus verwendet wird.
 */
object SysaLixAudioCapturePolicy {

    /** Kommunikations-Modus. */
    const val AUDIO_MODE: Int = AudioManager.MODE_IN_COMMUNICATION

    /**
     * Hardware noise suppression and echo cancellation are requested alongside the software
     * variants and high-pass filter below.
     */
    const val HARDWARE_NOISE_SUPPRESSOR: Boolean = true

    const val HARDWARE_ACOUSTIC_ECHO_CANCELER: Boolean = true

    /** Software-Rauschunterdrückung. */
    const val SOFTWARE_NOISE_SUPPRESSION: Boolean = true

    const val SOFTWARE_ECHO_CANCELLATION: Boolean = true

    /** Hochpass-Filter gegen sehr tiefe Dauerstörer. */
    const val HIGH_PASS_FILTER: Boolean = true

    /** Tastaturanschlag-Geräuschdetektion. */
    const val TYPING_NOISE_DETECTION: Boolean = true

    /**
     * Automatic gain control is enabled too, so all capture processing flags here are true.
     */
    const val AUTO_GAIN_CONTROL: Boolean = true
}

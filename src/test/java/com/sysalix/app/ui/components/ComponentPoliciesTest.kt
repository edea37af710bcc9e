/*
 * Checks the small pure policies behind banners, the volume panel, the dock's volume label and the
 * privacy-duration menu with fixed inputs and expected outputs. The privacy test gathers callback
 * results in a list to confirm the order in which the presets are sent.
 */
package com.sysalix.app.ui.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ComponentPoliciesTest {

    @Test
    fun onlyTheScheduledTransientBannerExpires() {
        // A banner expires only when the current text equals the scheduled one. "Calling…" and the
        // live emergency banner never expire even when they match, and two nulls do not expire
        // either.
        assertTrue(StatusBannerPolicy.shouldExpire("Wi-Fi settings opened", "Wi-Fi settings opened"))
        assertFalse(StatusBannerPolicy.shouldExpire("Newer banner", "Wi-Fi settings opened"))
        assertFalse(StatusBannerPolicy.shouldExpire("Calling Host…", "Calling Host…"))
        assertFalse(StatusBannerPolicy.shouldExpire("LIVE — Emergency from Kitchen", "LIVE — Emergency from Kitchen"))
        assertFalse(StatusBannerPolicy.shouldExpire(null, null))
    }

    @Test
    fun volumePanelMapsStepsAndDragFractions() {
        // fillFraction clamps to [0, 1]. volumeFromFraction clamps as well and drops the half
        // step, so 0.5 of 15 is 7. 7 of 15 is 46.7 %, which the label shows as "46%".
        assertEquals(7f / 15f, VolumePanelPolicy.fillFraction(7, 15), 0.0001f)
        assertEquals(1f, VolumePanelPolicy.fillFraction(20, 15), 0f)
        assertEquals(0f, VolumePanelPolicy.fillFraction(-2, 15), 0f)
        assertEquals(7, VolumePanelPolicy.volumeFromFraction(0.5f, 15))
        assertEquals(15, VolumePanelPolicy.volumeFromFraction(1.4f, 15))
        assertEquals(0, VolumePanelPolicy.volumeFromFraction(-0.2f, 15))
        assertEquals("46%", DockControlLayout.volumePercentLabel(7, 15))
    }

    @Test
    fun privacyMenuSelectsAndSendsTheSamePresets() {
        // The same 540 selects Off10 when the first flag is false and Off when it is true. True
        // with null selects On.
        assertEquals(PrivacyDurationChoice.Off10, PrivacyDurationMenuPolicy.selectedChoice(false, 540, 10))
        assertEquals(PrivacyDurationChoice.Off, PrivacyDurationMenuPolicy.selectedChoice(true, 540, 15))
        assertEquals(PrivacyDurationChoice.On, PrivacyDurationMenuPolicy.selectedChoice(true, null, 10))
        val sent = mutableListOf<String>()
        // The options come in the order On, Off5, Off10, Off30, Off. Each one calls exactly one of
        // the three callbacks.
        PrivacyDurationMenuPolicy.options().forEach { choice ->
            PrivacyDurationMenuPolicy.applyChoice(choice, { sent += "on" }, { sent += "off$it" }, { sent += "off" })
        }
        assertEquals(listOf("on", "off5", "off10", "off30", "off"), sent)
        // When the first menu is closed and the second is opening, only the second stays open.
        // When the first is open, both come back closed.
        assertEquals(false to true, PrivacyDurationMenuPolicy.nextExclusiveMenus(false, true, true, false))
        assertEquals(false to false, PrivacyDurationMenuPolicy.nextExclusiveMenus(true, false, true, false))
    }
}

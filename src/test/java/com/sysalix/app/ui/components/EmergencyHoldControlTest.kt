/*
 * Composes the host's emergency hold control inside a launched ComponentActivity. The scope and
 * density are Compose state, so the test can change them between or during gestures. Press,
 * release and cancel callbacks record their bound scope into calls. The test checks that a hold
 * uses the callbacks from the latest composition. It also checks that restarting the gesture
 * handler while the finger is down reports a cancel rather than a release.
 */
package com.sysalix.app.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Host's emergency push-to-talk control, held as a finger would. */
@RunWith(RobolectricTestRunner::class)
class EmergencyHoldControlTest {
    /**
     * The rule starts empty because the content is set on an activity the test launches itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aHoldTalksToTheLatestScopeAndEndsWhenItsGestureHandlerStops() {
        val calls = mutableListOf<String>()
        var scope by mutableStateOf("All Guests")
        var density by mutableStateOf(1f)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Registering ComponentActivity with the package manager lets ActivityScenario resolve and
        // launch it under Robolectric.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).use { screen ->
            screen.onActivity {
                it.setContent {
                    // As HostScreen does, each composition hands the control callbacks bound to its scope.
                    val bound = scope
                    // Density comes from state, so changing it recomposes the control under a new
                    // Density.
                    CompositionLocalProvider(LocalDensity provides Density(density)) {
                        SysaLixEmergencyHoldControl(
                            live = false,
                            onPress = { calls += "press $bound" },
                            onRelease = { calls += "release $bound" },
                            onCancel = { calls += "cancel $bound" },
                        )
                    }
                }
            }
            // The control is found by its "Emergency" label.
            val control = compose.onNodeWithText("Emergency")
            control.performTouchInput { down(center); up() }
            // The new scope recomposes with new callbacks, and waitForIdle applies that before the
            // next hold. Both the press and the release of the second hold carry "Anna".
            scope = "Anna"
            compose.waitForIdle()
            control.performTouchInput { down(center); up() }
            assertEquals(listOf("press All Guests", "release All Guests", "press Anna", "release Anna"), calls)

            // A density change restarts the control's gesture handler while the finger is still down.
            control.performTouchInput { down(center) }
            // The density changes while the finger is still down, with no up().
            density = 2f
            compose.waitForIdle()
            // drop(4) skips the two finished holds. This hold logs a press and then a cancel, with
            // no release.
            assertEquals(listOf("press Anna", "cancel Anna"), calls.drop(4))
        }
    }
}

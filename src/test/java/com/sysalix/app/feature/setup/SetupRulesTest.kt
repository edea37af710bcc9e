/*
 * Checks setup-screen rules as pure functions: which developer controls appear in which builds,
 * how the setup-code transformation maps the caret across its dash, that a running enrolment
 * blocks a second submit, and how each kind of enrolment failure turns into a message for the
 * user.
 */
package com.sysalix.app.feature.setup

import androidx.compose.ui.text.AnnotatedString
import com.sysalix.app.core.auth.SetupCodeVisualTransformation
import com.sysalix.app.data.api.ApiException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupRulesTest {

    @Test
    fun developerToolsNeedADebugBuildAndTheToggle() {
        // A release build hides every developer control, whatever the toggle says.
        assertFalse(SetupScreenPolicy.showServerAddressField(isDebugBuild = false))
        assertFalse(SetupScreenPolicy.showDeveloperToolsToggle(isDebugBuild = false))
        assertFalse(SetupScreenPolicy.showDebugDeviceTools(isDebugBuild = false, developerToolsExpanded = true))
        // The debug device tools need both a debug build and the expanded toggle.
        assertFalse(SetupScreenPolicy.showDebugDeviceTools(isDebugBuild = true, developerToolsExpanded = false))
        assertTrue(SetupScreenPolicy.showDebugDeviceTools(isDebugBuild = true, developerToolsExpanded = true))
    }

    @Test
    fun codeFieldMapsTheCaretAcrossTheDashAndNoSecondEnrolmentStartsWhileOneRuns() {
        // A ten-character code is shown with a dash after the fifth character.
        val shown = SetupCodeVisualTransformation.filter(AnnotatedString("ABCDEFGHJK"))
        // Offset 5 is before the dash and stays 5, while 10 shifts past the dash to 11.
        assertEquals(5, shown.offsetMapping.originalToTransformed(5))
        assertEquals(11, shown.offsetMapping.originalToTransformed(10))
        // Transformed offset 6, just after the dash, maps back to 5; 11 maps back to 10.
        assertEquals(5, shown.offsetMapping.transformedToOriginal(6))
        assertEquals(10, shown.offsetMapping.transformedToOriginal(11))
        // A complete code still cannot be submitted while an enrolment is running.
        assertFalse(SetupUiState(backendUrl = "", setupCode = "ABCDEFGHJK", enrolling = true).canSubmitSetupCode)
    }

    @Test
    fun enrolmentFailuresMapToCalmCopy() {
        val e = SetupEnrolmentErrors
        assertEquals(e.SERVER_UNREACHABLE, e.message(UnknownHostException("backend")))
        // A known error code wins over the status.
        assertEquals(e.EXPIRED_CODE, e.message(ApiException("x", 429, "expired_code")))
        // A 429 without an error code reads as rate limiting, and a 503 gets the server-problem
        // wording.
        assertEquals(e.RATE_LIMITED, e.message(ApiException("x", 429)))
        assertEquals("The server had a problem. Please try again shortly.", e.message(ApiException("x", 503)))
        // Readable server text is used to pick a message: a known phrase maps to
        // CODE_ALREADY_USED, and plain human text with a 409 is shown as it is.
        assertEquals(e.CODE_ALREADY_USED, e.message(ApiException("This code has already been used", 400)))
        assertEquals("Ask the front desk.", e.message(ApiException("Ask the front desk.", 409)))
        // Technical text is never shown: 400/403 read as an invalid code, anything else as generic.
        assertEquals(e.INVALID_CODE, e.message(ApiException("{\"detail\":\"bad\"}", 400)))
        assertEquals(e.GENERIC, e.message(ApiException("{\"detail\":\"bad\"}", 409)))
        assertEquals(e.GENERIC, e.message(IllegalStateException("boom")))
    }
}

/*
 * Checks how AccessState classifies API errors and IOExceptions, which verdicts clear the
 * credential, and the message it gives.
 */
package com.sysalix.app.core.auth

import com.sysalix.app.data.api.ApiException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessRulesTest {

    @Test
    fun onlyStableCodesRevokeAccess() {
        // The padded, mixed-case code still counts as Unenrolled, so classify trims it and ignores
        // case.
        assertEquals(AccessVerdict.Unenrolled, AccessState.classify(ApiException("x", 401, " Unknown_Device ")))
        assertEquals(AccessVerdict.Transient, AccessState.classify(ApiException("x", 401, "pin_incorrect")))
        assertEquals(AccessVerdict.Blocked, AccessState.classify(ApiException("x", 403, "access_denied")))
        // A 403 without a code stays Transient; only access_denied blocks.
        assertEquals(AccessVerdict.Transient, AccessState.classify(ApiException("x", 403, null)))
        assertEquals(AccessVerdict.Transient, AccessState.classify(IOException("offline")))
        assertTrue(AccessState.shouldClearCredential(AccessVerdict.Unenrolled))
        assertFalse(AccessState.shouldClearCredential(AccessVerdict.Blocked))
        // For Blocked, the text passed in is returned as it stands.
        assertEquals("Off.", AccessState.message(AccessVerdict.Blocked, "Off."))
    }
}

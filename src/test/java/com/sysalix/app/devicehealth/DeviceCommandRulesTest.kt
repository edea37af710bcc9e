/*
 * Checks DeviceCommandProcessor's run-once rules with fakes that record each ack, execute and
 * completion into lists, plus a reportFails switch that makes the completion report throw.
 * Successive process calls on one processor share its DeviceCommandCompletionLedger, so later
 * deliveries show which ids it remembers across calls.
 */
package com.sysalix.app.devicehealth

import com.sysalix.app.data.api.DeviceCommandDto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceCommandRulesTest {

    @Test
    fun aFailedCommandIsCompletedAsFailedAndAFailedReportIsSentAgainWithoutRunningTwice() = runBlocking {
        val acked = mutableListOf<String>()
        val ran = mutableListOf<String>()
        val completed = mutableListOf<String>()
        var reportFails = false
        val processor = DeviceCommandProcessor(
            ledger = DeviceCommandCompletionLedger(),
            ack = { acked += it; error("ack offline") },
            complete = { id, success, result, error ->
                if (reportFails) throw java.io.IOException("offline")
                completed += "$id:$success:${result ?: error}"
            },
            execute = { cmd ->
                ran += cmd.id
                if (cmd.id == "c3") error("camera busy") else mapOf("ok" to "1")
            },
        )

        processor.process(listOf(DeviceCommandDto("c3", "RECONNECT_MEDIA")))
        assertEquals(listOf("c3"), acked)
        assertEquals(listOf("c3:false:camera busy"), completed)

        // With the report throwing, c4 runs but its result is not delivered; the next delivery
        // sends the kept result without calling execute again, as the ran list proves.
        reportFails = true
        processor.process(listOf(DeviceCommandDto("c4", "TEST_ALERT")))
        reportFails = false
        processor.process(listOf(DeviceCommandDto("c4", "TEST_ALERT")))
        assertEquals(listOf("c3", "c4"), ran)
        assertEquals("c4:true:{ok=1}", completed.last())

        // An id delivered with blanks around it is the same command when it comes again.
        processor.process(listOf(DeviceCommandDto(" c5 ", "TEST_ALERT")))
        processor.process(listOf(DeviceCommandDto(" c5 ", "TEST_ALERT")))
        assertEquals(listOf("c3", "c4", " c5 "), ran)
    }
}

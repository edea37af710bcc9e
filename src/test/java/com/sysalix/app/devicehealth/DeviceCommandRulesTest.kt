package com.sysalix.app.devicehealth

import com.sysalix.app.data.api.DeviceCommandDto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceCommandRulesTest {

    @Test
    fun commandsRunOnceAndEveryOutcomeIsCompletedEvenAfterAFailedReport() = runBlocking {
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

        processor.process(
            listOf(
                DeviceCommandDto("c1", " refresh_state"),
                DeviceCommandDto("c2", "FORMAT_DISK"),
                DeviceCommandDto("c3", "RECONNECT_MEDIA"),
                DeviceCommandDto("c1", "REFRESH_STATE"),
            ),
        )
        assertEquals(listOf("c1", "c3"), acked)
        assertEquals(listOf("c1", "c3"), ran)
        assertEquals(listOf("c1:true:{ok=1}", "c2:false:Unsupported command", "c3:false:camera busy"), completed)

        reportFails = true
        processor.process(listOf(DeviceCommandDto("c4", "TEST_ALERT")))
        reportFails = false
        processor.process(listOf(DeviceCommandDto("c4", "TEST_ALERT"), DeviceCommandDto("c1", "REFRESH_STATE")))
        assertEquals(listOf("c1", "c3", "c4"), ran)
        assertEquals("c4:true:{ok=1}", completed.last())
    }
}

/*
 * Runs a batch of remote device commands, each at most once, and reports every outcome through the
 * injected callbacks. A shared ledger tracks which ids are in flight, awaiting a completion
 * report, or completed. process first resends stored completions. Then, for each new id, it claims
 * the id, runs it through runOne and always releases the claim. runOne checks the allow-list,
 * acks, executes and passes the outcome to finish. finish either marks the id completed or stores
 * the outcome for a later retry. Cancellation is always rethrown rather than reported as a
 * failure.
 */
package com.sysalix.app.devicehealth

import com.sysalix.app.data.api.DeviceCommandDto
import java.util.concurrent.CancellationException

/**
 * Runs remote commands; per-command failures are reported as unsuccessful completions.
 * Duplicate command ids are ignored while in-flight, while a completion is pending, or after completion.
 */
class DeviceCommandProcessor(
    private val ledger: DeviceCommandCompletionLedger,
    private val ack: suspend (String) -> Unit,
    private val complete: suspend (commandId: String, success: Boolean, result: Map<String, String>?, errorMessage: String?) -> Unit,
    private val execute: suspend (DeviceCommandDto) -> Map<String, String>?,
    private val isAllowed: (String) -> Boolean = DeviceRemoteCommands::isAllowed,
    private val onLog: (String) -> Unit = {},
) {
    suspend fun process(commands: List<DeviceCommandDto>) {
        // Resending stored outcomes first lets ids whose report now succeeds be marked completed
        // before this batch is checked.
        retryPendingCompletes()
        for (cmd in commands) {
            // Trimming makes " a" and "a" the same command, and a blank id is skipped.
            val id = cmd.id.trim()
            if (id.isEmpty() || ledger.isCompleted(id) || ledger.isInFlight(id) || ledger.hasPendingComplete(id)) {
                continue
            }
            // A false result skips the command without running it.
            if (!ledger.tryMarkInFlight(id)) {
                continue
            }
            try {
                runOne(cmd)
            } finally {
                // The claim is released even if runOne throws, including on cancellation, so the
                // id is never left marked in flight.
                ledger.clearInFlight(id)
            }
        }
    }

    /** Retries reporting completion for commands whose completion is still pending. */
    suspend fun retryPendingCompletes() {
        for (pending in ledger.pendingCompletes()) {
            // Claiming the id keeps process from starting it while its completion is being resent.
            if (!ledger.tryMarkInFlight(pending.id)) {
                continue
            }
            try {
                val delivered = tryComplete(
                    pending.id,
                    pending.success,
                    pending.result,
                    pending.errorMessage,
                )
                if (delivered) {
                    ledger.markCompleted(pending.id)
                    onLog("command=${pending.id} desired=complete delivered=true reported=applied")
                } else {
                    // Storing the same outcome again keeps the entry pending for the next retry.
                    ledger.notePendingComplete(
                        pending.id,
                        pending.success,
                        pending.result,
                        pending.errorMessage,
                    )
                }
            } finally {
                ledger.clearInFlight(pending.id)
            }
        }
    }

    private suspend fun runOne(cmd: DeviceCommandDto) {
        val commandId = cmd.id.trim()
        // A disallowed type is reported as failed without being acked or executed.
        if (!isAllowed(cmd.commandType)) {
            finish(commandId, success = false, errorMessage = "Unsupported command")
            return
        }
        // Ack failures are ignored; the command still runs.
        runCatching { ack(commandId) }
        onLog("command=$commandId desired=${cmd.commandType} delivered=true reported=ack")
        try {
            val result = execute(cmd)
            finish(commandId, success = true, result = result)
            // This is logged even when finish could only store the outcome as pending.
            onLog("command=$commandId desired=${cmd.commandType} delivered=true reported=applied")
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being reported as a
            // failed command.
            throw e
        } catch (e: Exception) {
            finish(
                commandId,
                success = false,
                errorMessage = (e.message ?: "Command failed").take(255),
            )
        }
    }

    private suspend fun finish(
        commandId: String,
        success: Boolean,
        result: Map<String, String>? = null,
        errorMessage: String? = null,
    ) {
        // tryComplete returns true only when complete returns without throwing.
        if (tryComplete(commandId, success, result, errorMessage)) {
            ledger.markCompleted(commandId)
        } else {
            ledger.notePendingComplete(commandId, success, result, errorMessage)
        }
    }

    private suspend fun tryComplete(
        commandId: String,
        success: Boolean,
        result: Map<String, String>?,
        errorMessage: String?,
    ): Boolean {
        return try {
            complete(commandId, success, result, errorMessage)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception from complete becomes false, so the caller keeps the outcome
            // pending.
            false
        }
    }
}

/*
 * Collects events from report calls into a concurrent queue and sends them to the repository in
 * batches spaced at least minIntervalMs apart. Each report normalizes and sanitizes one event,
 * enqueues it, then launches scheduleFlush in the given scope. A mutex-guarded flag lets only one
 * flush wait at a time, and leftover events start another pass, so a burst drains in batches of at
 * most maxBatch.
 */
package com.sysalix.app.devicehealth

import android.os.SystemClock
import com.sysalix.app.data.api.DeviceEventItemDto
import com.sysalix.app.data.repository.SysaLixRepository
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Queues structured device/app events and posts them through the repository in debounced batches.
 */
class DeviceEventReporter(
    private val repository: SysaLixRepository,
    private val scope: CoroutineScope,
    private val minIntervalMs: Long = 5_000,
    private val maxBatch: Int = 20,
) {
    companion object {
        /** Extra defense-in-depth: keys that must never leave the device in event metadata. */
        private val SENSITIVE_KEYS = setOf(
            "credential",
            "device_credential",
            "bearer",
            "authorization",
            "token",
            "jwt",
            "setup_code",
            "pin",
            "password",
            "secret",
            "api_key",
            "api_secret",
        )

        /**
         * Removes keys that equal or contain any sensitive word, ignoring case; for example
         * "X-Auth-Token" lowercases to contain "token" and is dropped. Kept keys are cut to 64
         * characters and values to 500. Null is returned when the input or the result is empty.
         */
        fun sanitizeMetadata(metadata: Map<String, String>?): Map<String, String>? {
            if (metadata.isNullOrEmpty()) return null
            return metadata.mapNotNull { (k, v) ->
                val lower = k.lowercase()
                if (SENSITIVE_KEYS.contains(lower)) return@mapNotNull null
                if (SENSITIVE_KEYS.any { lower.contains(it) }) return@mapNotNull null
                k.take(64) to v.take(500)
            }.toMap().takeIf { it.isNotEmpty() }
        }
    }

    private val mutex = Mutex()
    /**
     * Read and written only while holding mutex.
     */
    private var flushScheduled = false
    private val queue = ConcurrentLinkedQueue<DeviceEventItemDto>()
    /**
     * Zero means the first flush waits only if elapsedRealtime is still below minIntervalMs.
     */
    private var lastFlushElapsedMs = 0L

    fun report(
        code: String,
        summary: String,
        category: String = "app",
        severity: String = "INFO",
        metadata: Map<String, String>? = null,
    ) {
        val normalized = code.trim().uppercase()
        // A blank or whitespace-only code is ignored and nothing is queued.
        if (normalized.isEmpty()) return
        queue.offer(
            DeviceEventItemDto(
                code = normalized.take(64),
                summary = summary.take(255),
                category = category.take(32),
                severity = severity.uppercase().take(16),
                metadata = sanitizeMetadata(metadata),
            ),
        )
        scope.launch { scheduleFlush() }
    }

    private suspend fun scheduleFlush() {
        val shouldLaunch = mutex.withLock {
            if (flushScheduled) false
            else {
                flushScheduled = true
                true
            }
        }
        if (!shouldLaunch) return
        try {
            val now = SystemClock.elapsedRealtime()
            // Example: last flush at 10000, interval 5000, now 12000 gives a wait of 3000 ms.
            val delayMs = (lastFlushElapsedMs + minIntervalMs - now).coerceAtLeast(0)
            if (delayMs > 0) delay(delayMs)
            flushNow()
        } finally {
            // The flag is cleared before the queue check so that the relaunched scheduleFlush can
            // claim it.
            mutex.withLock { flushScheduled = false }
            // Events queued during this flush (or beyond one batch) need another pass.
            if (queue.isNotEmpty()) {
                scope.launch { scheduleFlush() }
            }
        }
    }

    private suspend fun flushNow() {
        val batch = ArrayList<DeviceEventItemDto>(maxBatch)
        while (batch.size < maxBatch) {
            val item = queue.poll() ?: break
            batch.add(item)
        }
        if (batch.isEmpty()) return
        // The timestamp moves only when a non-empty batch is sent; a failed post is caught and its
        // events are not requeued.
        lastFlushElapsedMs = SystemClock.elapsedRealtime()
        runCatching { repository.postDeviceEvents(batch) }
    }
}

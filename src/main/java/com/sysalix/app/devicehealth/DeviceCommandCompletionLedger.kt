package com.sysalix.app.devicehealth

/**
 * Tracks device commands that are completed, currently executing, or finished
 * but still awaiting confirmation of their completion.
 */
class DeviceCommandCompletionLedger {
    private val lock = Any()
    private val completed = mutableSetOf<String>()
    private val inFlight = mutableSetOf<String>()
    private val pendingComplete = mutableMapOf<String, PendingComplete>()

    data class PendingComplete(
        val id: String,
        val success: Boolean,
        val result: Map<String, String>?,
        val errorMessage: String?,
        val attempts: Int = 1
    )

    fun isCompleted(id: String): Boolean = synchronized(lock) { id in completed }

    fun isInFlight(id: String): Boolean = synchronized(lock) { id in inFlight }

    fun hasPendingComplete(id: String): Boolean = synchronized(lock) { id in pendingComplete }

    /** Claim execution of a command. Returns false if it is already completed or
     *  already being executed. A pending-complete entry is not an execution lock.
     */
    fun tryMarkInFlight(id: String): Boolean = synchronized(lock) {
        // A pending-complete entry does not block a claim, so a command still awaiting
        // confirmation can be claimed and run again.
        if (id in completed || id in inFlight) return false
        inFlight.add(id)
        true
    }

    fun clearInFlight(id: String) {
        synchronized(lock) { inFlight.remove(id) }
    }

    /** Marks the command as completed and drops any in-flight or pending-complete state. */
    fun markCompleted(id: String) {
        synchronized(lock) {
            // Once completed, an id is always refused by tryMarkInFlight, since nothing removes it
            // from this set.
            completed.add(id)
            pendingComplete.remove(id)
            inFlight.remove(id)
        }
    }

    /** Record an outcome whose completion is not confirmed yet; each call bumps the attempt count. */
    fun notePendingComplete(id: String, success: Boolean, result: Map<String, String>? = null, errorMessage: String? = null) =
        synchronized(lock) {
            // The first note for an id gives attempts 1 and a third gives 3. Each call replaces
            // success, result and error with the latest values.
            val attempts = (pendingComplete[id]?.attempts ?: 0) + 1
            pendingComplete[id] = PendingComplete(id, success, result, errorMessage, attempts)
        }

    /**
     * Copies the values under the lock, so callers can iterate while the map keeps changing.
     */
    fun pendingCompletes(): List<PendingComplete> = synchronized(lock) { pendingComplete.values.toList() }
}

package com.sysalix.app.media.livekit

/**
 * Guards optimistic local media intent against older snapshots.
 *
 * Snapshots generated before the latest local intent must not override the local value.
 */
object LocalMediaIntentWatermark {
  /** True when both timestamps are set and [snapshotGeneratedAtMs] precedes [localIntentAtMs]. */
  fun shouldHold(snapshotGeneratedAtMs: Long, localIntentAtMs: Long): Boolean {
    // Zero or negative means unset, so the snapshot is never held back.
    if (localIntentAtMs <= 0L) return false
    if (snapshotGeneratedAtMs <= 0L) return false
    return snapshotGeneratedAtMs < localIntentAtMs
  }

  /**
   * E.g. snapshot at 100, intent at 150, local true gives true; with local null, the snapshot
   * wins.
   */
  fun resolved(
    snapshotValue: Boolean,
    localValue: Boolean?,
    snapshotGeneratedAtMs: Long,
    localIntentAtMs: Long,
  ): Boolean =
    if (shouldHold(snapshotGeneratedAtMs, localIntentAtMs) && localValue != null) localValue else snapshotValue
}

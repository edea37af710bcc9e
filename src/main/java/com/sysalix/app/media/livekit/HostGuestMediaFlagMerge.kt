/*
 * Folds media guest refs into two identity-keyed host maps, one of member id and name pairs and
 * one of roster rows; identities absent from the refs pass through unchanged.
 */
package com.sysalix.app.media.livekit

import com.sysalix.app.domain.model.MediaGuestRef

/** Merges media guest refs into host-side guest metadata, keeping existing rows and prior values for blank fields. */
object HostGuestMediaFlagMerge {
    fun mergeIdentityMeta(
        existing: Map<String, Pair<String?, String?>>,
        mediaGuests: List<MediaGuestRef>,
    ): Map<String, Pair<String?, String?>> {
        // An empty list returns the same map instance, not a copy.
        if (mediaGuests.isEmpty()) return existing
        val merged = existing.toMutableMap()
        for (ref in mediaGuests) {
            // Refs with a blank identity are skipped; a repeated identity merges over the row
            // written by the earlier ref.
            val identity = ref.identity.takeIf { it.isNotBlank() } ?: continue
            val priorName = merged[identity]
            // For example, prior (m1, Ann) and a ref with a blank member id and name Bo gives (m1,
            // Bo).
            merged[identity] = (
                ref.memberId.takeIf { it.isNotBlank() }
                    ?: priorName?.first
            ) to (
                ref.displayName?.takeIf { it.isNotBlank() }
                    ?: priorName?.second
            )
        }
        return merged
    }

    fun mergeRosterCameraFlags(
        existing: Map<String, HostGuestDirectoryEntry>,
        mediaGuests: List<MediaGuestRef>,
    ): Map<String, HostGuestDirectoryEntry> {
        if (mediaGuests.isEmpty()) return existing
        val merged = existing.toMutableMap()
        for (ref in mediaGuests) {
            val identity = ref.identity.takeIf { it.isNotBlank() } ?: continue
            val prior = merged[identity]
            merged[identity] = HostGuestDirectoryEntry(
                identity = identity,
                memberId = ref.memberId.takeIf { it.isNotBlank() } ?: prior?.memberId,
                displayName = ref.displayName?.takeIf { it.isNotBlank() } ?: prior?.displayName,
                cameraEnabled = ref.cameraEnabled,
                paused = prior?.paused ?: false,
                sleeping = prior?.sleeping ?: false,
            )
        }
        return merged
    }
}

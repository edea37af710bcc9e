package com.sysalix.app.feature.host

import com.sysalix.app.domain.model.OutboundHostCall
import com.sysalix.app.media.audio.CallRingPolicy

object HostCallUiPolicy {
    const val CALLING_BANNER = "Calling…"

    /**
     * Returns the outbound call that is still ringing plus the banner owed by
     * that call; the calling banner is cleared once the call ends and any
     * other banner is kept.
     */
    fun reconcileOutbound(
        serverOutbound: OutboundHostCall?,
        previousBanner: String?,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Pair<OutboundHostCall?, String?> {
        // A server call whose ring window has passed at nowEpochMs is treated as no call.
        val active = serverOutbound?.takeIf { CallRingPolicy.stillRinging(it.expiresAt, nowEpochMs) }
        val banner = when {
            active != null -> CALLING_BANNER
            // The calling banner goes once no call rings; any other banner, including a live
            // emergency one, is kept.
            previousBanner == CALLING_BANNER -> null
            previousBanner?.startsWith("LIVE — Emergency") == true -> previousBanner
            else -> previousBanner
        }
        return active to banner
    }

    /**
     * True for any non-null call, even an expired one, so pass the reconciled call.
     */
    fun isCalling(outbound: OutboundHostCall?): Boolean = outbound != null
}

package com.sysalix.app.domain.model

import com.sysalix.app.core.auth.AccessVerdict

/**
 * Pure post-enrollment routing policy. Maps a [DeviceRole] or a resolved
 * [AccessVerdict] to an [AppDestination], without any Android, Room or network types.
 */
object EnrolledDestinationPolicy {

  /**
   * Map a cached [DeviceRole] to the matching app shell. HOST → Host,
   * GUEST → Guest. UNKNOWN collapses to an error destination.
   */
  fun destinationForRole(role: DeviceRole): AppDestination =
    when (role) {
      DeviceRole.HOST -> AppDestination.Host
      DeviceRole.GUEST -> AppDestination.Guest
      DeviceRole.UNKNOWN -> AppDestination.Error("Unknown device role.")
    }

  /**
   * Destination to show when the app is **unreachable**. It never returns
   * [AppDestination.Blocked].
   *
   * If [cachedRole] is HOST or GUEST the matching shell is returned
   * ([AppDestination.Host] or [AppDestination.Guest]); otherwise an error
   * destination carrying [message].
   */
  fun whenUnreachable(cachedRole: DeviceRole?, message: String): AppDestination =
    if (cachedRole == DeviceRole.HOST || cachedRole == DeviceRole.GUEST) {
      // Only HOST or GUEST reach here (smart-cast to non-null), so the fixed unknown-role error is
      // never shown while unreachable.
      destinationForRole(cachedRole)
    } else {
      // A null or UNKNOWN cached role shows the caller's message; an unreachable, unenrolled
      // device never gets Setup from here.
      AppDestination.Error(message)
    }

  /**
   * Destination driven by a resolved [AccessVerdict], or `null` when the caller
   * must decide by other means.
   */
  fun destinationFor(verdict: AccessVerdict): AppDestination? =
    when (verdict) {
      AccessVerdict.Unenrolled -> AppDestination.Setup
      // Every other verdict, Transient included, yields null and leaves routing to the caller.
      AccessVerdict.Blocked -> AppDestination.Blocked
      else -> null
    }

  /**
   * Whether an enrolled HOST/GUEST shell must NOT be torn down. True while the
   * device is enrolled and the resolve failed transiently.
   */
  fun keepsLocalShell(
    enrolled: Boolean,
    verdict: AccessVerdict,
    destination: AppDestination,
  ): Boolean =
    enrolled &&
      verdict == AccessVerdict.Transient &&
      (destination == AppDestination.Host || destination == AppDestination.Guest)

  /**
   * Whether settings are reachable from this destination; only the Host and
   * Guest shells have them.
   */
  fun settingsReachable(destination: AppDestination): Boolean =
    destination == AppDestination.Host || destination == AppDestination.Guest
}

package com.sysalix.app.domain.model

/** Host receive-prefs menu visibility. */
object GuestHostReceiveFeature {
  /** Feature flag name expected in the API feature list. */
  const val HOST_RECEIVE_PREFS = "host_receive_prefs"

  /**
   * @param apiFeatures feature list from the API; when present it alone decides visibility.
   */
  fun menusVisible(
    apiFeatures: List<String>?,
    hostVideoIncomingEnabled: Boolean?,
  ): Boolean =
    when {
      // A present but empty API list hides the menus even when hostVideoIncomingEnabled is set.
      apiFeatures != null -> apiFeatures.contains(HOST_RECEIVE_PREFS)
      // Without an API list, any known value shows the menus, false included; only null hides
      // them.
      hostVideoIncomingEnabled != null -> true
      else -> false
    }
}

/*
 * Binds a typed UID by storing it with the backend URL, then fetching the profile to confirm it.
 */
package com.sysalix.app.feature.setup

internal suspend fun SetupViewModel.bindUidAndFetch(trimmed: String, onBound: () -> Unit) {
    _state.value = _state.value.copy(binding = true, error = null)
    persistBackendUrlFromField()
    deviceRepository.saveUid(trimmed)
    try {
        deviceRepository.fetchProfile()
        _state.value = _state.value.copy(binding = false)
        onBound()
    } catch (e: Exception) {
        // Undoes saveUid so a failed fetch does not leave this UID bound.
        deviceRepository.clearUid()
        _state.value = _state.value.copy(
            binding = false,
            error = e.message ?: "Device binding failed.",
        )
    }
}

/*
 * Works out which AppDestination to show at startup and exposes it, with an optional error text,
 * as StateFlows. refresh runs from init and may be called again. Each run queries the device
 * repository, and for Host or Guest it also passes a profile to the kiosk policy.
 */
package com.sysalix.app.feature.startup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.SysaLixApp
import com.sysalix.app.domain.model.AppDestination
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StartupViewModel : ViewModel() {

    private val deviceRepository = SysaLixApp.get().deviceRepository

    private val _destination = MutableStateFlow<AppDestination>(AppDestination.Loading)
    val destination: StateFlow<AppDestination> = _destination.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Once Host or Guest is showing, a refresh keeps it visible instead of dropping back
            // to Loading while the new result is fetched.
            if (_destination.value !is AppDestination.Host && _destination.value !is AppDestination.Guest) {
                _destination.value = AppDestination.Loading
            }
            val result = deviceRepository.resolveDestination()
            _errorMessage.value = when (result) {
                is AppDestination.Blocked ->
                    "This device is disabled, revoked, or cannot operate."
                is AppDestination.Error -> result.message
                else -> null
            }
            _destination.value = result

            if (result is AppDestination.Host || result is AppDestination.Guest) {
                // If the fetch throws or returns null, the cached profile is used; if that is null
                // too, no profile is applied.
                val profile = runCatching { deviceRepository.fetchProfile() }.getOrNull()
                    ?: deviceRepository.cachedProfile()
                profile?.let { SysaLixApp.get().kioskPolicy.applyProfile(it) }
            }
        }
    }
}

/*
 * Removes a transient status banner by passing it to onExpire after a fixed delay.
 */
package com.sysalix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

@Composable
fun TransientBannerEffect(
    banner: String?,
    onExpire: (String) -> Unit,
) {
    // Keyed on banner, so a changed or cleared banner cancels the pending delay before onExpire
    // runs.
    LaunchedEffect(banner) {
        val msg = banner ?: return@LaunchedEffect
        if (!StatusBannerPolicy.isTransient(msg)) return@LaunchedEffect
        delay(StatusBannerPolicy.AUTO_DISMISS_MS)
        onExpire(msg)
    }
}

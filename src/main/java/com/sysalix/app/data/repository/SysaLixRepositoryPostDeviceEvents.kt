/*
 * Sends a batch of device events through the repository's API, and skips the call entirely when
 * the batch is empty.
 */
package com.sysalix.app.data.repository

import com.sysalix.app.data.api.DeviceEventItemDto
import com.sysalix.app.data.api.DeviceEventsBodyDto

internal suspend fun postDeviceEvents(
    events: List<DeviceEventItemDto>,
    repository: SysaLixRepository,
) {
    if (events.isEmpty()) return
    repository.api.postDeviceEvents(DeviceEventsBodyDto(events = events))
}

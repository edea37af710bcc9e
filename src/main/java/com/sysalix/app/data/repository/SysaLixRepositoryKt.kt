@file:JvmName("SysaLixRepositoryKt")

package com.sysalix.app.data.repository

import com.sysalix.app.data.api.HostEmergencyCallDto
import com.sysalix.app.data.api.HostEmergencyTransmissionDto
import com.sysalix.app.data.api.HostGuestsDto
import com.sysalix.app.data.api.MediaStateDto
import com.sysalix.app.data.api.MediaTokenDto
import com.sysalix.app.data.api.SleepScheduleDto
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.EmergencyItem
import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.domain.model.HostEmergencyCall
import com.sysalix.app.domain.model.HostEmergencyTransmission
import com.sysalix.app.domain.model.HostGuestsSnapshot
import com.sysalix.app.domain.model.IncomingHostCall
import com.sysalix.app.domain.model.MediaGuestRef
import com.sysalix.app.domain.model.MediaJoinInfo
import com.sysalix.app.domain.model.MediaSessionState
import com.sysalix.app.domain.model.OutboundHostCall
import com.sysalix.app.domain.model.PendingCall
import com.sysalix.app.domain.model.PendingDeviceCommand
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.domain.model.SleepScheduleConfig

/**
 * Builds the join info for a media session and refuses to return one that cannot connect. Most
 * fields are copied one for one. Each guest DTO becomes a MediaGuestRef carrying its identity,
 * member id, display name and camera and microphone flags. map keeps the server's guest order.
 */
fun MediaTokenDto.toDomain(): MediaJoinInfo {
    // A blank string counts as missing, the same as null, and ok must be true as well. For
    // example, ok = true with a non-blank url but a token of "  " throws an
    // IllegalArgumentException. Its message is the DTO's error text, or the fallback text when
    // error is null. The message lambda only runs on failure.
    require(ok && !url.isNullOrBlank() && !token.isNullOrBlank()) { error ?: "LiveKit token unavailable" }
    // The require above has already rejected a null url or token, so both are non-null here.
    // Every other string field falls back to an empty string, so only url and token are fatal when
    // missing.
    return MediaJoinInfo(
        url = url,
        token = token,
        room = room.orEmpty(),
        identity = identity.orEmpty(),
        role = DeviceRole.fromApi(role),
        memberId = memberId.orEmpty(),
        displayName = displayName.orEmpty(),
        cameraEnabled = cameraEnabled,
        microphoneEnabled = microphoneEnabled,
        canPublishAudio = canPublishAudio,
        canPublishVideo = canPublishVideo,
        mode = SessionMode.fromApi(mode),
        focusedMemberId = focusedMemberId,
        hostIdentity = hostIdentity,
        hostDisplayName = hostDisplayName,
        guests = guests.map { guestDto ->
            MediaGuestRef(
                identity = guestDto.identity,
                memberId = guestDto.memberId,
                displayName = guestDto.displayName,
                cameraEnabled = guestDto.cameraEnabled,
                microphoneEnabled = guestDto.microphoneEnabled,
            )
        },
        emergencyMemberIds = emergencyMemberIds,
        audioMuted = audioMuted,
        videoDisabled = videoDisabled,
    )
}

/**
 * Maps a media-state poll into the domain state without any validation of its own. Only memberId
 * is defaulted to an empty string. hostShouldPublishVideo is derived when the server omits it:
 * null with videoDisabled = true gives false, and null with videoDisabled = false gives true. An
 * explicit value is kept as sent. The nested emergency call, emergency transmission and sleep
 * schedule go through the sibling converters. generatedAtMs is stored as generatedAtEpochMs. Each
 * pending command keeps its id, type and timestamps, and its call id is read through
 * payloadCallId().
 */
fun MediaStateDto.toDomain(): MediaSessionState = MediaSessionState(
    role = DeviceRole.fromApi(role),
    memberId = memberId.orEmpty(),
    cameraEnabled = cameraEnabled,
    microphoneEnabled = microphoneEnabled,
    cameraIntent = cameraIntent,
    audioIntent = audioIntent,
    cameraOffRemainingSeconds = cameraOffRemainingSeconds,
    audioOffRemainingSeconds = audioOffRemainingSeconds,
    cameraDisabledUntil = cameraDisabledUntil,
    audioDisabledUntil = audioDisabledUntil,
    cameraOffPresetMinutes = cameraOffPresetMinutes,
    audioOffPresetMinutes = audioOffPresetMinutes,
    paused = paused,
    pauseRemainingSeconds = pauseRemainingSeconds,
    hostPaused = hostPaused,
    hostCameraEnabled = hostCameraEnabled,
    hostMicrophoneEnabled = hostMicrophoneEnabled,
    remoteVideoAllowed = remoteVideoAllowed,
    hostVideoIncomingEnabled = hostVideoIncomingEnabled,
    hostVideoIncomingEffective = hostVideoIncomingEffective,
    hostAudioIncomingEnabled = hostAudioIncomingEnabled,
    hostEmergencyIncomingAudioOverride = hostEmergencyIncomingAudioOverride,
    audioIncomingEffective = audioIncomingEffective,
    guestEmergencyAvailable = guestEmergencyAvailable,
    publicId = publicId,
    mode = SessionMode.fromApi(mode),
    focusedMemberId = focusedMemberId,
    isGrid = isGrid,
    hostIdentity = hostIdentity,
    hostDisplayName = hostDisplayName,
    audioMuted = audioMuted,
    videoDisabled = videoDisabled,
    emergencyMemberIds = emergencyMemberIds,
    guests = guests.map { guestDto ->
        MediaGuestRef(
            identity = guestDto.identity,
            memberId = guestDto.memberId,
            displayName = guestDto.displayName,
            cameraEnabled = guestDto.cameraEnabled,
            microphoneEnabled = guestDto.microphoneEnabled,
        )
    },
    incomingHostCall = incomingHostCall?.let {
        // Only id, from and expiresAt are carried over. If incomingHostCall is null, it
        // stays null. The pending call is split into two separate fields, pendingCallId and
        // pendingCallExpiresAt, which are both null when there is no pending call.
        IncomingHostCall(
            id = it.id,
            fromName = it.from,
            expiresAt = it.expiresAt,
        )
    },
    pendingCallId = pendingCall?.id,
    pendingCallExpiresAt = pendingCall?.expiresAt,
    hostShouldPublishVideo = hostShouldPublishVideo ?: !videoDisabled,
    emergencyVideoOverrideActive = emergencyVideoOverrideActive,
    emergencyActive = emergencyActive,
    canCallHost = canCallHost,
    canEmergencyOverride = canEmergencyOverride,
    incomingHostEmergencyCall = incomingHostEmergencyCall?.toDomain(),
    hostEmergencyCall = hostEmergencyCall?.toDomain(),
    hostEmergencyTransmission = hostEmergencyTransmission?.toDomain(),
    sleepSchedule = sleepSchedule?.toDomain(),
    generatedAtEpochMs = generatedAtMs,
    kioskEnabled = kioskEnabled,
    pendingCommands = pendingCommands.map { command ->
        PendingDeviceCommand(
            id = command.id,
            commandType = command.commandType,
            callId = command.payloadCallId(),
            createdAt = command.createdAt,
            expiresAt = command.expiresAt,
        )
    },
)

/**
 * Copies an emergency call field for field with no defaults or checks. Both the media-state mapper
 * and the host-guests mapper use it, for their incoming and host emergency calls, so a change here
 * affects both views.
 */
fun HostEmergencyCallDto.toDomain(): HostEmergencyCall = HostEmergencyCall(
    id = id,
    status = status,
    scope = scope,
    targetMemberId = targetMemberId,
    expiresAt = expiresAt,
    answeringMemberId = answeringMemberId,
    answeringMemberName = answeringMemberName,
)

/**
 * Copies an emergency transmission unchanged, including its lease expiry and targeted count. No
 * values are recomputed. Like the call converter, it is shared by the media-state mapper and the
 * host-guests mapper.
 */
fun HostEmergencyTransmissionDto.toDomain(): HostEmergencyTransmission = HostEmergencyTransmission(
    id = id,
    status = status,
    scope = scope,
    targetMemberId = targetMemberId,
    targetMemberName = targetMemberName,
    startedAt = startedAt,
    leaseExpiresAt = leaseExpiresAt,
    targetedCount = targetedCount,
)

/**
 * Copies a sleep schedule as is, including the manual-override flags and their until values. It is
 * applied to the device's own schedule in the media-state mapper and to each guest's schedule in
 * the host-guests mapper.
 */
fun SleepScheduleDto.toDomain(): SleepScheduleConfig = SleepScheduleConfig(
    enabled = enabled,
    start = start,
    end = end,
    timezone = timezone,
    source = source,
    inWindow = inWindow,
    forced = forced,
    networkManual = networkManual,
    deviceManual = deviceManual,
    networkManualUntil = networkManualUntil,
    deviceManualUntil = deviceManualUntil,
    sleeping = sleeping,
    sleepSource = sleepSource,
)

/**
 * Builds the host's snapshot of its guests. Each guest becomes a GuestTile, with its nullable
 * sleep schedule converted in place. In pending calls and emergencies the DTO's member field
 * becomes memberName. All three lists keep their order and may be empty. hostShouldPublishVideo
 * uses the same fallback to !videoDisabled as the media-state mapper. A change to one rule should
 * match the other, or the two views will disagree when the server omits the field.
 */
fun HostGuestsDto.toDomain(): HostGuestsSnapshot = HostGuestsSnapshot(
    mode = SessionMode.fromApi(mode),
    focusedMemberId = focusedMemberId,
    guests = guests.map { guestDto ->
        GuestTile(
            memberId = guestDto.memberId,
            displayName = guestDto.displayName,
            deviceUid = guestDto.deviceUid,
            publicId = guestDto.publicId,
            identity = guestDto.identity,
            isOnline = guestDto.isOnline,
            lastSeenAgeSeconds = guestDto.lastSeenAgeSeconds,
            cameraEnabled = guestDto.cameraEnabled,
            microphoneEnabled = guestDto.microphoneEnabled,
            isEnabled = guestDto.isEnabled,
            paused = guestDto.paused,
            sleeping = guestDto.sleeping,
            sleepKind = guestDto.sleepKind,
            sleepSchedule = guestDto.sleepSchedule?.toDomain(),
        )
    },
    pendingCalls = pendingCalls.map { callDto ->
        PendingCall(
            id = callDto.id,
            memberName = callDto.member,
            memberId = callDto.memberId,
            expiresAt = callDto.expiresAt,
        )
    },
    emergencies = emergencies.map { emergencyDto ->
        EmergencyItem(
            id = emergencyDto.id,
            memberName = emergencyDto.member,
            status = emergencyDto.status,
            memberId = emergencyDto.memberId,
        )
    },
    audioMuted = audioMuted,
    videoDisabled = videoDisabled,
    emergencyMemberIds = emergencyMemberIds,
    audioMutedUntil = audioMutedUntil,
    videoDisabledUntil = videoDisabledUntil,
    outboundCall = outboundCall?.let {
        // A null outbound call stays null. Otherwise only its id, target member id, target name
        // and expiry are carried into the domain call.
        OutboundHostCall(
            id = it.id,
            targetMemberId = it.targetMemberId,
            targetMemberName = it.targetMemberName,
            expiresAt = it.expiresAt,
        )
    },
    hostEmergencyCall = hostEmergencyCall?.toDomain(),
    hostEmergencyTransmission = hostEmergencyTransmission?.toDomain(),
    hostShouldPublishVideo = hostShouldPublishVideo ?: !videoDisabled,
    emergencyVideoOverrideActive = emergencyVideoOverrideActive,
    generatedAtEpochMs = generatedAtMs,
)

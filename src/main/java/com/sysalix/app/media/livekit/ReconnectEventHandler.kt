package com.sysalix.app.media.livekit

/**
 * A typed function object that bridges [ReconnectCoordinator] events back to [LiveKitSessionController].
 */
internal class ReconnectEventHandler(
    private val receiver: LiveKitSessionController,
) : Function1<ReconnectCoordinatorEvent, Unit> {
    /**
     * Every event is forwarded unfiltered, on the caller's thread.
     */
    override fun invoke(event: ReconnectCoordinatorEvent) {
        receiver.handleReconnectEvent(event)
    }
}

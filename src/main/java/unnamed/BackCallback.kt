package unnamed

/** An input that can be added to an [InputDispatcher]. */
abstract class BackCallback {
    /** The [InputDispatcher] this input is currently added to. */
    public var dispatcher: InputDispatcher? = null

    /** Cleared once [dispatchCompleted] has run. */
    public var gestureInProgress: Boolean = false

    /**
     * Completes the back gesture for this input: runs the pending back callback, or the host's fallback when there is
     * none, and resets the processor's state.
     */
    public fun dispatchCompleted() {
        val dispatcher = this.dispatcher
        if (dispatcher != null) {
            // Starts the gesture first if none was started for this input, so completion always
            // follows a start.
            if (!gestureInProgress) {
                dispatcher.onInputStarted(this, null)
            }
            val processor = dispatcher.processor
            val host = dispatcher.host
            // Acts only when this input owns the active gesture at priority -1; otherwise only the
            // in-progress flag is cleared.
            if (this == processor.activeInput && -1 == processor.activePriority) {
                var callback = processor.activeCallback
                if (callback == null) {
                    callback = processor.findCallback(-1)
                }
                // The processor is reset before the callback or fallback runs.
                processor.activeCallback = null
                processor.activePriority = 0
                processor.activeInput = null
                if (callback == null) {
                    (host.fallbackHandler as FallbackHandler).fallback.run()
                } else {
                    callback.callback.handleOnBackPressed()
                }
                processor.stateFlow.updateState(null, BackEventState.IDLE)
            }
            gestureInProgress = false
            return
        }
        // Reached only when this input has no dispatcher.
        error("This input is not added to any dispatcher.")
    }

    /** Callback for handling [enabled] state changes. */
    public open fun onEnabledChanged(enabled: Boolean) { }
}

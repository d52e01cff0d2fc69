// Stand-in for the back-navigation dispatcher of an AndroidX activity library: what a back input
// reaches when its gesture completes.
package unnamed

import android.window.BackEvent

interface InputDispatcher {
    val processor: BackEventProcessor
    val host: BackDispatchHost
    fun onInputStarted(input: BackCallback, event: BackEvent?)
}

interface BackEventProcessor {
    var activeInput: BackCallback?
    var activePriority: Int
    var activeCallback: BackCallbackRecord?
    val stateFlow: BackStateFlow
    fun findCallback(priority: Int): BackCallbackRecord?
}

interface BackCallbackRecord {
    val callback: BackPressedHandler
}

interface BackPressedHandler {
    fun handleOnBackPressed()
}

interface BackDispatchHost {
    val fallbackHandler: Any?
}

interface FallbackHandler {
    val fallback: Runnable
}

interface BackStateFlow {
    fun updateState(event: BackEvent?, state: BackEventState)
}

enum class BackEventState { IDLE }

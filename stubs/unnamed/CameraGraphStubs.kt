// Stand-in for the camera pipeline's integration layer driven by SuspendTaskLambda: small callback
// and holder types, and a plain in-memory camera graph with its surface use-count bookkeeping.
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

private const val TAG = "CXCP"

fun interface FlagTarget {
    fun setFlag(value: Boolean)
}

interface ResourceHolder {
    val resource: AutoCloseable?
}

interface ScreenFlashController {
    val screenFlash: ScreenFlash?
}

interface ScreenFlash {
    fun clear()
}

interface CaptureSessionSpec {
    val listener: SpecListener?
}

interface SpecListener {
    fun onSpecEvent(spec: CaptureSessionSpec)
}

interface PendingActionHolder {
    val action: Any?
}

fun interface ActionLambda {
    operator fun invoke()
}

object PipeUtils {
    fun isDebugLoggable(tag: String): Boolean = Log.isLoggable(tag, Log.DEBUG)
    fun isWarnLoggable(): Boolean = Log.isLoggable(TAG, Log.WARN)
    fun isErrorLoggable(): Boolean = Log.isLoggable(TAG, Log.ERROR)

    /** All or nothing: on a closed surface the counts raised so far are lowered again. */
    fun incrementSurfaceUseCounts(surfaces: List<DeferrableSurface>) {
        val raised = ArrayList<DeferrableSurface>()
        try {
            for (surface in surfaces) {
                surface.incrementUseCount()
                raised += surface
            }
        } catch (e: SurfaceClosedException) {
            raised.forEach { it.decrementUseCount() }
            throw e
        }
    }
}

class SurfaceClosedException(message: String) : Exception(message)

class DeferrableSurface {
    @Volatile var closed: Boolean = false

    var useCount: Int = 0
        private set

    @Synchronized
    fun incrementUseCount() {
        if (closed) throw SurfaceClosedException("$this is closed")
        useCount++
    }

    @Synchronized
    fun decrementUseCount() {
        // A decrement at zero is ignored here, while CameraX's DeferrableSurface throws
        // IllegalStateException.
        if (useCount > 0) useCount--
    }
}

object Failures {
    /** The error for [subject] in a state it cannot act from; the caller decides whether to throw it. */
    fun illegalStateWith(subject: Any?, prefix: String, suffix: String): IllegalStateException =
        IllegalStateException(prefix + subject + suffix)
}

class CloseFlag : AtomicBoolean() {
    fun isSet(): Boolean = get()
}

class CameraSessionStarter(
    val graphHolder: GraphHolder,
    val setupAdapter: Lazy<SessionSetupAdapter>,
    val surfaceManager: Lazy<SurfaceManager>,
) {
    val closed = CloseFlag()
}

interface GraphHolder {
    val graphSlot: GraphSlot
    val stateTracker: GraphStateTracker
    val surfaceMap: Lazy<Map<*, *>>
    fun currentGraph(): CameraGraph
    fun streamsFor(surfaces: List<DeferrableSurface>): List<*>
}

class GraphSlot {
    @Volatile var graph: CameraGraph? = null
}

enum class GraphLifecycleState { CLOSING, CLOSED }

class GraphStateTracker {
    val lock = Any()
    @Volatile var state: GraphLifecycleState = GraphLifecycleState.CLOSED
    @Volatile var graph: CameraGraph? = null

    fun transitionTo(next: GraphLifecycleState, cause: Throwable?) {
        state = next
    }
}

enum class GraphStatus { STARTING }

interface GraphStateListener {
    fun onStateChanged(target: Any?, status: GraphStatus)
}

class ListenerEntry(val listener: GraphStateListener, private val owner: Any?) {
    fun target(): Any? = owner
}

class GraphStatusHolder {
    @Volatile var current: GraphStatus? = null

    fun update(status: GraphStatus) {
        current = status
    }
}

class GraphStateListeners {
    val state = GraphStatusHolder()
    val entries = CopyOnWriteArrayList<ListenerEntry>()
}

interface GraphSessionController {
    val lock: Any
    fun startLocked()
}

/** [controller] is expected to be a GraphSessionController. */
class CameraGraph(val controller: Any, private val name: String = "CameraGraph") {
    val closed = CloseFlag()
    val stateListeners = GraphStateListeners()

    override fun toString(): String = name
}

fun interface SessionValidity {
    fun isValid(): Boolean
}

class RepeatingConfig(val surfaces: List<DeferrableSurface>)

class SessionSpec(val repeatingConfig: RepeatingConfig, private val surfaces: List<DeferrableSurface>) {
    fun allSurfaces(): List<DeferrableSurface> = surfaces
}

interface SessionSetupAdapter {
    val validity: Lazy<SessionValidity>
    val validSpec: Lazy<SessionSpec?>
    val deferrableSurfaces: Lazy<List<DeferrableSurface>>
    fun onSessionError(error: Throwable)
}

class CameraThreading(val scope: CoroutineScope)

class SurfaceManager(val threading: CameraThreading) {
    val lock = Any()
    var setupJob: Deferred<Any?>? = null
    var stopSignal: Any? = null
    var openedSession: SessionSetupAdapter? = null
}

/** Reports [error] to the setup adapter. */
class SessionErrorLambda(
    private val adapter: SessionSetupAdapter,
    private val error: Throwable,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        adapter.onSessionError(error)
    }
}

/** Records the session as opened on the manager unless a stop came first; returns whether it did. */
class SurfaceSetupLambda(
    private val session: SessionSetupAdapter,
    private val manager: SurfaceManager,
    surfaces: List<DeferrableSurface>,
    transformations: Any?,
    graph: CameraGraph,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = synchronized(manager.lock) {
        if (manager.stopSignal != null) return@synchronized false
        manager.openedSession = session
        true
    }
}

/** Lowers the use counts that the setup raised. */
class CompletionLambda(private val surfaces: List<DeferrableSurface>) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        surfaces.forEach { it.decrementUseCount() }
    }
}

object SetupCompletionHandlers {
    @JvmField
    val ON_SETUP_DONE: (Throwable?) -> Unit = { cause ->
        if (cause != null && PipeUtils.isWarnLoggable()) Log.w(TAG, "Surface setup failed", cause)
    }
}

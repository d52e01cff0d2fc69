/*
 * Checks the value semantics and dispatch behavior of library classes from the outside. The first
 * tests build CameraSessionConfig, OutputConfigurations and the state and session holders with one
 * part changed at a time, asserting that equals, hashCode and toString follow every part.
 * DeferredTask is then run with each kind it dispatches on, from handing a finished future to a
 * listener to resuming a continuation. SerialExecutor is drained by hand through a dispatcher that
 * only queues its runnables. The back-gesture test uses one Dispatch object as dispatcher,
 * processor, host, fallback handler and state flow, so every step of completing a gesture lands in
 * a single log.
 */
package unnamed

import android.graphics.Typeface
import android.widget.FrameLayout
import android.window.BackEvent
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.IOException
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    /**
     * Its toString is what the config prints as flags, while Other keeps default identity
     * equality, so it differs from Flags.
     */
    private object Flags : ConfigFlags { override fun toString() = "F" }
    private object Other : ConfigFlags

    /**
     * Builds a config with one default per part, so each case can change exactly one argument.
     */
    private fun config(
        id: String = "0", streams: List<*> = listOf("s"), groups: List<*> = emptyList<Any>(),
        input: ArrayList<*>? = null, postview: PostviewStreamConfig? = null, template: Int = 2,
        params: LinkedHashMap<*, *> = linkedMapOf("k" to "v"), mode: Int = 0,
        defaults: Map<*, *> = emptyMap<Any, Any>(), listeners: List<*> = emptyList<Any>(),
        graphListeners: List<*> = emptyList<Any>(), flags: ConfigFlags = Flags,
    ) = CameraSessionConfig(id, streams, groups, input, postview, template, params, mode, defaults, listeners, graphListeners, flags)

    @Test
    fun cameraSessionConfigIsAValue() {
        val a = config()
        assertEquals(a, config())
        assertEquals(a.hashCode(), config().hashCode())
        // Numeric template and mode print as names, and the parts not passed to the constructor
        // print their defaults; for example, template 2 prints as STILL_CAPTURE and mode 0 as
        // REGULAR.
        assertEquals(
            "Config(camera=CameraId(0), streams=[s], exclusiveStreamGroups=[], input=null, postviewStream=null, " +
                "sessionTemplate=STILL_CAPTURE, sessionParameters={k=v}, sessionMode=REGULAR, defaultTemplate=PREVIEW, " +
                "defaultParameters={}, defaultListeners=[], graphStateListeners=[], requiredParameters={}, " +
                "cameraBackendId=null, customCameraBackend=null, metadataTransform=ConfigMetadataHolder(), flags=F, " +
                "sessionColorSpace=null)",
            a.toString(),
        )
        // Each config differs from the default in one part only, so any part left out of equals
        // makes its case fail; the case's toString serves as the failure message.
        listOf(
            config(id = "1"), config(streams = listOf("t")), config(groups = listOf("g")), config(input = arrayListOf("i")),
            config(postview = object : PostviewStreamConfig {}), config(template = 3), config(params = linkedMapOf<Any, Any>()),
            config(mode = 1), config(defaults = mapOf("d" to 1)), config(listeners = listOf("l")),
            config(graphListeners = listOf("g")), config(flags = Other),
        ).forEach { assertNotEquals(it.toString(), a, it) }
    }

    @Test
    fun outputConfigurationsIsAValue() {
        fun oc(all: List<Int> = listOf(1, 2), deferred: List<Pair<String, Int>> = listOf("a" to 1, "b" to 2),
               postview: OutputConfigEntry? = null, surfaces: Map<String, Int> = mapOf("s" to 1)) =
            OutputConfigurations(ArrayList(all), linkedMapOf(*deferred.toTypedArray()), postview, LinkedHashMap(surfaces))
        val a = oc()
        // The deferred map holds the same pairs in another order. Map equality ignores order, so
        // the two are equal and hash alike even though their toString would differ.
        val reordered = oc(deferred = listOf("b" to 2, "a" to 1))
        assertEquals(a, reordered)
        assertEquals(a.hashCode(), reordered.hashCode())
        assertEquals("OutputConfigurations(all=[1, 2], deferred={a=1, b=2}, postviewOutput=null, outputSurfaceMap={s=1})", a.toString())
        // The all list is compared in order, so reversing it breaks equality where reordering the
        // map did not.
        listOf(oc(all = listOf(2, 1)), oc(deferred = listOf("a" to 1)), oc(postview = object : OutputConfigEntry {}), oc(surfaces = emptyMap()))
            .forEach { assertNotEquals(it.toString(), a, it) }
    }

    @Test
    fun cameraStateAndSessionHoldersCompareByParts() {
        val state = object : CameraState {}
        // The error part defaults to null, and a present error makes the states differ.
        assertEquals(CombinedCameraState(state, null), CombinedCameraState(state))
        assertNotEquals(CombinedCameraState(state), CombinedCameraState(state, object : CameraError {}))
        val (session, sequences) = object : CameraCaptureSession {} to object : CaptureSequenceProcessor {}
        val frames = object : FrameProcessor {}
        assertEquals(ConfiguredCameraCaptureSession(session, frames, sequences), ConfiguredCameraCaptureSession(session, frames, sequences))
        // Parts without their own equals compare by identity, so a second anonymous frame
        // processor makes a different session.
        assertNotEquals(ConfiguredCameraCaptureSession(session, frames, sequences), ConfiguredCameraCaptureSession(session, object : FrameProcessor {}, sequences))
    }

    /**
     * Records a success as ok: plus the value and a failure as the throwable itself; its toString
     * appears inside DeferredTask's.
     */
    private class Listener : FutureCallback<Any?> {
        val events = mutableListOf<Any?>()
        override fun onSuccess(result: Any?) { events += "ok:$result" }
        override fun onFailure(t: Throwable) { events += t }
        override fun toString() = "L"
    }

    @Test
    fun kind0HandsAFinishedFuturesValueOrFailureToItsListener() {
        val listener = Listener()
        val done = SettableFuture.create<Any?>().apply { set("v") }
        val boom = IOException("boom")
        val failed = SettableFuture.create<Any?>().apply { setException(boom) }
        DeferredTask(0, done, listener).run()
        DeferredTask(0, failed, listener).run()
        // Both kinds of failed future deliver the cause itself rather than a wrapper, which is why
        // the same boom instance appears twice in the events.
        DeferredTask(0, CompletableFuture.failedFuture<Any?>(boom), listener).run()
        assertEquals(listOf("ok:v", boom, boom), listener.events)
        assertEquals("DeferredTask{L}", DeferredTask(0, done, listener).toString())
    }

    @Test
    fun kind1HandsTheLoadedTypefaceToTheRequestsCallback() {
        var got: Typeface? = null
        val request = object : FontLoadRequest {
            override val callback = object : TypefaceCallback { override fun onTypefaceRetrieved(typeface: Typeface) { got = typeface } }
        }
        // Kind 1 passes the given typeface to the request's own callback.
        DeferredTask(1, request, Typeface.DEFAULT).run()
        assertSame(Typeface.DEFAULT, got)
    }

    @Test
    fun kind2DrainsASerialExecutorInTurnPastAFailingTask() {
        val dispatched = ArrayList<Runnable>()
        val dispatcher = object : CoroutineDispatcher() {
            // The dispatcher only queues, so nothing runs until the test pulls the runnables off
            // the list.
            override fun dispatch(context: CoroutineContext, block: Runnable) { dispatched += block }
        }
        val executor = SerialExecutor(dispatcher)
        val ran = mutableListOf<Int>()
        val boom = IllegalStateException("boom")
        val caught = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val saved = thread.uncaughtExceptionHandler
        // The failing task's exception goes to this thread's uncaught handler. The handler is
        // therefore swapped for a recorder and restored in finally, leaving the test thread as it
        // was.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> caught += e }
        try {
            repeat(18) { i -> executor.execute { if (i == 1) throw boom; ran += i } }
            // All 18 submissions share one worker, which is dispatched once while it is pending.
            assertEquals(1, dispatched.size)
            var rounds = 0
            while (dispatched.isNotEmpty()) { dispatched.removeAt(0).run(); rounds++ }
            // Task 1 throws without stopping the drain, so the other 17 run in submission order.
            assertEquals((0 until 18).filter { it != 1 }, ran)
            assertEquals(2, rounds) // 16 tasks, then the worker hands itself back to the dispatcher
            assertEquals(listOf<Throwable>(boom), caught)
            // Once the queue is empty, no worker is left counted as running.
            assertEquals(0, executor.runningWorkers)
        } finally {
            thread.uncaughtExceptionHandler = saved
        }
    }

    @Test
    fun kind3ResumesTheContinuationUndispatchedOnItsDispatcher() = runBlocking {
        lateinit var task: DeferredTask
        // The task keeps the coroutine's interceptor and its suspended continuation; because the
        // async runs undispatched up to this point, task is already set when async returns.
        val waiter = async(start = CoroutineStart.UNDISPATCHED) {
            suspendCancellableCoroutine<Unit> { c -> task = DeferredTask(3, coroutineContext[ContinuationInterceptor], c) }
        }
        task.run()
        // The coroutine finished inside run itself, with no turn of the event loop in between, so
        // the resume was not dispatched.
        assertTrue(waiter.isCompleted)
    }

    @Test
    fun listenableFutureOutcomeResumesTheContinuation() = runBlocking {
        // Kind 4 resumes the continuation with the future's outcome, so runCatching sees either
        // the value or the exception.
        suspend fun await(future: ListenableFuture<Any?>) =
            runCatching { suspendCancellableCoroutine<Any?> { c -> DeferredTask(4, future, c).run() } }
        assertEquals(7, await(SettableFuture.create<Any?>().apply { set(7) }).getOrNull())
        val failed = await(SettableFuture.create<Any?>().apply { setException(IOException("boom")) }).exceptionOrNull()
        assertEquals("boom", (failed as IOException).message)
        // A cancelled future resumes the continuation with a CancellationException.
        assertTrue(await(SettableFuture.create<Any?>().apply { cancel(false) }).exceptionOrNull() is CancellationException)
    }

    /** The dispatcher with its processor and host, logging what happens. */
    private class Dispatch(val log: MutableList<String>) :
        InputDispatcher, BackEventProcessor, BackDispatchHost, FallbackHandler, BackStateFlow {
        /**
         * Every role returns this same object, so calls through any role land in one log.
         */
        override val processor get() = this
        override val host get() = this
        override val fallbackHandler get() = this
        override val stateFlow get() = this
        override val fallback = Runnable { log += "fallback" }
        override var activeInput: BackCallback? = null
        override var activePriority = 0
        override var activeCallback: BackCallbackRecord? = null
        override fun findCallback(priority: Int): BackCallbackRecord? = null
        /**
         * Logs the state's name, for example IDLE when a gesture completes.
         */
        override fun updateState(event: BackEvent?, state: BackEventState) { log += "$state" }
        /**
         * Starting an input makes it the active one at priority -1, the same state the first case
         * sets up by hand.
         */
        override fun onInputStarted(input: BackCallback, event: BackEvent?) { log += "start"; activeInput = input; activePriority = -1 }
    }

    @Test
    fun backGestureCompletesThroughCallbackOrFallback() {
        val log = mutableListOf<String>()
        val started = Dispatch(log)
        val input = object : BackCallback() {}
        // This input is made the dispatcher's active one with a callback record, as if its gesture
        // had already started.
        input.dispatcher = started
        input.gestureInProgress = true
        started.activeInput = input
        started.activePriority = -1
        started.activeCallback = object : BackCallbackRecord {
            override val callback = object : BackPressedHandler { override fun handleOnBackPressed() { log += "callback" } }
        }
        input.dispatchCompleted()
        // The active callback handles the back press before the state returns to IDLE, and
        // afterwards the dispatcher's active input, callback and priority are reset.
        assertEquals(listOf("callback", "IDLE"), log)
        assertEquals(listOf(null, null, 0), listOf(started.activeInput, started.activeCallback, started.activePriority))
        assertFalse(input.gestureInProgress)

        log.clear()
        // An input that is not active is started first; with no callback found for its priority,
        // the fallback runnable runs instead.
        object : BackCallback() {}.apply { dispatcher = Dispatch(log) }.dispatchCompleted()
        assertEquals(listOf("start", "fallback", "IDLE"), log)

        // An input never added to a dispatcher cannot complete and throws.
        val e = assertThrows(IllegalStateException::class.java) { object : BackCallback() {}.dispatchCompleted() }
        assertEquals("This input is not added to any dispatcher.", e.message)
    }

    @Test
    fun viewGroupActionHandsGroupAndValueToItsHandler() {
        val group = FrameLayout(RuntimeEnvironment.getApplication())
        val seen = mutableListOf<Any?>()
        val action = object : ViewGroupAction {
            override val handler = object : ViewGroupHandler {
                override fun handle(group: android.view.ViewGroup, value: Any?) { seen += group; seen += value }
            }
        }
        // The lambda passes its group and value to the action's handler and returns Unit.
        assertEquals(Unit, ViewGroupActionLambda(action, group, 5).invoke())
        assertEquals(listOf<Any?>(group, 5), seen)
    }
}

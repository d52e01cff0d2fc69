/*
 * Calls small suspend building blocks through their raw entry points and drives them with
 * CompletableDeferred gates, undispatched coroutines and hand-made continuation frames. Each test
 * can then see whether a call returned at once or suspended, and what it resumed with. The
 * file-level suppression lets the tests use internal types such as CompletedExceptionally and
 * ContinuationImpl. The last test wires a CameraGraph, its state listeners, a holder, a session
 * adapter and a SurfaceManager together and runs the kind-5 task against them three times,
 * checking the order of events and that surface setup happens once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class CoroutinePartsTest {
    @Test
    fun awaitProcessResultPassesAValueAndRethrowsAFailure() {
        val job = Job()
        // A plain result passes through unchanged, while a CompletedExceptionally result is
        // unwrapped and its cause thrown as the same instance.
        assertEquals(5, AwaitProcessResultFunction.invoke(job, null, 5))
        val boom = IOException("boom")
        assertSame(boom, assertThrows(IOException::class.java) { AwaitProcessResultFunction.invoke(job, null, CompletedExceptionally(boom)) })
    }

    @Test
    fun lockWithoutOwnerTakesAFreeMutexAndWaitsForAHeldOne() = runBlocking {
        // The function object is cast to a one-argument suspend function so the test can call it
        // like any lambda on a mutex.
        @Suppress("UNCHECKED_CAST")
        val lock = LockWithoutOwnerFunction.INSTANCE as suspend (Any?) -> Any?
        val mutex = SuspendingMutex()
        assertEquals(Unit, lock(mutex))
        assertTrue(mutex.isLocked)
        // UNDISPATCHED runs the waiter until it suspends on the held mutex, so it is still active
        // here. Only unlock lets it take the lock, which is why the mutex is locked again after
        // join.
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { lock(mutex) }
        assertTrue(waiter.isActive)
        mutex.unlock()
        waiter.join()
        assertTrue(mutex.isLocked)
    }

    /** call(n, _, c) returns n + the awaited gate, its state kept in a SuspendCallContinuation. */
    private class Adder(val gate: CompletableDeferred<Int>) : SuspendCaller {
        override fun call(arg: Any?, flag: Boolean, continuation: Continuation<Any?>): Any? {
            // Only a frame this method built comes back here; on first entry the coroutine's own
            // continuation is not a SuspendCallContinuation.
            val resumed = continuation as? SuspendCallContinuation
            // The sign bit of label marks a resumed call. It is cleared before use, and the saved
            // counter is added to the value the frame was resumed with.
            if (resumed != null && resumed.label and Int.MIN_VALUE != 0) {
                resumed.label = resumed.label and Int.MAX_VALUE
                return resumed.counter!!.element + resumed.result.getOrThrow() as Int
            }
            val frame = SuspendCallContinuation(this, continuation as ContinuationImpl)
            frame.counter = Ref.IntRef().apply { element = arg as Int }
            frame.label = 1
            // The frame becomes the completion of the gate await. If the gate is still open this
            // returns COROUTINE_SUSPENDED, and the frame later carries the awaited value back into
            // call.
            val r = suspend { gate.await() }.startCoroutineUninterceptedOrReturn(frame)
            // When the gate was already complete the sum is returned at once; for example, arg 2
            // and gate 40 give 42 without suspending.
            return if (r === COROUTINE_SUSPENDED) r else (arg as Int) + (r as Int)
        }
    }

    @Test
    fun suspendCallResumesCallWithItsSavedState() = runBlocking {
        val gate = CompletableDeferred<Int>()
        val sum = async(start = CoroutineStart.UNDISPATCHED) {
            // The gate is still open while this runs undispatched, so call suspends; completing it
            // with 40 resumes the frame, which yields 2 + 40.
            suspendCoroutineUninterceptedOrReturn<Any?> { c -> Adder(gate).call(2, true, c) }
        }
        gate.complete(40)
        assertEquals(42, sum.await())
    }

    @Test
    fun suspendIterationVisitsEachItemAndRethrowsAFailedStep() = runBlocking {
        val seen = mutableListOf<Any?>()
        // Each step yields, so iterate must carry on across suspensions and still reach every item
        // in order before returning Unit.
        val r = suspendCoroutineUninterceptedOrReturn<Any?> { c ->
            SuspendIteration.iterate(listOf(1, 2, 3), { x -> yield(); seen += x }, c)
        }
        assertEquals(Unit, r)
        assertEquals(listOf<Any?>(1, 2, 3), seen)
        val boom = IOException("boom")
        // The first step throws after yielding, and that same exception instance must come out of
        // the iteration.
        val thrown = runCatching {
            suspendCoroutineUninterceptedOrReturn<Any?> { c -> SuspendIteration.iterate(listOf(1, 2), { yield(); throw boom }, c) }
        }
        assertSame(boom, thrown.exceptionOrNull())
    }

    @Test
    fun suspendPairFinishesTheTargetOrAwaitsTheSource() = runBlocking {
        var completed = false
        val target = object : CompletionTarget { override fun complete() { completed = true } }
        // Kind 0 ignores its two arguments, tells the target it is complete and returns Unit.
        assertEquals(Unit, SuspendPairLambda(0, target).invoke("x", "y"))
        assertTrue(completed)
        val value = CompletableDeferred<Any?>()
        val source = object : SuspendingSource { override suspend fun await() = value.await() }
        // Kind 1 awaits the source passed as its first argument and returns its value, so it stays
        // suspended until the deferred is completed.
        val got = async(start = CoroutineStart.UNDISPATCHED) { SuspendPairLambda(1, null).invoke(source, null) }
        value.complete("v")
        assertEquals("v", got.await())
    }

    @Test
    fun flowCollectForwardsTheUpstreamToTheCollector() = runBlocking {
        val got = mutableListOf<Any?>()
        val owner = object : ScopedFlowOperator { override val upstream = flowOf(1, 2, 3) }
        // The lambda takes the scope, collects the owner's upstream and hands each item to the
        // collector in order.
        assertEquals(Unit, FlowCollectLambda(owner) { got += it }.invoke(this))
        assertEquals(listOf<Any?>(1, 2, 3), got)
    }

    /**
     * Runs one SuspendTaskLambda of the given kind on the value in its own blocking scope and
     * returns what it produced.
     */
    private fun task(kind: Int, value: Any?) = runBlocking { SuspendTaskLambda(kind, value).invoke(this) }

    @Test
    fun kind0SetsTheFlag() {
        var flag = false
        // Kind 0 calls the target with true.
        assertEquals(Unit, task(0, FlagTarget { flag = it }))
        assertTrue(flag)
    }

    @Test
    fun kind1ClosesTheResource() {
        var closed = 0
        task(1, object : ResourceHolder { override val resource = AutoCloseable { closed++ } })
        assertEquals(1, closed)
    }

    @Test
    fun kind2ClearsTheScreenFlash() {
        var cleared = 0
        task(2, object : ScreenFlashController {
            override val screenFlash = object : ScreenFlash { override fun clear() { cleared++ } }
        })
        assertEquals(1, cleared)
    }

    @Test
    fun kind4NotifiesTheSpecListener() {
        val seen = mutableListOf<CaptureSessionSpec>()
        val spec = object : CaptureSessionSpec {
            override val listener = object : SpecListener { override fun onSpecEvent(spec: CaptureSessionSpec) { seen += spec } }
        }
        assertEquals(Unit, task(4, spec))
        assertEquals(listOf<CaptureSessionSpec>(spec), seen)
    }

    @Test
    fun otherKindsRunThePendingAction() {
        var ran = 0
        // A kind without its own branch, such as 6, runs the holder's action once.
        task(6, object : PendingActionHolder { override val action = ActionLambda { ran++ } })
        assertEquals(1, ran)
    }

    @Test
    fun kind5StartsTheGraphSetsUpSurfacesOnceAndRefusesASecondSetup() = runBlocking {
        val events = mutableListOf<Any?>()
        val graph = CameraGraph(object : GraphSessionController {
            override val lock = Any()
            // startLocked must be called while the controller's lock is held.
            override fun startLocked() { assertTrue(Thread.holdsLock(lock)); events += "started" }
        })
        graph.stateListeners.entries += ListenerEntry(object : GraphStateListener {
            override fun onStateChanged(target: Any?, status: GraphStatus) { events += target; events += status }
        }, "owner")
        val (repeating, extra) = DeferrableSurface() to DeferrableSurface()
        val holder = object : GraphHolder {
            override val graphSlot = GraphSlot()
            override val stateTracker = GraphStateTracker()
            override val surfaceMap = lazy { emptyMap<Any, Any>() }
            override fun currentGraph() = graph
            override fun streamsFor(surfaces: List<DeferrableSurface>) = surfaces.map { "stream" }
        }
        val adapter = object : SessionSetupAdapter {
            override val validity = lazy { SessionValidity { true } }
            override val validSpec = lazy<SessionSpec?> { SessionSpec(RepeatingConfig(listOf(repeating)), listOf(repeating, extra)) }
            override val deferrableSurfaces = lazy { listOf(repeating, extra) }
            override fun onSessionError(error: Throwable) { events += error }
        }
        val manager = SurfaceManager(CameraThreading(this))
        val starter = CameraSessionStarter(holder, lazy { adapter }, lazy { manager })

        assertEquals(Unit, SuspendTaskLambda(5, starter).invoke(this))
        // Listeners hear STARTING together with their target before the controller is started.
        assertEquals(listOf<Any?>("owner", GraphStatus.STARTING, "started"), events)
        assertEquals(GraphStatus.STARTING, graph.stateListeners.state.current)
        // Setup runs as a job in this blocking scope through CameraThreading, so it must be
        // awaited; it reports true and opens the adapter's session.
        assertEquals(true, manager.setupJob!!.await())
        assertSame(adapter, manager.openedSession)

        // Running kind 5 again with the same starter and manager fails, because the surfaces were
        // already set up.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { SuspendTaskLambda(5, starter).invoke(this) } }
        assertEquals("Surfaces should only be set up once!", e.message)

        // A graph closed before it starts is not started.
        events.clear()
        graph.closed.set(true)
        // A closed graph makes kind 5 return null without notifying listeners or starting the
        // controller.
        assertNull(SuspendTaskLambda(5, CameraSessionStarter(holder, lazy { adapter }, lazy { manager })).invoke(this))
        assertEquals(emptyList<Any?>(), events)
    }
}

// Stand-in for kotlinx.coroutines internals that compiled code calls directly: mutex and
// suspending entry points, a one-at-a-time dispatcher and flow forwarding.
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

/** A kotlinx Mutex that can also be locked, ownerless, for an explicit continuation. */
class SuspendingMutex(private val mutex: Mutex = Mutex()) : Mutex by mutex {
    /** COROUTINE_SUSPENDED while the lock is held elsewhere; the continuation resumes once taken. */
    @Suppress("UNCHECKED_CAST")
    fun lock(continuation: Continuation<*>): Any? =
        suspend { mutex.lock(null) }.startCoroutineUninterceptedOrReturn(continuation as Continuation<Unit>)
}

/** Owner class named by the lockWithoutOwner function reference. */
object MutexLocks

interface SuspendCaller {
    fun call(arg: Any?, flag: Boolean, continuation: Continuation<Any?>): Any?
}

object SuspendIteration {
    /**
     * Calls the suspending [action] on each of [items] in turn. A suspension resumes through the
     * SuspendIterationState made on the first call, which re-enters with null arguments.
     */
    fun iterate(items: Iterable<*>?, action: (suspend (Any?) -> Unit)?, continuation: Continuation<Any?>): Any? {
        val frame = if (continuation is SuspendIterationState && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.also { it.label = it.label and Int.MAX_VALUE }
        } else {
            val step = action!!
            SuspendIterationState(continuation).also { s ->
                s.iterator = items!!.map { item -> suspend { step(item) } }.iterator()
            }
        }
        if (frame.label != 0) frame.result.getOrThrow()
        val steps = frame.iterator!!
        while (steps.hasNext()) {
            frame.label = 1
            @Suppress("UNCHECKED_CAST")
            val step = steps.next() as suspend () -> Unit
            if (step.startCoroutineUninterceptedOrReturn(frame) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        return Unit
    }
}

interface CompletionTarget {
    fun complete()

    companion object {
        fun finish(target: CompletionTarget) = target.complete()
    }
}

interface SuspendingSource {
    suspend fun await(): Any?

    companion object {
        suspend fun await(source: SuspendingSource): Any? = source.await()
    }
}

interface ScopedFlowOperator {
    val upstream: Flow<*>
}

/** Forwards each value to [collector] while [scope] is active; a failure is kept in [causeRef]. */
class ScopedForwardingCollector(
    private val causeRef: Ref.ObjectRef<Throwable>,
    private val scope: CoroutineScope,
    owner: ScopedFlowOperator,
    private val collector: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        scope.ensureActive()
        try {
            collector.emit(value)
        } catch (e: Throwable) {
            causeRef.element = e
            throw e
        }
    }
}

class QueueRejectedException(cause: Throwable, dispatcher: CoroutineDispatcher, context: CoroutineContext) :
    RejectedExecutionException("$dispatcher refused a task of $context", cause)

object InternalUtils {
    fun dispatchSafely(dispatcher: CoroutineDispatcher, context: CoroutineContext, runnable: Runnable) {
        try {
            dispatcher.dispatch(context, runnable)
        } catch (e: Throwable) {
            throw QueueRejectedException(e, dispatcher, context)
        }
    }
}

/**
 * Runs its tasks one at a time, in order, on [dispatcher]: at most one DeferredTask worker drains
 * the queue. Usable as an Executor or as a coroutine dispatcher.
 */
class SerialExecutor(@JvmField val dispatcher: CoroutineDispatcher) : CoroutineDispatcher(), Executor {
    @JvmField val lock = Any()
    private val queue = ConcurrentLinkedQueue<Runnable>()

    @Volatile @JvmField var runningWorkers: Int = 0

    override fun execute(task: Runnable) {
        queue.add(task)
        if (!synchronized(lock) { runningWorkersUpdater.compareAndSet(this, 0, 1) }) return
        val first = nextTask() ?: return
        try {
            InternalUtils.dispatchSafely(dispatcher, this, DeferredTask(this, first))
        } catch (e: Throwable) {
            synchronized(lock) { runningWorkersUpdater.decrementAndGet(this) }
            throw e
        }
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) = execute(block)

    /** The next queued task; null once the queue is empty, the worker then counted as gone. */
    fun nextTask(): Runnable? {
        while (true) {
            queue.poll()?.let { return it }
            synchronized(lock) {
                runningWorkersUpdater.decrementAndGet(this)
                if (queue.isEmpty()) return null
                runningWorkersUpdater.incrementAndGet(this)
            }
        }
    }

    companion object {
        @JvmField
        val runningWorkersUpdater: AtomicIntegerFieldUpdater<SerialExecutor> =
            AtomicIntegerFieldUpdater.newUpdater(SerialExecutor::class.java, "runningWorkers")
    }
}

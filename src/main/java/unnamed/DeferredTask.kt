/*
 * Packs several small deferred jobs into one Runnable, where the kind fixed at construction picks
 * what run does with payload and target. Kind 0 hands a finished future's outcome to a
 * FutureCallback, kind 1 delivers a loaded Typeface to a request's callback, and kind 2 drains a
 * SerialExecutor's queue. Kind 3 resumes a continuation undispatched, and any other kind moves a
 * ListenableFuture's result into a continuation. Both fields are cast on each run, so a mismatched
 * kind and argument pair fails with ClassCastException. Only payload is mutable, because the kind
 * 2 loop stores each dequeued task there.
 */
@file:OptIn(ExperimentalCoroutinesApi::class, InternalCoroutinesApi::class)

package unnamed

import android.graphics.Typeface
import com.google.common.base.MoreObjects
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Uninterruptibles
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess
import com.google.common.util.concurrent.internal.InternalFutures
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

public class DeferredTask public constructor(
    kind: Int,
    payload: Any?,
    target: Any?,
) : Runnable {
    /**
     * Builds a kind 2 worker whose first task is task.
     */
    public constructor(executor: SerialExecutor, task: Runnable) : this(2, task, executor)

    public val kind: Int = kind
    public var payload: Any? = payload
    public val target: Any? = target

    override fun run() {
        when (kind) {
            0 -> {
                val listener = target as FutureCallback<Any?>
                val future = payload as Future<*>

                // Futures that expose internal failure access can report a stored failure without
                // going through getDone; a null result there means no failure is stored, and the
                // normal path follows.
                if (future is InternalFutureFailureAccess) {
                    val e = InternalFutures.tryInternalFastPathGetFailure(future)
                    if (e != null) {
                        listener.onFailure(e)
                        return
                    }
                }

                // getDone expects a completed future, and an ExecutionException is unwrapped so
                // the listener gets the original cause; onSuccess sits outside the try, so an
                // exception it throws is not turned into onFailure.
                val v = try {
                    Futures.getDone(future)
                } catch (e1: ExecutionException) {
                    listener.onFailure(e1.cause)
                    return
                } catch (e2: Throwable) {
                    listener.onFailure(e2)
                    return
                }
                listener.onSuccess(v)
                return
            }
            1 -> {
                val request = payload as FontLoadRequest
                val typeface = target as Typeface
                (request.callback as TypefaceCallback).onTypefaceRetrieved(typeface)
                return
            }
            2 -> {
                // Runs queued tasks in turn; after 16 in a row it hands itself back to the dispatcher.
                val executor = target as SerialExecutor
                var e: Throwable? = null
                var runTasks = 0
                // Each pass runs the current task, sends any failure to the coroutine exception
                // handler and dequeues the next task into payload, so a re-dispatched run resumes
                // with that task.
                while (true) {
                    try {
                        (payload as Runnable).run()
                    } catch (runException: Throwable) {
                        try {
                            handleCoroutineException(EmptyCoroutineContext, runException)
                        } catch (handlerException: Throwable) {
                            e = handlerException
                            break
                        }
                    }

                    val next = try {
                        executor.nextTask()
                    } catch (dequeException: Throwable) {
                        e = dequeException
                        break
                    }

                    if (next == null) {
                        return
                    }
                    payload = next

                    // The counter is never reset, so from the 16th task on, every iteration asks
                    // the dispatcher whether to yield; when it says no, the loop keeps running
                    // tasks on this thread.
                    runTasks++
                    if (runTasks < 16) {
                        continue
                    }

                    val exec = executor.dispatcher

                    val canExec = try {
                        exec.isDispatchNeeded(executor)
                    } catch (e1: Throwable) {
                        e = QueueRejectedException(e1, exec, executor)
                        break
                    }

                    if (!canExec) {
                        continue
                    }
                    try {
                        InternalUtils.dispatchSafely(executor.dispatcher, executor, this)
                    } catch (submitException: Throwable) {
                        e = submitException
                        break
                    }
                    return
                }

                // Reached only after a break: the worker count drops under the executor's lock
                // before the stored error is rethrown.
                synchronized(executor.lock) {
                    SerialExecutor.runningWorkersUpdater.decrementAndGet(executor)
                }

                if (e != null) {
                    throw e
                }
                return
            }
            3 -> {
                with(target as CancellableContinuation<Unit>) { (payload as CoroutineDispatcher).resumeUndispatched(Unit) }
                return
            }
            else -> {
                val future = payload as ListenableFuture<*>
                val resumer = target as CancellableContinuation<Any?>
                // A cancelled future cancels the continuation with no cause; otherwise the value
                // is awaited without reacting to interrupts, and an ExecutionException resumes the
                // continuation with its cause.
                if (future.isCancelled) {
                    resumer.cancel(null)
                } else {
                    try {
                        resumer.resume(Uninterruptibles.getUninterruptibly(future))
                    } catch (e2: ExecutionException) {
                        val cause = e2.cause!!
                        resumer.resumeWithException(cause)
                    }
                }
                return
            }
        }
    }

    /**
     * Only kind 0 gets a custom string, which names its listener; other kinds use the default.
     */
    override fun toString(): String = when (kind) {
        0 -> {
            val listener = target as FutureCallback<Any?>
            MoreObjects.toStringHelper(this).addValue(listener).toString()
        }
        else -> super.toString()
    }
}

/*
 * Keeps the progress of a suspended SuspendIteration.iterate: state and iterator hold the loop
 * position between suspensions, label holds the progress marker and result stores the resumed
 * value. invokeSuspend records that value, marks label and reenters iterate with two nulls and
 * itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package unnamed

import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation state of [SuspendIteration.iterate].
 */
class SuspendIterationState(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    @JvmField
    var state: Serializable? = null

    @JvmField
    var iterator: Iterator<*>? = null

    var result: Result<Any?> = Result.success(null)

    @JvmField
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit marks the call as resumed
        label = label or Int.MIN_VALUE
        return SuspendIteration.iterate(null, null, this)
    }
}

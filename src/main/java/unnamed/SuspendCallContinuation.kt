/*
 * Keeps the state of a suspended SuspendCaller.call so it can resume: caller is called back,
 * counter and label hold its progress, and result stores the resumed value. invokeSuspend records
 * that value, marks label and reenters call with null, false and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/**
 * Continuation state of [SuspendCaller.call].
 */
class SuspendCallContinuation(
    @JvmField val caller: SuspendCaller,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    @JvmField
    var counter: Ref.IntRef? = null

    var result: Result<Any?> = Result.success(null)

    @JvmField
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit marks the call as resumed
        label = label or Int.MIN_VALUE
        return caller.call(null, false, this)
    }
}

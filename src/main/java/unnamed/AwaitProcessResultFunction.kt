@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.Job
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference of arity 3 to Job.onAwaitInternalProcessResFunc. A receiver that is not a job
 * throws ClassCastException.
 */
public object AwaitProcessResultFunction : FunctionReferenceImpl(
    3,
    Job::class.java,
    "onAwaitInternalProcessResFunc",
    "onAwaitInternalProcessResFunc(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
    0
), Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(job: Any?, argument: Any?, result: Any?): Any? {
        // the receiver has to be a job; a failed result is rethrown, anything else passed through
        job as Job
        if (result is CompletedExceptionally) {
            throw result.cause
        }
        return result
    }
}

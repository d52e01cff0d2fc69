package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference of arity 3 to AwaitableJob.onAwaitInternalProcessResFunc. A receiver that is not a job
 * throws ClassCastException.
 */
public object AwaitProcessResultFunction : FunctionReferenceImpl(
    3,
    AwaitableJob::class.java,
    "onAwaitInternalProcessResFunc",
    "onAwaitInternalProcessResFunc(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
    0
), ThreeArgFunction<Any?, Any?, Any?, Any?> {
    override fun invoke(job: Any?, argument: Any?, result: Any?): Any? {
        // the receiver has to be a job; a failed result is rethrown, anything else passed through
        job as AwaitableJob
        if (result is FailureResult) {
            throw result.exception
        }
        return result
    }
}

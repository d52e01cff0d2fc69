/*
 * Two-argument coroutine body: kind 0 finishes the receiver as a CompletionTarget, and any other
 * kind awaits the first argument as a SuspendingSource.
 */
package unnamed

/** Two-argument coroutine bodies selected by [kind]. */
class SuspendPairLambda(
    val kind: Int,
    val receiver: Any?
) : suspend (Any?, Any?) -> Any? {
    override suspend fun invoke(first: Any?, second: Any?): Any? =
        when (kind) {
            0 -> { CompletionTarget.finish(receiver as CompletionTarget); Unit }
            else -> SuspendingSource.await(first as SuspendingSource)
        }
}

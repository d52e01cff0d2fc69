/*
 * Coroutine body that collects the owner's upstream flow through a ScopedForwardingCollector into
 * the given collector, returning Unit once collection ends.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class FlowCollectLambda(val owner: ScopedFlowOperator, val collector: FlowCollector<Any?>) : suspend (CoroutineScope) -> Any? {
    /** Collects the owner's upstream, forwarding into [collector] within [scope]. */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The reference starts out holding null and is handed to the forwarding collector.
        val cancellationCause = Ref.ObjectRef<Throwable>()
        owner.upstream.collect(ScopedForwardingCollector(cancellationCause, scope, owner, collector))
        return Unit
    }
}

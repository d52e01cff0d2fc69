// Stand-in for Guava internals reached by compiled listener code: the callback type, the done and
// uninterruptible future reads, a failure fast path, and the value list of a toString helper.
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.Uninterruptibles
import java.util.concurrent.Future

typealias FutureResultListener = FutureCallback<Any?>

interface FutureFailureSource {
    /** The recorded failure of a finished future, or null when there is none to read cheaply. */
    fun tryInternalFastPathGetFailure(): Throwable?
}

object FutureUtils {
    fun getCompletedValue(future: Future<*>): Any? = Futures.getDone(future)
}

object UninterruptibleFutures {
    fun getUninterruptibly(future: Future<*>): Any? = Uninterruptibles.getUninterruptibly(future)
}

/** One value of a [ToStringHelper]; the two arguments are unused markers. */
class ToStringNode(flags: Int, named: Boolean) {
    @JvmField var next: ToStringNode? = null
    @JvmField var value: Any? = null
}

/** Prints "Name{value, value}" from the nodes linked after its head. */
class ToStringHelper(private val className: String) {
    private val head = ToStringNode(0, false)
    @JvmField var tail: Any = head

    override fun toString(): String = buildString {
        append(className).append('{')
        var node = head.next
        while (node != null) {
            append(node.value)
            node = node.next
            if (node != null) append(", ")
        }
        append('}')
    }
}

fun c5(className: String): ToStringHelper = ToStringHelper(className)

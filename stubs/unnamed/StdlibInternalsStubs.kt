// Stand-in for Kotlin standard-library entry points that compiled code calls directly: the erased
// Result failure and a precondition error.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

object CoroutineResultUtils {
    /** The form a failed Result takes once erased, as resumeWith(Any?) receives it. */
    fun createFailure(cause: Throwable): Any = kotlin.createFailure(cause)
}

object Failures {
    /** The error for [subject] in a state it cannot act from; the caller decides whether to throw it. */
    fun illegalStateWith(subject: Any?, prefix: String, suffix: String): IllegalStateException =
        IllegalStateException(prefix + subject + suffix)
}


// Stand-in for Kotlin standard-library entry points that compiled code calls directly: the erased
// Result failure, precondition errors, one-element list helpers and stream and file copies.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.io.File
import java.io.InputStream
import java.io.OutputStream

object CoroutineResultUtils {
    /** The form a failed Result takes once erased, as resumeWith(Any?) receives it. */
    fun createFailure(cause: Throwable): Any = kotlin.createFailure(cause)

    fun throwOnFailure(result: Result<*>) {
        result.exceptionOrNull()?.let { throw it }
    }
}

object Failures {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    /** The error for [subject] in a state it cannot act from; the caller decides whether to throw it. */
    fun illegalStateWith(subject: Any?, prefix: String, suffix: String): IllegalStateException =
        IllegalStateException(prefix + subject + suffix)
}

object ListHelpers {
    fun <T> singleElement(list: List<T>): T = list.single()
}

object ListFactory {
    fun <T> listOfOne(item: T): List<T> = listOf(item)
}

object StreamUtils {
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output)
}

object FileUtils {
    fun copyFile(from: File, to: File): File = from.copyTo(to, overwrite = true)
}

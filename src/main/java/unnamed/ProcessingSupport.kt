package unnamed

import android.media.ExifInterface
import android.util.Log
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import java.io.Closeable
import kotlin.math.atan2
import kotlin.math.roundToInt

// Small helpers that PageImageProcessor and the channel code call as statics.

object StateErrors {
    @JvmStatic fun fail(message: String): Nothing = throw IllegalStateException(message)
}

object ArgumentErrors {
    @JvmStatic fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}

object MathUtils {
    @JvmStatic fun roundToInt(value: Double): Int = value.roundToInt()
}

object CommonUtils {
    @JvmStatic fun clampDouble(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)

    @JvmStatic fun clampInt(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    /** Closes [closeable]; a failure to close is added to [cause] rather than replacing it. */
    @JvmStatic fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        if (cause == null) {
            closeable.close()
            return
        }
        try {
            closeable.close()
        } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
    }
}

object ListUtils {
    @JvmStatic fun <T> listOf(array: Array<out T>): List<T> = array.asList()
}

object SingletonLists {
    @JvmStatic fun <T> listOf(item: T): List<T> = java.util.Collections.singletonList(item)
}

object SortUtils {
    @JvmStatic fun <T> sortWith(list: MutableList<T>, comparator: Comparator<in T>) = list.sortWith(comparator)
}

object ArrayUtils {
    @JvmStatic fun firstOrNull(array: DoubleArray): Double? = array.firstOrNull()

    @JvmStatic fun <T> toSet(array: Array<out T>): Set<T> = array.toSet()
}

object MapUtils {
    @JvmStatic fun hashMapOf(pairs: Array<NamedValue>): HashMap<Any?, Any?> {
        val map = HashMap<Any?, Any?>(pairs.size * 2)
        for (pair in pairs) map[pair.first] = pair.second
        return map
    }
}

/** A pair whose halves Java reads as fields. */
class NamedValue(@JvmField val first: Any?, @JvmField val second: Any?)

/** A detected page outline: corners as fractions of the image size, TL, TR, BR, BL. */
class PageQuadResult(
    val corners: List<DoubleArray>,
    val confidence: Double,
    val areaRatio: Double,
    val aspectRatio: Double,
    val method: String,
)

/** Orders contours by area, largest first. */
class ContourComparator(val kind: Int) : Comparator<MatOfPoint> {
    override fun compare(a: MatOfPoint, b: MatOfPoint): Int =
        Imgproc.contourArea(b).compareTo(Imgproc.contourArea(a))
}

/** Orders points by their angle about the centre; with y pointing down that is TL, TR, BR, BL. */
class CenterAngleComparator(val centerY: Double, val centerX: Double) : Comparator<Point> {
    override fun compare(a: Point, b: Point): Int =
        atan2(a.y - centerY, a.x - centerX).compareTo(atan2(b.y - centerY, b.x - centerX))
}

class ExifReader(path: String) {
    private val exif = ExifInterface(path)

    fun getIntAttribute(defaultValue: Int, tag: String): Int = exif.getAttributeInt(tag, defaultValue)
}

object ProcessingLog {
    @JvmStatic fun e(message: String) {
        Log.e("PageImageProcessor", message)
    }
}

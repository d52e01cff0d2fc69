/*
 * These are the shared pieces of page detection: the shape of a detected outline, two comparators
 * that order contours by area and corner points by angle, and a logging call with a fixed tag.
 */
package unnamed

import android.util.Log
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import kotlin.math.atan2

// Small types that PageImageProcessor and the channel code share.

/** A detected page outline: corners as fractions of the image size, TL, TR, BR, BL. */
class PageQuadResult(
    val corners: List<DoubleArray>,
    val confidence: Double,
    val areaRatio: Double,
    val aspectRatio: Double,
    val method: String,
)

/** Orders contours by area, largest first. */
class ContourComparator : Comparator<MatOfPoint> {
    /**
     * The arguments are compared as b against a, which sorts in descending order, largest area
     * first.
     */
    override fun compare(a: MatOfPoint, b: MatOfPoint): Int =
        Imgproc.contourArea(b).compareTo(Imgproc.contourArea(a))
}

/** Orders points by their angle about the centre; with y pointing down that is TL, TR, BR, BL. */
class CenterAngleComparator(val centerY: Double, val centerX: Double) : Comparator<Point> {
    /**
     * Ascending atan2 with y pointing down puts TL near -3π/4, TR near -π/4, BR near π/4 and BL
     * near 3π/4. Note that the constructor takes centerY before centerX.
     */
    override fun compare(a: Point, b: Point): Int =
        atan2(a.y - centerY, a.x - centerX).compareTo(atan2(b.y - centerY, b.x - centerX))
}

object ProcessingLog {
    @JvmStatic fun e(message: String) {
        Log.e("PageImageProcessor", message)
    }
}

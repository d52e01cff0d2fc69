/*
 * Runs one page image through a fixed pipeline: read, optional four-corner perspective crop,
 * rotation by a multiple of 90 degrees, upscaling, an optional intermediate write, mode-dependent
 * enhancement, quality assessment and encoding to the output file. Most stages first check the
 * shared cancellation flag on PageImageProcessor, which invoke clears at the start. The
 * intermediate Mats may be the same object: rotation 0 reuses warped, and skipping the resize
 * reuses rotated. The finally block compares identities so that each distinct Mat is released
 * once. The result is a map of paths, sizes, per-stage timings and the quality report.
 */
package unnamed

import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * Owns the pipeline lifecycle and ensures [Mat] objects are always
 * released in a `finally` block, even when exceptions or cancellations
 * occur.
 */
class ImageProcessingLambda(
    private val inputPath: String,
    private val outputPath: String,
    private val warpedOutputPath: String?,
    private val points: List<Map<*, *>>?,
    private val rotation: Int,
    private val mode: String,
    private val quality: Int,
    private val skipWarp: Boolean,
) {
    /**
     * Throws IllegalStateException if either image write fails, if the output is missing or under
     * 64 bytes, or if it fails header verification; the file is deleted only in the last case.
     */
    operator fun invoke(): HashMap<String, Any?> {
        // Any cancel requested before this call is discarded here.
        PageImageProcessor.cancelRequested.set(false)
        val startMs = System.currentTimeMillis()
        // Read before the try, so the finally block can release src without a null check.
        val src = PageImageProcessor.readImageFile(inputPath)
        var warped: Mat? = null
        var rotated: Mat? = null
        var resized: Mat? = null
        var enhanced: Mat? = null
        try {
            val originalWidth = src.cols()
            val originalHeight = src.rows()

            PageImageProcessor.checkCancelled()
            val cropStart = System.currentTimeMillis()
            warped =
                if (!skipWarp && points != null && points.size == 4) {
                    val corners =
                        points.map { point ->
                            val rawX = point["x"] as Double? ?: 0.0
                            val rawY = point["y"] as Double? ?: 0.0
                            // Coordinates up to 1.0001 are fractions of the image size
                            val normalized = rawX <= 1.0001 && rawY <= 1.0001
                            // Both coordinates must be at most 1.0001 to count as fractions. On a
                            // 1000x800 image, (0.5, 0.25) becomes (500, 200). (1200, 50) stays in
                            // pixels and clamps to (1000, 50). (0.5, 300) is also read as pixels.
                            Point(
                                (if (normalized) rawX * originalWidth else rawX).coerceIn(0.0, originalWidth.toDouble()),
                                (if (normalized) rawY * originalHeight else rawY).coerceIn(0.0, originalHeight.toDouble()),
                            )
                        }.toTypedArray()
                    // pickQuadCorners gives null when one corner is the extreme of two sides, as
                    // for a page turned about 45 degrees; sorting by angle still orders it.
                    PageImageProcessor.cropAndWarp(src, PageImageProcessor.pickQuadCorners(corners) ?: PageImageProcessor.sortCornersClockwise(corners))
                } else {
                    // Cloned so that warped never shares storage with src, which is released on
                    // its own.
                    src.clone()
                }
            val cropAndPerspectiveMs = System.currentTimeMillis() - cropStart

            PageImageProcessor.checkCancelled()
            // Maps any integer into 0..359: -90 becomes 270 and 450 becomes 90.
            val normalizedRotation = (rotation % 360 + 360) % 360
            rotated =
                if (normalizedRotation == 0) {
                    // Here rotated is the same object as warped; the finally block relies on this
                    // identity.
                    warped!!
                } else {
                    // A value that is not a multiple of 90, such as 45, reaches the copy branch
                    // and leaves the image unrotated in a new Mat.
                    val rotatedMat = Mat()
                    when (normalizedRotation) {
                        90 -> Core.rotate(warped, rotatedMat, Core.ROTATE_90_CLOCKWISE)

                        180 -> Core.rotate(warped, rotatedMat, Core.ROTATE_180)

                        270 -> Core.rotate(warped, rotatedMat, Core.ROTATE_90_COUNTERCLOCKWISE)

                        else -> warped.copyTo(rotatedMat)
                    }
                    rotatedMat
                }

            val targetLongEdge = 2400.0
            // Only long edges from 500 to 2399 are scaled up to 2400; smaller or larger images are
            // never scaled.
            val currentLongEdge = max(rotated.cols(), rotated.rows())
            resized =
                if (currentLongEdge in 500 until targetLongEdge.toInt()) {
                    val scale = targetLongEdge / currentLongEdge
                    // For a 1200x900 image the scale is 2.0, giving 2400x1800. For 1999x20 the
                    // height would round to 24, so the floor of 64 applies and the aspect ratio
                    // changes.
                    val targetWidth = max(64, (rotated.cols() * scale).roundToInt())
                    val targetHeight = max(64, (rotated.rows() * scale).roundToInt())
                    Mat().also {
                        Imgproc.resize(rotated, it, Size(targetWidth.toDouble(), targetHeight.toDouble()), 0.0, 0.0, Imgproc.INTER_CUBIC)
                    }
                } else {
                    rotated
                }
            // Written after the resize and before enhancement, so this file holds
            // geometry-corrected but unenhanced pixels.
            if (!warpedOutputPath.isNullOrBlank()) {
                File(warpedOutputPath).parentFile?.mkdirs()
                if (!Imgcodecs.imwrite(warpedOutputPath, resized)) {
                    throw IllegalStateException("Failed to write warped image to $warpedOutputPath")
                }
            }

            PageImageProcessor.checkCancelled()
            val enhanceStart = System.currentTimeMillis()
            enhanced =
                when (mode.lowercase(Locale.ROOT)) {
                    "original", "none" -> resized.clone()
                    "grayscale", "gray" -> PageImageProcessor.flattenLighting(resized)
                    "bw", "blackandwhite", "black_and_white", "binary" -> PageImageProcessor.binarizeDocument(resized)
                    "sharp", "zl" -> PageImageProcessor.enhanceContrastClahe(resized)
                    else -> PageImageProcessor.correctShading(resized)
                }
            val enhanceMs = System.currentTimeMillis() - enhanceStart

            PageImageProcessor.checkCancelled()
            val qualityStart = System.currentTimeMillis()
            val qualityReport = PageImageProcessor.assessOutputQuality(enhanced, mode)
            val qualityMs = System.currentTimeMillis() - qualityStart

            val encodeStart = System.currentTimeMillis()
            val output = File(outputPath)
            output.parentFile?.mkdirs()
            val extension = output.extension.lowercase(Locale.ROOT)
            val params =
                when (extension) {
                    "jpg", "jpeg" -> MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality.coerceIn(50, 100))
                    else -> MatOfInt(Imgcodecs.IMWRITE_PNG_COMPRESSION, 3)
                }
            val writeOk =
                try {
                    Imgcodecs.imwrite(outputPath, enhanced, params)
                } finally {
                    params.release()
                }
            val encodeMs = System.currentTimeMillis() - encodeStart

            if (!writeOk || !output.exists() || output.length() < 64) {
                throw IllegalStateException("Failed to encode output image to $outputPath")
            }
            if (!PageImageProcessor.isImageFileValid(output, extension)) {
                output.delete()
                throw IllegalStateException("Encoded output file failed format header verification: $outputPath")
            }

            // Includes the file read and the rotation and resize steps, which no stage timing
            // covers.
            val totalMs = System.currentTimeMillis() - startMs

            return hashMapOf(
                "outputPath" to outputPath,
                "warpedOutputPath" to warpedOutputPath,
                "originalWidth" to originalWidth,
                "originalHeight" to originalHeight,
                "outputWidth" to enhanced.cols(),
                "outputHeight" to enhanced.rows(),
                "channels" to enhanced.channels(),
                "fileSizeBytes" to output.length(),
                "mode" to mode,
                "warpMs" to cropAndPerspectiveMs,
                "enhanceMs" to enhanceMs,
                "qualityCheckMs" to qualityMs,
                "encodeMs" to encodeMs,
                "totalMs" to totalMs,
                "quality" to qualityReport,
            )
        } finally {
            src.release()
            // When there is no resize and no rotation, resized, rotated and warped are one object.
            // That object is released once, by warped?.release().
            if (resized !== rotated && resized !== warped) {
                resized?.release()
            }
            if (rotated !== warped) {
                rotated?.release()
            }
            // Variables still null because an exception came before their assignment are skipped
            // by the safe call.
            warped?.release()
            enhanced?.release()
        }
    }
}

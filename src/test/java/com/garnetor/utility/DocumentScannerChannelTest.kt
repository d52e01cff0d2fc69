/*
 * These tests drive the document_scanner channel end to end under Robolectric. Each test launches
 * MainActivity afresh, writes OpenCV-drawn images into a temporary folder, sends calls through
 * Dart.call, and checks both the replies and the files written. The images have known content: a
 * tilted light page with fixed corners, or a grey image whose red block shows, by where it lands,
 * which rotation or flip was applied. Files are read back with EXIF ignored, so only the stored
 * pixel layout is judged. Some tests call PageImageProcessor directly to pin down its corner
 * geometry and output-file checks.
 */
package com.garnetor.utility

import android.media.ExifInterface
import example.Dart
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import unnamed.PageImageProcessor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentScannerChannelTest {
    /**
     * TemporaryFolder gives each test its own empty folder and deletes it afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var activity: MainActivity

    // The page of [page]: TL, TR, BR, BL in a 1200 x 1600 image.
    private val pageCorners = listOf(Point(260.0, 180.0), Point(1010.0, 260.0), Point(1090.0, 1420.0), Point(150.0, 1330.0))

    @Before
    fun start() {
        // The launch work is settled before the test's first call, so detection setup has
        // finished.
        activity = Dart.launch().get()
    }

    private fun call(method: String, args: Map<String, Any?>? = null) =
        Dart.call(activity, "com.garnetor.utility/document_scanner", method, args)

    private fun path(name: String) = File(tmp.root, name).absolutePath

    /**
     * The Mat is released once written, so callers must not use it afterwards. The EXIF tag is
     * added afterwards, changing only metadata and never the stored pixels.
     */
    private fun write(name: String, image: Mat, orientation: Int? = null): String {
        val file = path(name)
        Imgcodecs.imwrite(file, image)
        image.release()
        if (orientation != null) {
            ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        }
        return file
    }

    /** A light page at an angle on a dark ground, with lines of dark "text". */
    private fun page(name: String, orientation: Int? = null): String {
        // Mat takes rows before columns, so this is 1600 high and 1200 wide. OpenCV scalars are in
        // B, G, R order, so these colours match MakePage's.
        val image = Mat(1600, 1200, CvType.CV_8UC3, Scalar(48.0, 42.0, 40.0))
        Imgproc.fillConvexPoly(image, MatOfPoint(*pageCorners.toTypedArray()), Scalar(225.0, 232.0, 235.0))
        // A thickness of -1 fills the rectangle instead of outlining it.
        for (y in 420 until 1180 step 60) Imgproc.rectangle(image, Rect(340, y, 560, 14), Scalar(60.0, 60.0, 60.0), -1)
        return write(name, image, orientation)
    }

    /** A grey image with a red block in its top-left quarter. */
    private fun marked(name: String, width: Int = 400, height: Int = 300, orientation: Int? = null): String {
        val image = Mat(height, width, CvType.CV_8UC3, Scalar(128.0, 128.0, 128.0))
        // In BGR order, (0, 0, 255) is pure red. The block covers the top-left width/4 by
        // height/4.
        Imgproc.rectangle(image, Rect(0, 0, width / 4, height / 4), Scalar(0.0, 0.0, 255.0), -1)
        return write(name, image, orientation)
    }

    /** Which quarter of [file] holds the red block: "TL", "TR", "BR" or "BL". */
    private fun redCorner(file: String): String {
        // IMREAD_IGNORE_ORIENTATION reads the raw stored pixels, so an EXIF tag cannot hide what
        // the code under test did.
        val image = Imgcodecs.imread(file, Imgcodecs.IMREAD_COLOR or Imgcodecs.IMREAD_IGNORE_ORIENTATION)
        val w = image.cols() - 1
        val h = image.rows() - 1
        // Each spot is an (x, y) pair 2 px in from a corner, while Mat.get below takes the row
        // first.
        val spots = mapOf("TL" to (2 to 2), "TR" to (w - 2 to 2), "BR" to (w - 2 to h - 2), "BL" to (2 to h - 2))
        // Red means a high R (index 2) and a low B (index 0). single() fails the test unless
        // exactly one corner is red.
        return spots.entries.single { (_, p) -> image.get(p.second, p.first).let { it[2] > 200 && it[0] < 60 } }.key
    }

    private fun size(file: String): Pair<Int, Int> =
        Imgcodecs.imread(file, Imgcodecs.IMREAD_COLOR or Imgcodecs.IMREAD_IGNORE_ORIENTATION).let { it.cols() to it.rows() }

    @Suppress("UNCHECKED_CAST")
    private fun map(reply: Any?) = (reply as example.Reply).value as Map<String, Any?>

    @Test
    fun openCvStatusAndAvailability() {
        val status = map(call("getOpenCvStatus"))
        assertEquals(true, status["ready"])
        // The reported version must be the OpenCV on the test classpath.
        assertEquals(Core.VERSION, status["version"])
        assertEquals(true, status["offline"])
        assertEquals(true, call("checkScannerAvailability").value)
    }

    @Test
    fun detectDocumentFindsThePageCorners() {
        val reply = map(call("detectDocument", mapOf("imagePath" to page("page.jpg"))))
        assertEquals(1200, reply["width"])
        assertEquals(1600, reply["height"])
        assertEquals(false, reply["manualAdjustmentRequired"])
        val corners = reply["corners"] as List<Map<String, Double>>
        val normalized = reply["normalizedCorners"] as List<Map<String, Double>>
        for (i in 0..3) {
            // Each detected corner may be up to 30 px from the drawn one.
            assertEquals(pageCorners[i].x, corners[i]["x"]!!, 30.0)
            assertEquals(pageCorners[i].y, corners[i]["y"]!!, 30.0)
            // Normalized corners are the pixel corners divided by the image size; for example, x
            // 1010 becomes about 0.8417.
            assertEquals(corners[i]["x"]!! / 1200, normalized[i]["x"]!!, 1e-9)
        }
        assertTrue((reply["guidance"] as Map<*, *>).containsKey("warnings"))
    }

    @Test
    fun detectDocumentFallsBackToTheInsetOnABlankImage() {
        // A uniform image has no edges at all, so detection has nothing to find.
        val grey = write("grey.png", Mat(600, 800, CvType.CV_8UC3, Scalar(128.0, 128.0, 128.0)))
        val reply = map(call("detectDocument", mapOf("imagePath" to grey)))
        assertEquals("fallback_manual_required", reply["method"])
        assertEquals(true, reply["manualAdjustmentRequired"])
        assertEquals(0.18, reply["confidence"] as Double, 1e-9)
        val normalized = reply["normalizedCorners"] as List<Map<String, Double>>
        // The fallback corners sit 6% in from each edge. On an 800 px width the right side lands
        // at 0.94 × 800 = 752.
        assertEquals(listOf(0.06, 0.06, 0.94, 0.06), listOf(normalized[0]["x"], normalized[0]["y"], normalized[1]["x"], normalized[1]["y"]))
        assertEquals(800 * 0.94, (reply["corners"] as List<Map<String, Double>>)[2]["x"]!!, 1e-9)
    }

    @Test
    fun badArgumentsAndUnreadableFiles() {
        // A blank path is rejected as INVALID_ARGS, just like a missing required argument.
        assertEquals("INVALID_ARGS", call("detectDocument", mapOf("imagePath" to "  ")).code)
        assertEquals("INVALID_ARGS", call("normalizeOrientation", mapOf<String, Any?>()).code)
        assertEquals("INVALID_ARGS", call("processDocumentPage", mapOf("inputPath" to page("p.jpg"))).code)
        assertEquals("INVALID_ARGS", call("exportImage", mapOf("sourcePath" to page("q.jpg"))).code)
        // An unknown method replies notImplemented rather than an error.
        assertEquals("notImplemented", call("scanEverything").kind)

        File(path("empty.jpg")).writeBytes(ByteArray(0))
        File(path("text.jpg")).writeText("this is not an image")
        // Missing and empty files share one message, while bytes that are not an image fail at
        // decoding.
        for ((name, message) in listOf("missing.jpg" to "does not exist or is empty", "empty.jpg" to "does not exist or is empty", "text.jpg" to "Failed to decode")) {
            val reply = call("detectDocument", mapOf("imagePath" to path(name)))
            assertEquals("error", reply.kind)
            assertTrue(reply.message, reply.message!!.contains(message))
        }
    }

    @Test
    fun normalizeOrientationAppliesExifAndWritesOverTheInputByDefault() {
        // Orientation 6 is a quarter turn, so the stored 1200 x 1600 comes out upright as 1600 x
        // 1200.
        val input = page("rotated.jpg", orientation = 6)
        val out = map(call("normalizeOrientation", mapOf("inputPath" to input, "outputPath" to path("out/upright.jpg"))))
        assertEquals(1600, out["width"])
        assertEquals(1200, out["height"])
        assertEquals(1600 to 1200, size(path("out/upright.jpg")))

        val marked = marked("marked.jpg", orientation = 3)
        // With no outputPath, the input file is overwritten and its own path is returned.
        assertEquals(marked, map(call("normalizeOrientation", mapOf("inputPath" to marked)))["outputPath"])
        // Orientation 3 is a half turn, so the block moves from TL to BR in the stored pixels
        // themselves.
        assertEquals("BR", redCorner(marked))
    }

    @Test
    fun readImageFileTurnsEachExifOrientationUpright() {
        // This is where the top-left block must end up for each EXIF orientation, mirrored ones
        // included.
        val expected = mapOf(1 to "TL", 2 to "TR", 3 to "BR", 4 to "BL", 5 to "TL", 6 to "TR", 7 to "BR", 8 to "BL")
        for ((orientation, corner) in expected) {
            val image = PageImageProcessor.readImageFile(marked("o$orientation.jpg", orientation = orientation))
            val file = write("u$orientation.png", image)
            assertEquals("orientation $orientation", corner, redCorner(file))
            // The input is 400 x 300, and orientations 5 to 8 swap the two sides.
            assertEquals("orientation $orientation", if (orientation >= 5) 300 to 400 else 400 to 300, size(file))
        }
        // The longer side is capped at 6000 px.
        val wide = PageImageProcessor.readImageFile(write("wide.png", Mat(120, 7000, CvType.CV_8UC3, Scalar(9.0, 9.0, 9.0))))
        assertEquals(6000, wide.cols())
        // The aspect ratio is kept: 120 × 6000 / 7000 ≈ 102.9, which rounds to 103.
        assertEquals(103, wide.rows())
    }

    private fun process(args: Map<String, Any?>) = map(call("processDocumentPage", args))

    /**
     * These are pageCorners as fractions of 1200 x 1600; for example, 260 / 1200 ≈ 0.2167 and 180
     * / 1600 = 0.1125.
     */
    private val fractions = listOf(mapOf("x" to 0.2167, "y" to 0.1125), mapOf("x" to 0.8417, "y" to 0.1625), mapOf("x" to 0.9083, "y" to 0.8875), mapOf("x" to 0.125, "y" to 0.83125))

    @Test
    fun processDocumentPageWarpsToTheCornersAndWritesAWarpedCopy() {
        val input = page("page.jpg")
        val out = process(mapOf("inputPath" to input, "outputPath" to path("out/page.jpg"), "warpedOutputPath" to path("out/warped.png"), "corners" to fractions))
        assertEquals(1200, out["originalWidth"])
        // The warp is about 930 x 1162 (leaning on the longer of opposite sides), then scaled to a long edge of 2400.
        assertEquals(1921.0, (out["outputWidth"] as Int).toDouble(), 3.0)
        assertEquals(2400, out["outputHeight"])
        assertEquals(out["outputWidth"] to out["outputHeight"], size(path("out/page.jpg")))
        assertEquals(out["outputWidth"] to out["outputHeight"], size(path("out/warped.png")))
        assertEquals("color", (out["quality"] as Map<*, *>)["mode"])
        // fileSizeBytes must equal the written file's length exactly.
        assertTrue(File(path("out/page.jpg")).length() == (out["fileSizeBytes"] as Long))

        // The same corners in pixels give the same crop.
        val pixels = fractions.map { mapOf("x" to it["x"]!! * 1200, "y" to it["y"]!! * 1600) }
        val again = process(mapOf("inputPath" to input, "outputPath" to path("px.jpg"), "corners" to pixels))
        assertEquals(out["outputWidth"], again["outputWidth"])
        assertEquals(out["outputHeight"], again["outputHeight"])

        // A crop turned 45 degrees, whose top corner is both the least x + y and the least y - x.
        val diamond = listOf(0.5 to 0.1, 0.9 to 0.5, 0.5 to 0.9, 0.1 to 0.5).map { mapOf("x" to it.first, "y" to it.second) }
        // The test checks only that the job succeeds and writes its file.
        assertTrue(File(process(mapOf("inputPath" to input, "outputPath" to path("d.jpg"), "corners" to diamond))["outputPath"] as String).exists())
        // A warped copy that cannot be written fails the job instead of replying its path.
        val blocked = call("processDocumentPage", mapOf("inputPath" to input, "outputPath" to path("b.jpg"), "warpedOutputPath" to "$input/w.png"))
        assertEquals("PROCESSING_FAILED", blocked.code)
    }

    @Test
    fun rotationIsNormalisedToQuarterTurns() {
        val input = marked("m.png", 600, 450)
        // 450 acts as 90, turning the block clockwise to TR; -90 turns it to BL; 45 leaves the
        // image unturned.
        for ((degrees, corner) in listOf(-90 to "BL", 450 to "TR", 180 to "BR", 45 to "TL")) {
            val out = process(mapOf("inputPath" to input, "outputPath" to path("r$degrees.png"), "rotationDegrees" to degrees, "mode" to "original"))
            assertEquals("$degrees", corner, redCorner(path("r$degrees.png")))
            // Rotated, then scaled up to a long edge of 2400.
            val quarter = degrees == -90 || degrees == 450
            // 600 x 450 scaled to a long edge of 2400 is a factor of 4: 2400 x 1800, or 1800 x
            // 2400 after a quarter turn.
            assertEquals("$degrees", if (quarter) 1800 to 2400 else 2400 to 1800, out["outputWidth"] to out["outputHeight"])
        }
    }

    @Test
    fun modeNamesPickTheEnhancement() {
        // The page is redrawn at 300 x 400 under the same name so the many runs below stay quick.
        // skipWarp keeps it uncropped.
        val input = page("small.png").let { big ->
            val image = Imgcodecs.imread(big)
            Imgproc.resize(image, image, org.opencv.core.Size(300.0, 400.0))
            write("small.png", image)
        }
        fun output(mode: String): Mat {
            process(mapOf("inputPath" to input, "outputPath" to path("$mode.png"), "mode" to mode, "skipWarp" to true))
            return Imgcodecs.imread(path("$mode.png"))
        }
        val original = Imgcodecs.imread(input)
        // PNG is lossless, so a norm of exactly 0 means these modes leave every pixel unchanged.
        for (mode in listOf("original", "None")) assertEquals(0.0, Core.norm(original, output(mode)), 0.0)
        for (mode in listOf("gray", "grayscale", "bw", "blackandwhite", "black_and_white", "binary")) {
            val channels = ArrayList<Mat>().also { Core.split(output(mode), it) }
            // The grey modes write equal B and R channels.
            assertEquals(mode, 0.0, Core.norm(channels[0], channels[2]), 0.0)
        }
        val bw = output("bw")
        Imgproc.cvtColor(bw, bw, Imgproc.COLOR_BGR2GRAY)
        val mid = Mat().also { Core.inRange(bw, Scalar(60.0), Scalar(200.0), it) }
        // In the bw output, fewer than 5% of pixels fall between 60 and 200, so the result is
        // close to two-level.
        assertTrue(Core.countNonZero(mid) < bw.total() * 0.05)
        // A page with no ink at all stays white.
        val blank = write("blank.png", Mat(400, 300, CvType.CV_8UC3, Scalar(220.0, 220.0, 220.0)))
        process(mapOf("inputPath" to blank, "outputPath" to path("blank-bw.png"), "mode" to "bw"))
        // A mean of 255 in channel 0 means every pixel is white.
        assertEquals(255.0, Core.mean(Imgcodecs.imread(path("blank-bw.png"))).`val`[0], 0.0)
        for (mode in listOf("sharp", "zl", "color", "anything")) assertTrue(mode, Core.norm(original, output(mode)) > 0.0)
        assertEquals(0.0, Core.norm(output("sharp"), output("zl")), 0.0)
        // An unknown mode name gives exactly the color mode's output.
        assertEquals(0.0, Core.norm(output("color"), output("anything")), 0.0)
    }

    @Test
    fun exportImageWritesJpegAtItsQualityOrPng() {
        val input = page("page.jpg")
        val low = map(call("exportImage", mapOf("sourcePath" to input, "outputPath" to path("low.jpg"), "jpegQuality" to 20)))
        val high = map(call("exportImage", mapOf("sourcePath" to input, "outputPath" to path("high.jpg"), "jpegQuality" to 98)))
        // At a lower quality the same image gives a smaller file.
        assertTrue((low["fileSizeBytes"] as Long) < (high["fileSizeBytes"] as Long))
        // The first bytes are compared with the JPEG signature.
        assertArrayEquals(byteArrayOf(-1, -40, -1), File(path("low.jpg")).readBytes().copyOf(3))
        call("exportImage", mapOf("sourcePath" to input, "outputPath" to path("copy.img"), "format" to "png"))
        // The format argument decides the encoding, not the .img file name.
        assertArrayEquals(byteArrayOf(-119, 0x50, 0x4E, 0x47), File(path("copy.img")).readBytes().copyOf(4))
        // The export keeps the source's pixel size.
        assertEquals(1200 to 1600, size(path("copy.img")))
    }

    @Test
    fun cancelProcessingStopsARunningJob() {
        val input = page("page.jpg")
        // A cancel with nothing running still answers true and leaves the flag raised.
        assertEquals(true, call("cancelProcessing").value)
        var reply: String? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        }
        val args = mapOf("inputPath" to input, "outputPath" to path("c.jpg"), "corners" to fractions)
        // The call is sent without Dart.call so that the test can act while the job is still
        // running.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("com.garnetor.utility/document_scanner", MethodCall("processDocumentPage", args), result)
        // The run clears the flag left from before as it starts; a cancel made after that stops it.
        while (PageImageProcessor.cancelRequested.get()) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, call("cancelProcessing").value)
        // There is no deadline here. A job that ignored the cancel would answer success and fail
        // the next assertion.
        while (reply == null) shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PROCESSING_CANCELLED", reply)
        // A cancelled job leaves no output file behind.
        assertFalse(File(path("c.jpg")).exists())
    }

    @Test
    fun quadRules() {
        val page = pageCorners.toTypedArray()
        val shuffled = arrayOf(page[2], page[0], page[3], page[1])
        // sortCornersClockwise restores TL, TR, BR, BL from any order.
        assertArrayEquals(page, PageImageProcessor.sortCornersClockwise(shuffled))
        // Given five points, with an extra one near the top edge, pickQuadCorners must return the
        // four true corners in order.
        assertArrayEquals(page, PageImageProcessor.pickQuadCorners(arrayOf(page[1], Point(600.0, 200.0), page[3], page[0], page[2])))
        // Repeated points form no quad, so the result is null.
        assertNull(PageImageProcessor.pickQuadCorners(arrayOf(page[0], page[0], page[2], page[2])))
        assertTrue(PageImageProcessor.isValidQuad(page, 1200.0, 1600.0))

        val whole = arrayOf(Point(0.0, 0.0), Point(1200.0, 0.0), Point(1200.0, 1600.0), Point(0.0, 1600.0))
        val sliver = arrayOf(Point(100.0, 100.0), Point(1100.0, 100.0), Point(1100.0, 150.0), Point(100.0, 150.0))
        val bowTie = arrayOf(page[0], page[2], page[1], page[3])
        val outside = arrayOf(Point(-40.0, 100.0), page[1], page[2], page[3])
        // These are rejected: the whole frame, a 1000 x 50 sliver, a self-crossing order and a
        // corner outside the image.
        for (bad in listOf(whole, sliver, bowTie, outside)) assertFalse(bad.joinToString(), PageImageProcessor.isValidQuad(bad, 1200.0, 1600.0))
        // The whole frame's ratio is 1200 / 1600 = 0.75, so scaling by 1600 / 1200 gives 1.
        assertEquals(1.0, PageImageProcessor.computeAspectRatio(whole) * 1600 / 1200, 1e-9)
    }

    @Test
    fun outputFileChecks() {
        val png = File(page("check.png"))
        val jpg = File(page("check.jpg"))
        // Format names match regardless of case, and "jpeg" is accepted alongside "jpg".
        assertTrue(PageImageProcessor.isImageFileValid(png, "PNG"))
        assertTrue(PageImageProcessor.isImageFileValid(jpg, "jpeg"))
        assertFalse(PageImageProcessor.isImageFileValid(jpg, "png"))
        assertFalse(PageImageProcessor.isImageFileValid(png, "jpg"))
        // An unchecked format such as "webp" passes for any file.
        assertTrue(PageImageProcessor.isImageFileValid(jpg, "webp"))
        val short = File(path("short.png")).apply { writeBytes(png.readBytes().copyOf(15)) }
        // The first 15 bytes of a real PNG are not enough to pass the check.
        assertFalse(PageImageProcessor.isImageFileValid(short, "png"))
        assertFalse(PageImageProcessor.isImageFileValid(File(path("none.png")), "png"))
    }
}

/*
 * Turns a photographed document page into a cropped, cleaned image and reports quality figures,
 * using OpenCV's Java bindings. readImageFile calls initOpenCv to load the native library, then
 * decodes and orients the photo. detectPageQuad builds several binary masks, turns their contours
 * into four-corner candidates with pickQuadCorners, fitQuadFromContour and sortCornersClockwise,
 * filters them with isValidQuad, ranks them with scoreQuad and returns normalised corners.
 * cropAndWarp rectifies a chosen quad, and correctShading, flattenLighting, enhanceContrastClahe
 * or binarizeDocument each give the page a different look. The shared state is the opencvReady
 * flag and the cancelRequested flag, and each method releases its native temporaries in finally
 * blocks while the caller owns the returned Mat.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import android.media.ExifInterface;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

/**
 * All members are static; within this class INSTANCE is used only as the monitor that serialises
 * native library loading in initOpenCv.
 */
public final class PageImageProcessor {
    public static final PageImageProcessor INSTANCE = new PageImageProcessor();
    /**
     * Volatile so that a thread reading the flag outside the lock still sees the value written
     * under it.
     */
    public static volatile boolean opencvReady;
    /**
     * Shared cancellation flag; this class only reads it, in checkCancelled, and never resets it.
     */
    public static final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Throws a checked InterruptedException through sneakyThrow, so callers need no throws clause;
     * because the flag is not cleared here, every later call keeps throwing until some other code
     * sets it back to false.
     */
    public static void checkCancelled() {
        if (cancelRequested.get()) {
            throw sneakyThrow(new InterruptedException("PROCESSING_CANCELLED"));
        }
    }

    /**
     * Loads the native library at most once under the INSTANCE lock; returns true at once when
     * already loaded, and on failure returns false with opencvReady left false, so the next call
     * tries again.
     */
    public static boolean initOpenCv() {
        synchronized (INSTANCE) {
            if (!opencvReady) {
                boolean success;
                try {
                    // initLocal loads the OpenCV native library packaged with the app and reports
                    // success as a boolean.
                    opencvReady = OpenCVLoader.initLocal();
                    success = opencvReady;
                } catch (Throwable t) {
                    // Any Throwable from the loader, including a linkage error, is turned into a
                    // false result instead of propagating.
                    success = false;
                }
                return success;
            }
        }
        return true;
    }

    /**
     * Returns an 8-bit 3-channel BGR Mat owned by the caller, oriented by its EXIF tag and scaled
     * so its longer side is at most 6000 px; throws IllegalStateException when OpenCV cannot load
     * and IllegalArgumentException for missing, empty or undecodable files.
     */
    public static Mat readImageFile(String imagePath) {
        if (!initOpenCv()) {
            throw new IllegalStateException("OpenCV native library failed to initialize.");
        }

        File inputFile = new File(imagePath);
        // A zero-length file is rejected before decoding, so the decoder is only asked to read
        // files that have content.
        if (!inputFile.exists() || inputFile.length() == 0) {
            throw new IllegalArgumentException("Input image does not exist or is empty: " + imagePath);
        }

        // imread would apply the EXIF orientation itself; it is applied once, below.
        Mat image = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR | Imgcodecs.IMREAD_IGNORE_ORIENTATION);
        // An empty Mat means decoding failed; its header is released before the exception leaves
        // the method.
        if (image.empty()) {
            image.release();
            throw new IllegalArgumentException("Failed to decode input image: " + imagePath);
        }

        // Stays ORIENTATION_NORMAL when the file has no EXIF data or it cannot be read, because
        // every exception from ExifInterface is swallowed.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) {}

        // EXIF orientation codes: 0/1 = as stored, 2..8 = flips and rotations
        Mat oriented;
        // No copy is made on this path: oriented is the same object as image, which the check
        // further down relies on.
        if (orientation == ExifInterface.ORIENTATION_UNDEFINED || orientation == ExifInterface.ORIENTATION_NORMAL) {
            oriented = image;
        } else {
            oriented = new Mat();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    Core.rotate(image, oriented, Core.ROTATE_90_CLOCKWISE);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    Core.rotate(image, oriented, Core.ROTATE_180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    Core.rotate(image, oriented, Core.ROTATE_90_COUNTERCLOCKWISE);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    Core.flip(image, oriented, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    Core.flip(image, oriented, 0);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // The temporary rotation is released right after the flip has written into
                    // oriented.
                    Mat temp = new Mat();
                    Core.rotate(image, temp, Core.ROTATE_90_CLOCKWISE);
                    Core.flip(temp, oriented, 1);
                    temp.release();
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    Mat temp2 = new Mat();
                    Core.rotate(image, temp2, Core.ROTATE_90_COUNTERCLOCKWISE);
                    Core.flip(temp2, oriented, 1);
                    temp2.release();
                    break;
                // An unrecognised orientation code frees the Mat allocated just above and falls
                // back to the unrotated image.
                default:
                    oriented.release();
                    oriented = image;
                    break;
            }
        }

        // The decoded image is released only when a new oriented Mat replaced it; releasing it in
        // the pass-through case would free the Mat being returned.
        if (oriented != image) {
            image.release();
        }

        int currentWidth = oriented.cols();
        int currentHeight = oriented.rows();
        int maxDim = Math.max(currentWidth, currentHeight);
        int hardMax = 6000;

        // Example: an 8000x4000 image gives safetyScale 0.75 and a 6000x3000 result; INTER_AREA is
        // used because it averages source pixels when shrinking.
        if (maxDim > hardMax) {
            double safetyScale = (double) hardMax / maxDim;
            int safeWidth = Math.max(1, MathKt.roundToInt(currentWidth * safetyScale));
            int safeHeight = Math.max(1, MathKt.roundToInt(currentHeight * safetyScale));
            Mat safeResized = new Mat();
            Imgproc.resize(oriented, safeResized, new Size(safeWidth, safeHeight), 0, 0, Imgproc.INTER_AREA);
            // The full-size Mat, which may be the decoded image itself, is freed because only the
            // resized copy is returned.
            oriented.release();
            return safeResized;
        }

        return oriented;
    }

    /**
     * Expects an 8-bit single-channel image, since the pixel buffer holds one byte per pixel, and
     * returns a same-size estimate of paper brightness with dark strokes closed away; the caller
     * must release the returned Mat.
     */
    public static Mat estimateBackground(Mat gray) {
        int srcWidth = gray.cols();
        int srcHeight = gray.rows();
        // Works on a copy whose longer side is about 320 px, at most half size and at least 8%
        // scale: 640x480 gives 0.5, 4000x3000 gives 0.08, and 6000x4500 computes 0.053 and is
        // raised to 0.08 (480 px).
        double downsampleScale = Math.min(0.50, 320.0 / Math.max(srcWidth, srcHeight));
        if (downsampleScale < 0.08) {
            downsampleScale = 0.08;
        }

        // Each side is held to at least 16 px, so the histogram and kernels always have a minimum
        // amount of data to work on.
        int miniWidth = Math.max(16, MathKt.roundToInt(srcWidth * downsampleScale));
        int miniHeight = Math.max(16, MathKt.roundToInt(downsampleScale * srcHeight));

        Mat miniGray = new Mat();
        Mat eroded = new Mat();
        Mat closed = new Mat();
        Mat blurred = new Mat();
        Mat background = new Mat();

        try {
            Imgproc.resize(gray, miniGray, new Size(miniWidth, miniHeight), 0, 0, Imgproc.INTER_AREA);
            int pixelsCount = miniWidth * miniHeight;
            byte[] pixelArray = new byte[pixelsCount];
            // Copies the whole downsampled image into the byte array in one call, one byte per
            // pixel in row order.
            miniGray.get(0, 0, pixelArray);

            int[] histogram = new int[256];
            for (int i = 0; i < pixelsCount; i++) {
                histogram[pixelArray[i] & 0xFF]++;
            }

            // 80th percentile of the brightness histogram
            int threshold80Percent = (int) (pixelsCount * 0.80);
            // The loop finds the smallest grey level v at which the cumulative count reaches 80%
            // of pixels; for a 320x240 copy that is the level where 61440 pixels are at or below
            // it.
            int cumulativeCount = 0;
            double backgroundPercentileValue = 210.0;
            for (int v = 0; v < 256; v++) {
                cumulativeCount += histogram[v];
                if (cumulativeCount >= threshold80Percent) {
                    backgroundPercentileValue = v;
                    break;
                }
            }

            // The percentile is held to 135..245 and scaled by 0.45: a percentile of 200 gives a
            // floor of 90, 245 gives 110.25 and 135 gives 60.75.
            backgroundPercentileValue = RangesKt.coerceIn(backgroundPercentileValue, 135.0, 245.0);
            double bgSafeBase = backgroundPercentileValue * 0.45;
            double finalBaseLevel = RangesKt.coerceIn(bgSafeBase, 50.0, 140.0);

            // Raising every pixel to at least the floor keeps dark ink from dragging the later
            // closing and blur below a plausible paper level.
            Core.max(miniGray, new Scalar(finalBaseLevel), eroded);

            // Division binds before the bitwise OR, so (min/4)|1 is always odd: a 240 px short
            // side gives 61, while a 16 px side gives 5, which the clamp raises to 25.
            int configuredKernel = RangesKt.coerceIn(Math.min(miniWidth, miniHeight) / 4 | 1, 25, 75);

            Mat structuringElement = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(configuredKernel, configuredKernel));
            // Closing (dilate then erode) with an ellipse larger than the strokes fills dark text
            // with surrounding paper brightness, leaving only slow lighting changes.
            Imgproc.morphologyEx(eroded, closed, Imgproc.MORPH_CLOSE, structuringElement);
            structuringElement.release();

            // Blur window is about twice the kernel, odd and held to 31..95: a 61 kernel gives
            // 123, clamped to 95; a 25 kernel gives 51.
            int blurWindowSize = RangesKt.coerceIn(configuredKernel * 2 + 1 | 1, 31, 95);

            Imgproc.GaussianBlur(closed, blurred, new Size(blurWindowSize, blurWindowSize), 0);
            // The blur can pull values back under the floor near dark areas, so the floor is
            // applied again in place.
            Core.max(blurred, new Scalar(finalBaseLevel), blurred);
            // Bilinear upscaling back to the source size; the result is not among the Mats
            // released in finally because it is handed to the caller.
            Imgproc.resize(blurred, background, new Size(srcWidth, srcHeight), 0, 0, Imgproc.INTER_LINEAR);
            return background;
        } finally {
            miniGray.release();
            eroded.release();
            closed.release();
            blurred.release();
        }
    }

    /**
     * Evens out lighting per BGR channel, applies a tone curve, darkens thin dark strokes,
     * sharpens only where there is local detail, and, when createPageMask finds a region, blends
     * in a brighter, more saturated version inside that region; returns a new 8-bit BGR Mat.
     */
    public static Mat correctShading(Mat inputBgr) {
        int fullWidth = inputBgr.cols();
        int fullHeight = inputBgr.rows();
        // Every intermediate Mat is collected here so the finally block frees it even when a step
        // throws; Mats that are returned are clones or are kept out of this list.
        List<Mat> tempMats = new ArrayList<>();

        List<Mat> bgrChannels = new ArrayList<>(3);
        List<Mat> evenChannels = new ArrayList<>(3);
        List<Mat> brightChannels = new ArrayList<>(3);

        Mat evenImage = new Mat();
        Mat brightImage = new Mat();
        Mat tonedImage = new Mat();

        try {
            Core.split(inputBgr, bgrChannels);
            tempMats.addAll(bgrChannels);

            // Illumination is estimated at quarter resolution, never below 32 px per side.
            int miniScaleWidth = Math.max(32, fullWidth / 4);
            int miniScaleHeight = Math.max(32, fullHeight / 4);

            // The 15 px dilation is wider than typical strokes, so bright paper spreads over dark
            // text in the coarse copy.
            Mat ballDilator = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(15, 15));
            Mat baseDilator = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(7, 7));
            Mat textOpener = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(5, 5));
            tempMats.addAll(CollectionsKt.listOf(new Mat[]{ballDilator, baseDilator, textOpener}));

            // Per channel illumination estimate from a dilated, coarse version of the channel
            for (int c = 0; c < 3; c++) {
                // Each of the three channels gets its own illumination map, so coloured light
                // casts are divided out as well as brightness changes.
                Mat sourceChannel = bgrChannels.get(c);

                Mat miniChannel = new Mat();
                Mat dilatedChannel = new Mat();
                Mat denseChannel = new Mat();
                Mat closedChannel = new Mat();
                Mat dilatedSmall = new Mat();
                Mat moderateBlurred = new Mat();
                Mat illumination = new Mat();
                Mat darkFloor = new Mat();
                Mat brightFloor = new Mat();
                Mat evenChannel = new Mat();
                Mat brightChannel = new Mat();

                tempMats.addAll(CollectionsKt.listOf(new Mat[]{miniChannel, dilatedChannel, denseChannel, closedChannel, dilatedSmall, moderateBlurred, illumination, darkFloor, brightFloor, evenChannel, brightChannel}));

                Imgproc.resize(sourceChannel, miniChannel, new Size(miniScaleWidth, miniScaleHeight), 0, 0, Imgproc.INTER_AREA);
                // Dilation lifts every pixel to the local maximum, then the channel is squeezed to
                // a fixed 24 wide by 32 tall grid whatever the page aspect, closed, dilated again
                // and blurred with sigma 2.5 before cubic upscaling to full size.
                Imgproc.dilate(miniChannel, dilatedChannel, ballDilator);
                Imgproc.resize(dilatedChannel, denseChannel, new Size(24, 32), 0, 0, Imgproc.INTER_AREA);
                Imgproc.morphologyEx(denseChannel, closedChannel, Imgproc.MORPH_CLOSE, baseDilator);
                Imgproc.dilate(closedChannel, dilatedSmall, textOpener);
                Imgproc.GaussianBlur(dilatedSmall, moderateBlurred, new Size(0, 0), 2.5, 2.5);
                Imgproc.resize(moderateBlurred, illumination, new Size(fullWidth, fullHeight), 0, 0, Imgproc.INTER_CUBIC);

                // Dividing by the illumination map with scale 255 maps paper that matches its
                // estimate to 255: a pixel of 150 under illumination 200 becomes 191, and the
                // floor of 85 caps the gain at 3x in dark corners.
                Core.max(illumination, new Scalar(85.0), darkFloor);
                Core.divide(sourceChannel, darkFloor, evenChannel, 255.0);
                evenChannels.add(evenChannel);

                // The brighter variant uses a floor of 180 and scale 252: a pixel of 150 under
                // illumination 120 is divided by 180 and becomes 210, so dim regions are lifted
                // less aggressively than in the even version.
                Core.max(illumination, new Scalar(180.0), brightFloor);
                Core.divide(sourceChannel, brightFloor, brightChannel, 252.0);
                brightChannels.add(brightChannel);
            }

            // Both per-channel lists hold three single-channel 8-bit Mats in B, G, R order, so the
            // merges rebuild BGR images.
            Core.merge(evenChannels, evenImage);
            Core.merge(brightChannels, brightImage);
            tempMats.addAll(CollectionsKt.listOf(new Mat[]{evenImage, brightImage, tonedImage}));

            Mat toneLut = new Mat(1, 256, CvType.CV_8UC1);
            byte[] lutBuffer = new byte[256];
            // Tone curve: levels up to 82 become 0, levels from 218 become 255, 83..191 follow a
            // 1.42 power onto 0..202, and 192..217 rise linearly from 202 to 255; for example 137
            // gives 0.5^1.42 x 202, about 75, and 205 gives 229.
            for (int i = 0; i < 256; i++) {
                double matched;
                if (i <= 82) {
                    matched = 0.0;
                } else if (i >= 218) {
                    matched = 255.0;
                } else if (i < 192) {
                    double mapFrac = (double) (i - 82) / (192 - 82);
                    matched = Math.pow(mapFrac, 1.42) * 202.0;
                } else {
                    double mapFrac = (double) (i - 192) / (218 - 192);
                    matched = mapFrac * 53.0 + 202.0;
                }
                lutBuffer[i] = (byte) RangesKt.coerceIn(MathKt.roundToInt(matched), 0, 255);
            }
            toneLut.put(0, 0, lutBuffer);
            tempMats.add(toneLut);

            // The lookup is applied to each channel of the evened image.
            Core.LUT(evenImage, toneLut, tonedImage);

            Mat grayEven = new Mat();
            Mat fineBlur = new Mat();
            Mat coarseBlur = new Mat();
            Mat detail = new Mat();
            Mat detailFloat = new Mat();
            Mat shadowWeight = new Mat();
            Mat shadowWeightSq = new Mat();
            Mat softBlend = new Mat();
            Mat softEdgeRgb = new Mat();
            Mat tonedFloat = new Mat();
            Mat shadedFloat = new Mat();
            Mat shaded = new Mat();
            Mat shadedGray = new Mat();
            Mat whiteMask = new Mat();
            tempMats.addAll(CollectionsKt.listOf(new Mat[]{grayEven, fineBlur, coarseBlur, detail, detailFloat, shadowWeight, shadowWeightSq, softBlend, softEdgeRgb, tonedFloat, shadedFloat, shaded, shadedGray, whiteMask}));

            // Detail is the coarse blur minus the fine blur with 8-bit saturation, so it is
            // positive only where a pixel is darker than its surroundings, as on dark strokes.
            Imgproc.cvtColor(evenImage, grayEven, Imgproc.COLOR_BGR2GRAY);
            Imgproc.GaussianBlur(grayEven, fineBlur, new Size(0, 0), 0.65, 0.65);
            Imgproc.GaussianBlur(fineBlur, coarseBlur, new Size(0, 0), 5.5, 5.5);
            Core.subtract(coarseBlur, fineBlur, detail);
            detail.convertTo(detailFloat, CvType.CV_32FC1);
            // Shadow weight = min(1, max(0, detail - 6.5) / 24), then squared and scaled by 0.78:
            // detail 18.5 gives 0.5, then 0.25, then 0.195; detail of 30.5 or more gives the
            // maximum 0.78.
            Core.subtract(detailFloat, new Scalar(6.5), detailFloat);
            Core.max(detailFloat, new Scalar(0.0), detailFloat);
            Core.multiply(detailFloat, new Scalar(1.0 / 24.0), shadowWeight);
            Core.min(shadowWeight, new Scalar(1.0), shadowWeight);
            Core.multiply(shadowWeight, shadowWeight, shadowWeightSq);
            Core.multiply(shadowWeightSq, new Scalar(0.78), shadowWeightSq);
            Imgproc.GaussianBlur(shadowWeightSq, softBlend, new Size(0, 0), 0.4, 0.4);

            // invAlpha = 1 - softBlend, so stroke pixels are multiplied by as little as 0.22 and
            // flat paper keeps a factor of 1.
            Mat alphaMask = new Mat(new Size(fullWidth, fullHeight), CvType.CV_32FC1, new Scalar(1.0));
            Mat invAlpha = new Mat();
            tempMats.addAll(CollectionsKt.listOf(new Mat[]{alphaMask, invAlpha}));
            Core.subtract(alphaMask, softBlend, invAlpha);

            // The factor is copied into three channels so the per-element multiply scales B, G and
            // R alike.
            Imgproc.cvtColor(invAlpha, softEdgeRgb, Imgproc.COLOR_GRAY2BGR);

            tonedImage.convertTo(tonedFloat, CvType.CV_32FC3);
            Core.multiply(tonedFloat, softEdgeRgb, shadedFloat);
            // Converting back to 8 bits rounds and saturates the scaled values.
            shadedFloat.convertTo(shaded, CvType.CV_8UC3);
            Imgproc.cvtColor(shaded, shadedGray, Imgproc.COLOR_BGR2GRAY);
            // Pixels whose grey value exceeds 242 are marked and then forced to pure white, so
            // near-white paper becomes uniform.
            Imgproc.threshold(shadedGray, whiteMask, 242.0, 255.0, Imgproc.THRESH_BINARY);
            // setTo returns a second header on shaded's pixels; releasing it lets shaded free them.
            shaded.setTo(new Scalar(255.0, 255.0, 255.0), whiteMask).release();

            Mat usmBlurred = new Mat();
            Mat highFreqTextDetail = new Mat();
            Mat localContrastMask = new Mat();
            Mat localContrastGray = new Mat();
            Mat useMask = new Mat();
            // cleanedOut starts as a copy of shaded, so pixels outside the detail mask keep their
            // unsharpened values.
            Mat cleanedOut = shaded.clone();
            tempMats.addAll(CollectionsKt.listOf(new Mat[]{usmBlurred, highFreqTextDetail, localContrastMask, localContrastGray, useMask, cleanedOut}));

            // Unsharp mask applied only where there is local detail
            Imgproc.GaussianBlur(shaded, usmBlurred, new Size(0, 0), 0.68, 0.68);
            // Unsharp mask: 1.45 x shaded - 0.45 x blurred, which boosts differences from the
            // sigma 0.68 blur by 45%.
            Core.addWeighted(shaded, 1.45, usmBlurred, -0.45, 0.0, highFreqTextDetail);
            Core.absdiff(shaded, usmBlurred, localContrastMask);
            Imgproc.cvtColor(localContrastMask, localContrastGray, Imgproc.COLOR_BGR2GRAY);
            // A pixel counts as detail when the grey version of the absolute difference from its
            // blur exceeds 3.5.
            Imgproc.threshold(localContrastGray, useMask, 3.5, 255.0, Imgproc.THRESH_BINARY);
            highFreqTextDetail.copyTo(cleanedOut, useMask);

            Mat pageMask = createPageMask(inputBgr);
            // With no page region the sharpened result is returned as a clone, since cleanedOut
            // itself is freed in finally.
            if (pageMask == null) {
                return cleanedOut.clone();
            }
            // Added only after the null check, because there is nothing to release when no mask
            // was built.
            tempMats.add(pageMask);

            Mat vivid = new Mat();
            Mat vividHsv = new Mat();
            List<Mat> vividChannels = new ArrayList<>(3);
            Mat saturation = new Mat();
            Mat vividBgr = new Mat();
            Mat gammaLut = new Mat(1, 256, CvType.CV_8UC1);
            byte[] gammaBuffer = new byte[256];
            // Gamma 1/1.18 brightens midtones while keeping 0 and 255 fixed: level 128 maps to
            // about 142.
            for (int i = 0; i < 256; i++) {
                gammaBuffer[i] = (byte) RangesKt.coerceIn(MathKt.roundToInt(Math.pow(i / 255.0, 1.0 / 1.18) * 255.0), 0, 255);
            }
            gammaLut.put(0, 0, gammaBuffer);
            tempMats.addAll(CollectionsKt.listOf(new Mat[]{vivid, vividHsv, saturation, vividBgr, gammaLut}));

            // The vivid version starts from the bright-floor image, not the evened one.
            Core.LUT(brightImage, gammaLut, vivid);
            Imgproc.cvtColor(vivid, vividHsv, Imgproc.COLOR_BGR2HSV);
            Core.split(vividHsv, vividChannels);
            tempMats.addAll(vividChannels);
            // Saturation is scaled by 1.18 in float and capped at 255: 100 becomes 118 and 230
            // becomes 255.
            vividChannels.get(1).convertTo(saturation, CvType.CV_32FC1);
            Core.multiply(saturation, new Scalar(1.18), saturation);
            Core.min(saturation, new Scalar(255.0), saturation);
            // The boosted saturation is written back into the same channel Mat before merging, so
            // hue and value stay unchanged.
            saturation.convertTo(vividChannels.get(1), CvType.CV_8UC1);
            Core.merge(vividChannels, vividHsv);
            Imgproc.cvtColor(vividHsv, vividBgr, Imgproc.COLOR_HSV2BGR);

            // Blend: cleaned image outside the page mask, vivid colour inside it
            Mat pageMask3 = new Mat();
            // A float image of ones gives 1 - mask for the weights outside the page region.
            Mat ones3 = new Mat(new Size(fullWidth, fullHeight), CvType.CV_32FC3, Scalar.all(1.0));
            Mat inversePageMask = new Mat();
            Mat cleanedFloat = new Mat();
            Mat vividFloat = new Mat();
            Mat blendedFloat = new Mat();
            Mat blended = new Mat();
            tempMats.addAll(CollectionsKt.listOf(new Mat[]{pageMask3, ones3, inversePageMask, cleanedFloat, vividFloat, blendedFloat}));

            // The single-channel float mask from createPageMask is expanded to three channels to
            // weight B, G and R alike.
            Imgproc.cvtColor(pageMask, pageMask3, Imgproc.COLOR_GRAY2BGR);
            Core.subtract(ones3, pageMask3, inversePageMask);
            cleanedOut.convertTo(cleanedFloat, CvType.CV_32FC3);
            vividBgr.convertTo(vividFloat, CvType.CV_32FC3);
            // Per pixel: cleaned x (1 - m) + vivid x m; with m = 0.25, cleaned 240 and vivid 120
            // the result is 180 + 30 = 210.
            Core.multiply(cleanedFloat, inversePageMask, cleanedFloat);
            Core.multiply(vividFloat, pageMask3, vividFloat);
            Core.add(cleanedFloat, vividFloat, blendedFloat);
            blendedFloat.convertTo(blended, CvType.CV_8UC3);

            // blended is kept out of tempMats, so it survives the finally block and belongs to the
            // caller.
            return blended;
        } finally {
            for (Mat temp : tempMats) {
                temp.release();
            }
        }
    }

    /**
     * Produces a high-contrast greyscale page, returned as three equal BGR channels, by dividing
     * each pixel by the estimated paper brightness and mapping the ratio through a soft threshold
     * curve.
     */
    public static Mat flattenLighting(Mat inputBgr) {
        Mat graySource = new Mat();
        Mat backgroundBlur = new Mat();
        Mat mappedGray = new Mat();
        Mat blurredNorm = new Mat();
        Mat sharpened = new Mat();
        Mat result = new Mat();

        try {
            Imgproc.cvtColor(inputBgr, graySource, Imgproc.COLOR_BGR2GRAY);

            // The background is copied into a Mat this method owns and the returned Mat is
            // released at once.
            Mat rawBg = estimateBackground(graySource);
            rawBg.copyTo(backgroundBlur);
            rawBg.release();

            int gRows = graySource.rows();
            int gCols = graySource.cols();
            int totalArea = gRows * gCols;
            // Buffers hold one byte per pixel, matching the 8-bit grey source and the 8-bit
            // background.
            byte[] srcBuf = new byte[totalArea];
            byte[] bgBuf = new byte[totalArea];
            byte[] resBuf = new byte[totalArea];

            graySource.get(0, 0, srcBuf);
            backgroundBlur.get(0, 0, bgBuf);

            for (int i = 0; i < totalArea; i++) {
                // Ratio of pixel to local background, with the background floored at 50: ratios of
                // 0.91 or more become white 255, 0.74 or less become 20, and values between follow
                // a 1.2 power; a pixel of 165 on background 200 gives 0.825, weight 0.5^1.2 =
                // 0.435, output 122.
                double ratio = (double) (srcBuf[i] & 0xFF) / Math.max(50, bgBuf[i] & 0xFF);
                double out;
                if (ratio >= 0.91) {
                    out = 255.0;
                } else if (ratio <= 0.74) {
                    out = 20.0;
                } else {
                    double w = (ratio - 0.74) / (0.91 - 0.74);
                    w = Math.pow(w, 1.2);
                    out = w * 235.0 + 20.0;
                }
                resBuf[i] = (byte) RangesKt.coerceIn(MathKt.roundToInt(out), 0, 255);
            }

            // The output Mat is allocated at the grey size before the buffer is written into it.
            mappedGray.create(gRows, gCols, CvType.CV_8UC1);
            mappedGray.put(0, 0, resBuf);
            Imgproc.GaussianBlur(mappedGray, blurredNorm, new Size(0, 0), 0.85);
            // Unsharp mask on the mapped image: 1.45 x mapped - 0.45 x its sigma 0.85 blur.
            Core.addWeighted(mappedGray, 1.45, blurredNorm, -0.45, 0.0, sharpened);

            // result is not in the finally list because it is returned to the caller.
            Imgproc.cvtColor(sharpened, result, Imgproc.COLOR_GRAY2BGR);
        } finally {
            graySource.release();
            backgroundBlur.release();
            mappedGray.release();
            blurredNorm.release();
            sharpened.release();
        }
        return result;
    }

    /**
     * Raises local contrast on the Lab lightness channel with CLAHE (clip limit 3.0, 8x8 tiles)
     * and sharpens it, leaving the a and b colour channels untouched; returns a new BGR Mat.
     */
    public static Mat enhanceContrastClahe(Mat inputBgr) {
        List<Mat> tempMats = new ArrayList<>();
        try {
            Mat labSpace = new Mat();
            tempMats.add(labSpace);
            Imgproc.cvtColor(inputBgr, labSpace, Imgproc.COLOR_BGR2Lab);

            List<Mat> labChannels = new ArrayList<>(3);
            Core.split(labSpace, labChannels);
            // The original L channel is recorded here before being replaced in the list below, so
            // it is still released.
            tempMats.addAll(labChannels);

            CLAHE claheEngine = Imgproc.createCLAHE(3.0, new Size(8, 8));
            Mat claheOut = new Mat();
            tempMats.add(claheOut);
            claheEngine.apply(labChannels.get(0), claheOut);

            Mat gaussianBlurFinal = new Mat();
            Mat claheSharpened = new Mat();
            tempMats.addAll(CollectionsKt.listOf(new Mat[]{gaussianBlurFinal, claheSharpened}));

            Imgproc.GaussianBlur(claheOut, gaussianBlurFinal, new Size(0, 0), 1.0, 1.0);
            // Unsharp mask on the equalised lightness: 1.55 x CLAHE output - 0.55 x its sigma 1.0
            // blur.
            Core.addWeighted(claheOut, 1.55, gaussianBlurFinal, -0.55, 0.0, claheSharpened);
            // Swapping the sharpened channel into slot 0 makes the merge use it; the same Mat is
            // also in tempMats, so it is freed once the merge has copied it.
            labChannels.set(0, claheSharpened);

            Mat mergedLab = new Mat();
            tempMats.add(mergedLab);
            Core.merge(labChannels, mergedLab);

            Mat finalBgr = new Mat();
            // finalBgr is not added to tempMats because it is the returned image.
            Imgproc.cvtColor(mergedLab, finalBgr, Imgproc.COLOR_Lab2BGR);
            return finalBgr;
        } finally {
            for (Mat temp : tempMats) {
                temp.release();
            }
        }
    }

    /**
     * Produces a near-binary page: normalises grey against its background, reshapes tones with a
     * lookup table, combines two adaptive thresholds with an edge mask, then truncates and
     * stretches; returns a 3-channel BGR Mat.
     */
    public static Mat binarizeDocument(Mat inputBgr) {
        Mat grayMat = new Mat();
        Mat smoothed = new Mat();
        Mat normalizedGray = new Mat();
        Mat toned = new Mat();
        Mat adaptiveLarge = new Mat();
        Mat adaptiveSmall = new Mat();
        Mat sobelGradX = new Mat();
        Mat sobelGradY = new Mat();
        Mat gradientMag = new Mat();
        Mat edgeMask = new Mat();
        Mat edgeReject = new Mat();
        Mat textMaskMat = new Mat();
        Mat finalOut = new Mat();
        Mat result = new Mat();

        Mat histogramLut = new Mat(1, 256, CvType.CV_8UC1);
        byte[] lutBuffer = new byte[256];

        double blackFloor = 26.0;
        double whiteShadowGuard = 206.0;
        double matchCurveGamma = 1.45;

        double adaptiveConstant = 12.0;
        double secondaryAdaptiveConstant = 7.0;

        double edgeWeight = 0.92;
        double edgeThreshold = 14.0;
        double edgeBias = 0.08;
        double truncateLevel = 208.0;

        // Lookup curve: inputs up to 26 map linearly to 0..8, inputs from 232 map to 251..255, and
        // the rest use (v - 26) / 206 raised to 1.45 and scaled to 8..251; for v = 129 the
        // fraction is 0.5, the power gives 0.366 and the output is 97.
        double curveRange = Math.max(1.0, whiteShadowGuard);
        for (int i = 0; i < 256; i++) {
            double v = i;
            double target;
            if (v <= blackFloor) {
                target = v / Math.max(1.0, blackFloor) * 8.0;
            } else if (v >= 232.0) {
                target = 251.0 + RangesKt.coerceIn((v - 232.0) / Math.max(1.0, 23.0), 0.0, 1.0) * 4.0;
            } else {
                double inRange = RangesKt.coerceIn((v - blackFloor) / curveRange, 0.0, 1.0);
                double curved = Math.pow(inRange, matchCurveGamma);

                // Smoothstep blend back towards linear in the top 20% of the range
                if (inRange > 0.80) {
                    // The smoothstep weight rises from 0 to 0.82 across the top fifth, so the
                    // curve bends back towards linear at its bright end without a kink.
                    double tail = RangesKt.coerceIn((inRange - 0.80) / 0.20, 0.0, 1.0);
                    double saturation = (3.0 - tail * 2.0) * (tail * tail) * 0.82;
                    curved = inRange * saturation + (1.0 - saturation) * curved;
                }
                target = curved * 243.0 + 8.0;
            }
            lutBuffer[i] = (byte) RangesKt.coerceIn(MathKt.roundToInt(target), 0, 255);
        }
        histogramLut.put(0, 0, lutBuffer);

        try {
            Imgproc.cvtColor(inputBgr, grayMat, Imgproc.COLOR_BGR2GRAY);
            // A light 3x3 blur with sigma 0.7 reduces sensor noise before background estimation
            // and thresholding.
            Imgproc.GaussianBlur(grayMat, smoothed, new Size(3.0, 3.0), 0.7);

            Mat background = estimateBackground(smoothed);
            try {
                // smoothed x 246 / background: a pixel of 120 on background 200 becomes 148, and
                // paper at its background level becomes 246; estimateBackground floors its output,
                // so the divisor is never zero.
                Core.divide(smoothed, background, normalizedGray, 246.0);
            } finally {
                background.release();
            }

            Core.LUT(normalizedGray, histogramLut, toned);

            int workingDim = Math.min(toned.cols(), toned.rows());
            // Block sizes follow the shorter side and stay odd: 1300 px gives 51 and 25; 520 px
            // gives 21 and 11, clamped to 25 and 15; 4000 px gives 153 and 77, clamped to 95 and
            // 49.
            int bSize = RangesKt.coerceIn(workingDim / 26 | 1, 25, 95);
            int sSize = RangesKt.coerceIn(workingDim / 52 | 1, 15, 49);

            // With THRESH_BINARY a pixel becomes 255 when it is brighter than its
            // Gaussian-weighted local mean minus the constant, so ink becomes 0; the larger window
            // uses constant 12, the smaller 7.
            Imgproc.adaptiveThreshold(toned, adaptiveLarge, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, bSize, adaptiveConstant);
            Imgproc.adaptiveThreshold(toned, adaptiveSmall, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, sSize, secondaryAdaptiveConstant);

            // 16-bit signed derivatives keep negative slopes; convertScaleAbs then stores their
            // absolute values as saturated 8-bit.
            Imgproc.Sobel(toned, sobelGradX, CvType.CV_16S, 1, 0, 3);
            Imgproc.Sobel(toned, sobelGradY, CvType.CV_16S, 0, 1, 3);
            Core.convertScaleAbs(sobelGradX, sobelGradX);
            Core.convertScaleAbs(sobelGradY, sobelGradY);

            // Gradient magnitude is approximated by the average of |gx| and |gy|, and pixels above
            // 14 count as edges.
            Core.addWeighted(sobelGradX, 0.5, sobelGradY, 0.5, 0.0, gradientMag);
            Imgproc.threshold(gradientMag, edgeMask, edgeThreshold, 255.0, Imgproc.THRESH_BINARY);
            Mat nonEdgeMask = new Mat();
            Core.bitwise_not(edgeMask, nonEdgeMask);
            // edgeReject is 255 where there is no edge or where the small-window threshold sees
            // paper.
            Core.bitwise_or(adaptiveSmall, nonEdgeMask, edgeReject);
            nonEdgeMask.release();

            // A pixel stays white only when the large-window threshold sees paper and, on edges,
            // the small-window threshold agrees; anything else becomes ink.
            Core.bitwise_and(adaptiveLarge, edgeReject, textMaskMat);

            // 0.92 x mask + 0.08 x toned: white pixels land between 234.6 and 255, while ink keeps
            // a trace of its tone, for example toned 60 gives 4.8.
            Core.addWeighted(textMaskMat, edgeWeight, toned, edgeBias, 0.0, finalOut);
            // Truncating at 208 flattens every white pixel to 208. The normalize then stretches
            // min..208 to 0..255, so paper ends up at 255 and text keeps a faint tone. A page with
            // no ink is all 208 and has no range to stretch, so it is set to white.
            Imgproc.threshold(finalOut, textMaskMat, truncateLevel, 255.0, Imgproc.THRESH_TRUNC);
            // minVal below 208 means at least one pixel survived as ink, so there is a range to
            // stretch.
            if (Core.minMaxLoc(textMaskMat).minVal < truncateLevel) {
                Core.normalize(textMaskMat, finalOut, 0.0, 255.0, Core.NORM_MINMAX);
            } else {
                finalOut.setTo(Scalar.all(255.0)).release();
            }
            // result is outside the finally list and is handed to the caller.
            Imgproc.cvtColor(finalOut, result, Imgproc.COLOR_GRAY2BGR);
            return result;
        } finally {
            histogramLut.release();
            grayMat.release();
            smoothed.release();
            normalizedGray.release();
            toned.release();
            adaptiveLarge.release();
            adaptiveSmall.release();
            sobelGradX.release();
            sobelGradY.release();
            gradientMag.release();
            edgeMask.release();
            edgeReject.release();
            textMaskMat.release();
            finalOut.release();
        }
    }

    /**
     * Finds coloured regions, plus compact dark blobs away from the frame edges, at quarter
     * resolution and returns a feathered full-size CV_32FC1 mask in 0..1, or null when no region
     * reaches 1.5% of the reduced image.
     */
    public static Mat createPageMask(Mat inputBgr) {
        int fullWidth = inputBgr.cols();
        int fullHeight = inputBgr.rows();
        // The reduced image is a quarter of each side, never below 16 px.
        int widthSmall = Math.max(16, fullWidth / 4);
        int heightSmall = Math.max(16, fullHeight / 4);
        int areaSmall = widthSmall * heightSmall;

        List<Mat> tempMats = new ArrayList<>();
        List<Mat> structuringElements = new ArrayList<>();

        Mat smallBgr = new Mat();
        Mat smallHsv = new Mat();
        List<Mat> hsvChannels = new ArrayList<>(3);
        Mat rawSat = new Mat();
        Mat rawMaskMat = new Mat();
        // Both masks start as zeros because drawContours only paints the contours that pass the
        // filters.
        Mat darkBlobMask = Mat.zeros(heightSmall, widthSmall, CvType.CV_8UC1);
        Mat combinedMask = new Mat();
        Mat maskMat = Mat.zeros(heightSmall, widthSmall, CvType.CV_8UC1);
        Mat blurredMask = new Mat();
        Mat resizedMask = new Mat();
        Mat darkHierarchy = new Mat();
        Mat solidHierarchy = new Mat();

        double paperSatThr = 42.0;
        double darkRawThr = 120.0;
        double minAreaSmall = 0.020;
        double minAreaLarge = 0.035;
        double minFillSmall = 0.50;

        try {
            Imgproc.resize(inputBgr, smallBgr, new Size(widthSmall, heightSmall), 0, 0, Imgproc.INTER_AREA);
            Imgproc.cvtColor(smallBgr, smallHsv, Imgproc.COLOR_BGR2HSV);

            Core.split(smallHsv, hsvChannels);
            tempMats.addAll(hsvChannels);

            tempMats.addAll(CollectionsKt.listOf(new Mat[]{
                    smallBgr, smallHsv, rawSat, rawMaskMat, darkBlobMask, combinedMask, maskMat, blurredMask, resizedMask, darkHierarchy, solidHierarchy
            }));

            // Saturation above 42 marks coloured content; levels at or below it are treated as
            // paper or ink.
            Imgproc.threshold(hsvChannels.get(1), rawSat, paperSatThr, 255.0, Imgproc.THRESH_BINARY);
            // THRESH_BINARY_INV sets 255 where brightness is at or below 120, marking dark areas.
            Imgproc.threshold(hsvChannels.get(2), rawMaskMat, darkRawThr, 255.0, Imgproc.THRESH_BINARY_INV);

            // Kernel is 3.5% of the shorter reduced side, made odd and at least 3, capped at 31: a
            // 400 px side gives 14, then 15.
            int shadowKSize = Math.max(3, MathKt.roundToInt(Math.min(widthSmall, heightSmall) * 0.035) | 1);
            double shadowKernelSize = shadowKSize > 31 ? 31 : shadowKSize;

            Mat shadowKernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(shadowKernelSize, shadowKernelSize));
            structuringElements.add(shadowKernel);
            // Closing merges nearby dark pixels into solid blobs before their outlines are traced.
            Imgproc.morphologyEx(rawMaskMat, rawMaskMat, Imgproc.MORPH_CLOSE, shadowKernel);

            List<MatOfPoint> darkContours = new ArrayList<>();
            Imgproc.findContours(rawMaskMat, darkContours, darkHierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            // Blobs whose bounding box comes within 2% of any frame edge are treated as touching
            // the border.
            double marginX = widthSmall * 0.02;
            double marginY = heightSmall * 0.02;

            // Keep compact dark blobs that lie well inside the frame
            try {
                for (MatOfPoint cnt : darkContours) {
                    double area = Imgproc.contourArea(cnt);
                    Rect rect = Imgproc.boundingRect(cnt);

                    // Example at 400x300 (area 120000): a blob must cover at least 2400 px, its
                    // box at least 4200 px, fill half its box, and have a width to height ratio of
                    // 0.5..2.
                    double rectArea = (double) rect.width * rect.height;
                    double ratio = rect.width / Math.max(1.0, rect.height);
                    double fill = rectArea > 0 ? area / rectArea : 0;

                    boolean touchesBorder = rect.x <= marginX ||
                            rect.y <= marginY ||
                            (rect.x + rect.width) >= (widthSmall - marginX) ||
                            (rect.y + rect.height) >= (heightSmall - marginY);

                    boolean isLarge = area >= (areaSmall * minAreaSmall) && rectArea >= (areaSmall * minAreaLarge);
                    boolean isSafeShape = fill >= minFillSmall && 0.50 <= ratio && ratio <= 2.0;

                    if (!touchesBorder && isLarge && isSafeShape) {
                        // Thickness -1 fills the contour interior with 255 rather than drawing its
                        // outline.
                        Imgproc.drawContours(darkBlobMask, CollectionsKt.listOf(cnt), -1, new Scalar(255.0), -1);
                    }
                }
            } finally {
                // Each contour wraps native memory of its own and is released whether or not the
                // loop finished.
                for (MatOfPoint cnt : darkContours) {
                    cnt.release();
                }
            }

            // Coloured pixels and accepted dark blobs together form the candidate region.
            Core.bitwise_or(rawSat, darkBlobMask, combinedMask);

            // Kernel sizes are 20% and 12% of the shorter reduced side truncated to whole pixels
            // and held to 3..25 and 3..15; a 300 px side gives 25 and 15, and a 16 px side gives 3
            // for both.
            double pagesKSize = Math.min(25.0, Math.max(3.0, (int) (Math.min(widthSmall, heightSmall) * 0.20)));
            double fillKSize = Math.min(15.0, Math.max(3.0, (int) (Math.min(widthSmall, heightSmall) * 0.12)));

            Mat pagesKernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(pagesKSize, pagesKSize));
            Mat fillKernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(fillKSize, fillKSize));
            structuringElements.add(pagesKernel);
            structuringElements.add(fillKernel);

            Imgproc.morphologyEx(combinedMask, combinedMask, Imgproc.MORPH_CLOSE, pagesKernel);
            // Dilation after closing grows the region so it covers page edges that lacked colour.
            Imgproc.dilate(combinedMask, combinedMask, fillKernel);

            List<MatOfPoint> solidContours = new ArrayList<>();
            Imgproc.findContours(combinedMask, solidContours, solidHierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            // Only outer contours covering at least 1.5% of the reduced area are kept: 1800 px at
            // 400x300.
            double targetAreaReq = areaSmall * 0.015;
            boolean foundValid = false;
            try {
                for (MatOfPoint cnt : solidContours) {
                    if (Imgproc.contourArea(cnt) >= targetAreaReq) {
                        Imgproc.drawContours(maskMat, CollectionsKt.listOf(cnt), -1, new Scalar(255.0), -1);
                        foundValid = true;
                    }
                }
            } finally {
                for (MatOfPoint cnt : solidContours) {
                    cnt.release();
                }
            }

            if (!foundValid) {
                // Returning null still runs the finally block, so every temporary is freed.
                return null;
            }

            Imgproc.morphologyEx(maskMat, maskMat, Imgproc.MORPH_CLOSE, pagesKernel);
            // A sigma 9 blur at reduced size feathers the mask edge so the blend in correctShading
            // fades gradually.
            Imgproc.GaussianBlur(maskMat, blurredMask, new Size(0, 0), 9.0, 9.0);
            Imgproc.resize(blurredMask, resizedMask, new Size(fullWidth, fullHeight), 0, 0, Imgproc.INTER_LINEAR);

            Mat mask32 = new Mat();
            // Scaling by 1/255 turns 0..255 into 0..1 floats; mask32 is created outside tempMats
            // and belongs to the caller.
            resizedMask.convertTo(mask32, CvType.CV_32FC1, 1.0 / 255.0);
            return mask32;
        } finally {
            for (Mat temp : structuringElements) {
                temp.release();
            }
            for (Mat temp : tempMats) {
                temp.release();
            }
        }
    }

    /**
     * Treats the mean Lab colour of four border strips as the background colour and returns an
     * 8-bit mask that is 255 where a weighted colour distance from it passes an Otsu threshold,
     * closed with a 15x15 rectangle; the caller releases it.
     */
    public static Mat createBorderMask(Mat bgr) {
        Mat lab = new Mat();
        Mat error = new Mat();
        List<Mat> separateChannels = new ArrayList<>(3);
        Mat mask;
        try {
            Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab);

            int rows = lab.rows();
            int cols = lab.cols();
            // Strips are 4% of the shorter side thick, never below 2 px: a 1000 px short side
            // gives 40 px.
            int slicesThickness = Math.max(2, (int) (Math.min(rows, cols) * 0.04));
            // submat returns views into lab; releasing them frees only the headers, not lab's
            // pixels.
            Mat topRegion = lab.submat(0, slicesThickness, 0, cols);
            Mat bottomRegion = lab.submat(rows - slicesThickness, rows, 0, cols);
            Mat leftRegion = lab.submat(0, rows, 0, slicesThickness);
            Mat rightRegion = lab.submat(0, rows, cols - slicesThickness, cols);

            // Average colour of the image border strips
            Scalar expectedLab;
            try {
                Scalar pT = Core.mean(topRegion);
                Scalar pB = Core.mean(bottomRegion);
                Scalar pL = Core.mean(leftRegion);
                Scalar pR = Core.mean(rightRegion);
                // Each strip's mean counts equally, whatever its pixel count.
                double avgL = (pT.val[0] + pB.val[0] + pL.val[0] + pR.val[0]) * 0.25;
                double avgA = (pT.val[1] + pB.val[1] + pL.val[1] + pR.val[1]) * 0.25;
                double avgB = (pT.val[2] + pB.val[2] + pL.val[2] + pR.val[2]) * 0.25;
                expectedLab = new Scalar(avgL, avgA, avgB);
            } finally {
                topRegion.release();
                bottomRegion.release();
                leftRegion.release();
                rightRegion.release();
            }

            // absdiff against a Scalar subtracts the expected value of each channel from every
            // pixel of that channel.
            Core.absdiff(lab, expectedLab, error);
            Core.split(error, separateChannels);

            Mat weightedErr = new Mat();
            Mat sumErr = new Mat();
            mask = new Mat();
            try {
                // Distance = 0.6 x dL + 0.7 x da + 0.7 x db, summed in 8 bits, so large sums
                // saturate at 255.
                Core.addWeighted(separateChannels.get(0), 0.6, separateChannels.get(1), 0.7, 0.0, sumErr);
                Core.addWeighted(sumErr, 1.0, separateChannels.get(2), 0.7, 0.0, weightedErr);

                Imgproc.GaussianBlur(weightedErr, weightedErr, new Size(5.0, 5.0), 0.0);
                // With THRESH_OTSU the threshold is chosen from the histogram, and the 0.0 passed
                // here is ignored.
                Imgproc.threshold(weightedErr, mask, 0.0, 255.0, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

                Mat se = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(15.0, 15.0));
                Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE, se);
                se.release();
            } finally {
                weightedErr.release();
                sumErr.release();
            }
        } finally {
            lab.release();
            error.release();
            for (Mat comp : separateChannels) {
                comp.release();
            }
        }
        return mask;
    }

    /**
     * Tries a colour flood fill from the image centre; when the fill covers 12% to 94% of the
     * image it is closed with a 23x23 rectangle, otherwise the edges image is adaptively
     * thresholded and closed instead; returns an 8-bit mask the caller releases.
     */
    public static Mat buildSilhouetteMask(Mat bgr, Mat edges) {
        int height = bgr.rows();
        int width = bgr.cols();
        Mat res = Mat.zeros(height, width, CvType.CV_8UC1);
        // floodFill requires a mask 2 px larger than the image in each dimension.
        Mat safeMask = Mat.zeros(height + 2, width + 2, CvType.CV_8UC1);

        Point seedPoint = new Point(width * 0.5, height * 0.5);

        try {
            // Mask-only, fixed-range flood fill from the image centre, writing 255 into the mask
            Imgproc.floodFill(bgr, safeMask, seedPoint, new Scalar(255.0, 255.0, 255.0), new Rect(),
                    new Scalar(32.0, 32.0, 32.0), new Scalar(32.0, 32.0, 32.0), (255 << 8) | Imgproc.FLOODFILL_FIXED_RANGE | Imgproc.FLOODFILL_MASK_ONLY);

            // The 1 px offset aligns the flood mask with image coordinates; this view shares
            // pixels with safeMask.
            Mat floodMaskUnshifted = safeMask.submat(new Rect(1, 1, width, height));
            // Example: 400000 filled pixels in a 1000x800 image give 0.5, which is accepted.
            double fillRatio = (double) Core.countNonZero(floodMaskUnshifted) / (height * width);

            // With FLOODFILL_FIXED_RANGE each pixel is compared with the seed colour, accepting
            // ±32 per channel, so the fill covers a region similar in colour to the centre.
            boolean seedIsValid = 0.12 <= fillRatio && fillRatio <= 0.94;
            if (seedIsValid) {
                Mat se = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(23.0, 23.0));
                try {
                    Imgproc.morphologyEx(floodMaskUnshifted, res, Imgproc.MORPH_CLOSE, se);
                } finally {
                    se.release();
                }
            } else {
                // Block size is an odd eighth of the shorter side held to 25..75: 800 px gives
                // 101, clamped to 75; 200 px gives 25.
                int blockSize = RangesKt.coerceIn(Math.min(width, height) / 8 | 1, 25, 75);
                // A constant of -7 sets a pixel only when it exceeds its local mean by more than
                // 7, keeping bright ridges of the input.
                Imgproc.adaptiveThreshold(edges, res, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, blockSize, -7.0);

                Mat se2 = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(17.0, 17.0));
                try {
                    Imgproc.morphologyEx(res, res, Imgproc.MORPH_CLOSE, se2);
                } finally {
                    se2.release();
                }
            }
            // Releases only the view header; its pixels belong to safeMask, which the finally
            // block frees.
            floodMaskUnshifted.release();
        } finally {
            safeMask.release();
        }
        return res;
    }

    /**
     * Builds eight candidate masks, examines up to 15 contours from each, turns each into
     * quadrilaterals in several ways, and keeps the valid quad with the highest score; returns its
     * corners normalised to 0..1 when that score is at least 0.18, else a fixed inset rectangle
     * flagged for manual selection.
     */
    public static PageQuadResult detectPageQuad(Mat bgr) {
        double width = bgr.cols();
        double height = bgr.rows();
        double imageArea = width * height;

        Mat gray = new Mat();
        Mat blurred = new Mat();
        Mat closed = new Mat();
        Mat mag = new Mat();

        List<Pair<String, Mat>> candidates = new ArrayList<>();

        try {
            Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
            Imgproc.GaussianBlur(gray, blurred, new Size(5.0, 5.0), 0.0);

            Mat se = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(11.0, 11.0));
            // An 11x11 closing on grey removes thin dark detail such as text, so outlines follow
            // larger shapes like the page edge.
            Imgproc.morphologyEx(blurred, closed, Imgproc.MORPH_CLOSE, se);
            se.release();

            Mat gx = new Mat();
            Mat gy = new Mat();
            try {
                // Float Sobel derivatives feed a gradient magnitude that scoreQuad probes along
                // each quad side.
                Imgproc.Sobel(closed, gx, CvType.CV_32F, 1, 0, 3);
                Imgproc.Sobel(closed, gy, CvType.CV_32F, 0, 1, 3);
                Core.magnitude(gx, gy, mag);
            } finally {
                gx.release();
                gy.release();
            }

            // Several binary masks, each a source of page outline candidates
            Mat sekern = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3.0, 3.0));
            try {
                // The closed grey image serves as input for the adaptive-threshold fallback inside
                // buildSilhouetteMask.
                Mat silhouetteMask = buildSilhouetteMask(bgr, closed);
                candidates.add(new Pair<>("center_page_silhouette", silhouetteMask));

                List<Pair<Double, Double>> cannyThresholdPairs = CollectionsKt.listOf(new Pair[]{
                        new Pair<>(28.0, 85.0),
                        new Pair<>(48.0, 145.0),
                        new Pair<>(75.0, 210.0)
                });
                // Three threshold pairs, from most to least sensitive; each edge map is dilated by
                // 3x3 to bridge small gaps and named by its low threshold, for example canny_48.
                for (Pair<Double, Double> pair : cannyThresholdPairs) {
                    double low = pair.getFirst();
                    double high = pair.getSecond();
                    Mat cannyMat = new Mat();
                    Imgproc.Canny(closed, cannyMat, low, high);
                    Imgproc.dilate(cannyMat, cannyMat, sekern);
                    candidates.add(new Pair<>("canny_" + (int) low, cannyMat));
                }

                Mat closedLuma = new Mat();
                Mat lumaKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(21.0, 21.0));
                // A wider 21x21 closing before Otsu separates bright and dark regions while
                // ignoring most printed content.
                Imgproc.morphologyEx(blurred, closedLuma, Imgproc.MORPH_CLOSE, lumaKernel);
                lumaKernel.release();
                Mat otsuLuma = new Mat();
                Imgproc.threshold(closedLuma, otsuLuma, 0.0, 255.0, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
                closedLuma.release();
                candidates.add(new Pair<>("otsu_luma", otsuLuma));

                Mat invb = new Mat();
                // The inverted Otsu mask makes dark regions the foreground, covering a page darker
                // than its surroundings.
                Imgproc.threshold(closed, invb, 0.0, 255.0, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
                candidates.add(new Pair<>("otsu_inv", invb));

                Mat gradient = new Mat();
                Mat gradientKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5.0, 5.0));
                // Morphological gradient (dilation minus erosion) highlights boundaries, and Otsu
                // then binarises it in place.
                Imgproc.morphologyEx(closed, gradient, Imgproc.MORPH_GRADIENT, gradientKernel);
                gradientKernel.release();
                Imgproc.threshold(gradient, gradient, 0.0, 255.0, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
                candidates.add(new Pair<>("morph_gradient", gradient));

                Mat colorDiffMask = createBorderMask(bgr);
                candidates.add(new Pair<>("border_color_diff", colorDiffMask));
            } finally {
                sekern.release();
            }

            String bestMethod = "fallback_margin";
            double bestScore = -1.0;
            double bestAspect = 0.707;
            Point[] bestQuad = null;
            double bestCoverage = 0.0;

            for (Pair<String, Mat> candidateWrapper : candidates) {
                String candidateName = candidateWrapper.getFirst();
                Mat candidate = candidateWrapper.getSecond();

                List<MatOfPoint> contours = new ArrayList<>();
                Mat hierarchy = new Mat();
                try {
                    // RETR_LIST returns every contour, nested ones included, without hierarchy.
                    Imgproc.findContours(candidate, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

                    if (contours.size() > 1) {
                        CollectionsKt.sortWith(contours, new ContourComparator());
                    }

                    // Only the first 15 contours in the sorted order are examined for each mask.
                    int limiter = Math.min(15, contours.size());
                    for (int limCount = 0; limCount < limiter; limCount++) {
                        MatOfPoint c = contours.get(limCount);

                        double area = Imgproc.contourArea(c);
                        // Contours covering under 6% or over 99% of the image are skipped before
                        // any fitting.
                        if (area < 0.06 * imageArea || area > imageArea * 0.99) {
                            continue;
                        }

                        // Holds the raw contour and, when usable, its convex hull; both are
                        // approximated below.
                        List<MatOfPoint2f> polygons = new ArrayList<>(2);
                        Point[] contourPts = c.toArray();
                        polygons.add(new MatOfPoint2f(contourPts));

                        Point[] hullPts;
                        MatOfInt hullIdx = new MatOfInt();
                        try {
                            // convexHull with a MatOfInt yields indices into the contour, which
                            // are mapped back to points.
                            Imgproc.convexHull(c, hullIdx);
                            int[] inds = hullIdx.toArray();
                            List<Point> hullContourPts = new ArrayList<>(inds.length);
                            for (int idx : inds) {
                                hullContourPts.add(contourPts[idx]);
                            }
                            hullPts = hullContourPts.toArray(new Point[0]);
                            if (hullPts.length >= 4) {
                                polygons.add(new MatOfPoint2f(hullPts));
                            } else {
                                // A hull with fewer than 4 points cannot form a quad, so it is
                                // marked unusable.
                                hullPts = null;
                            }
                        } finally {
                            hullIdx.release();
                        }

                        List<Point[]> quadCandidates = new ArrayList<>();
                        try {
                            try {
                                // The minimum-area rotated rectangle always gives four corners; an
                                // exception here is swallowed so the other quad sources still run.
                                MatOfPoint2f contourMat = new MatOfPoint2f(contourPts);
                                RotatedRect rr = Imgproc.minAreaRect(contourMat);
                                contourMat.release();
                                Point[] boxPoints = new Point[4];
                                for (int k = 0; k < 4; k++) {
                                    boxPoints[k] = new Point();
                                }
                                rr.points(boxPoints);
                                quadCandidates.add(boxPoints);
                            } catch (Exception ex) {
                            }

                            for (MatOfPoint2f pts : polygons) {
                                double perim = Imgproc.arcLength(pts, true);
                                // Polygons with a perimeter of 16 px or less are skipped.
                                if (perim <= 16.0) {
                                    continue;
                                }

                                // Six tolerances from 1.2% to 7% of the perimeter: a 2000 px
                                // perimeter gives 24 to 140 px.
                                double[] approxFactors = new double[]{0.012, 0.018, 0.025, 0.035, 0.050, 0.070};
                                for (double approxFactor : approxFactors) {
                                    MatOfPoint2f approx = new MatOfPoint2f();
                                    try {
                                        Imgproc.approxPolyDP(pts, approx, approxFactor * perim, true);
                                        Point[] approxQuad = approx.toArray();
                                        // Four vertices are used as they are; 5 to 14 are reduced
                                        // to four with pickQuadCorners; any other count is
                                        // dropped.
                                        if (approxQuad.length != 4) {
                                            int length = approxQuad.length;
                                            if (5 <= length && length < 15) {
                                                approxQuad = pickQuadCorners(approxQuad);
                                            } else {
                                                approxQuad = null;
                                            }
                                        }
                                        if (approxQuad != null) {
                                            quadCandidates.add(approxQuad);
                                        }
                                    } finally {
                                        approx.release();
                                    }
                                }
                            }

                            // The hull gives two more candidates: its extreme corners, and for 8
                            // or more points the line-fitted corners from fitQuadFromContour.
                            if (hullPts != null && hullPts.length >= 4) {
                                Point[] pickHull = pickQuadCorners(hullPts);
                                if (pickHull != null) quadCandidates.add(pickHull);
                                if (hullPts.length >= 8) {
                                    Point[] fittedHull = fitQuadFromContour(hullPts, width, height);
                                    if (fittedHull != null) quadCandidates.add(fittedHull);
                                }
                            }
                        } finally {
                            // The contour and hull MatOfPoint2f wrappers are released once all
                            // candidates are extracted.
                            for (MatOfPoint2f pts : polygons) {
                                pts.release();
                            }
                        }

                        for (Point[] candidatePts : quadCandidates) {
                            // Corners are put in the top-left, top-right, bottom-right,
                            // bottom-left order that isValidQuad, scoreQuad and computeAspectRatio
                            // index by.
                            Point[] quad = sortCornersClockwise(candidatePts);
                            if (!isValidQuad(quad, width, height)) {
                                continue;
                            }

                            // Quads covering under 7% or over 99% of the image are skipped.
                            double coverage = polygonArea(quad) / imageArea;
                            if (coverage < 0.07 || coverage > 0.99) {
                                continue;
                            }

                            double score = scoreQuad(quad, coverage, mag, closed, width, height);
                            // Strict comparison keeps the first quad reached on a tie, in mask
                            // order and then contour order.
                            if (score > bestScore) {
                                bestAspect = computeAspectRatio(quad);
                                bestQuad = quad;
                                bestCoverage = coverage;
                                bestMethod = candidateName;
                                bestScore = score;
                            }
                        }
                    }
                } finally {
                    for (MatOfPoint c : contours) {
                        c.release();
                    }
                    hierarchy.release();
                }
            }

            if (bestQuad != null && bestScore >= 0.18) {
                ArrayList<double[]> normalized = new ArrayList<>(bestQuad.length);
                for (Point pt : bestQuad) {
                    // Corners become fractions of the image size, clamped to 0..1: (300, 200) in a
                    // 1000x800 image gives (0.3, 0.25).
                    double cx = RangesKt.coerceIn(pt.x / width, 0.0, 1.0);
                    double cy = RangesKt.coerceIn(pt.y / height, 0.0, 1.0);
                    normalized.add(new double[]{cx, cy});
                }
                return new PageQuadResult(
                        normalized,
                        RangesKt.coerceIn(bestScore, 0.0, 0.99),
                        bestCoverage,
                        bestAspect,
                        bestMethod
                );
            }

            // The fallback rectangle is inset 6% on every side, so its coverage is 0.88 x 0.88 =
            // 0.7744, the value passed below.
            List fallbackPoly = CollectionsKt.listOf(new double[][]{
                    new double[]{0.06, 0.06},
                    new double[]{0.94, 0.06},
                    new double[]{0.94, 0.94},
                    new double[]{0.06, 0.94}
            });
            // When no quad was found bestScore is still -1, which yields a confidence of 0.18.
            double fallbackConf = Math.max(0.0, !(bestScore < 0.18) ? bestScore : 0.18);
            // The fallback reports the image's own width to height ratio as its aspect.
            return new PageQuadResult(fallbackPoly, fallbackConf, 0.7744, width / Math.max(1.0, height), "fallback_manual_required");
        } finally {
            gray.release();
            blurred.release();
            closed.release();
            mag.release();

            // Every candidate mask is released, including those built by buildSilhouetteMask and
            // createBorderMask.
            for (Pair<String, Mat> cn : candidates) {
                cn.getSecond().release();
            }
        }
    }

    /**
     * Returns four distinct points from pts, or null for fewer than four points or when two roles
     * pick the same point; for (0,0), (10,0), (10,10), (0,10), (5,5) it returns (0,0), (10,0),
     * (10,10), (0,10).
     */
    public static Point[] pickQuadCorners(Point[] pts) {
        // top-left = min(x+y), top-right = min(y-x), bottom-right = max(x+y), bottom-left = max(y-x).
        if (pts.length < 4) return null;

        Point tl = minByStat(pts, p -> p.x + p.y);
        if (tl == null) return null;
        Point br = maxByStat(pts, p -> p.x + p.y);
        if (br == null) return null;
        Point tr = minByStat(pts, p -> p.y - p.x);
        if (tr == null) return null;
        Point bl = maxByStat(pts, p -> p.y - p.x);
        if (bl == null) return null;

        // Reject quads whose corners coincide
        if (ArraysKt.toSet(new Point[]{tl, tr, br, bl}).size() < 4) return null;

        // Corners are returned in top-left, top-right, bottom-right, bottom-left order.
        return new Point[]{tl, tr, br, bl};
    }

    /**
     * Returns null for fewer than 8 points, when extremes share an index, when a side yields too
     * few points, or when adjacent side lines are parallel; corners come back in top-left,
     * top-right, bottom-right, bottom-left order, clamped to the image.
     */
    public static Point[] fitQuadFromContour(Point[] pts, double width, double height) {
        // Seed four extreme points (TL=min sum, BR=max sum, TR=min (y-x), BL=max (y-x)).
        // Then densify the contour path between consecutive seeds, fit a line to the
        // middle 68% of each side, and intersect consecutive lines to get 4 corners.
        if (pts.length < 8) return null;

        // Step 1: locate the four extreme points by index
        int iTL = 0, iBR = 0, iTR = 0, iBL = 0;
        double minSum = Double.MAX_VALUE, maxSum = -Double.MAX_VALUE;
        double minDiff = Double.MAX_VALUE, maxDiff = -Double.MAX_VALUE;

        for (int i = 0; i < pts.length; i++) {
            double sx = pts[i].x, sy = pts[i].y;
            double sum = sx + sy;
            double diff = sy - sx;
            // Strict comparisons keep the first index reaching each extreme.
            if (sum < minSum) { minSum = sum; iTL = i; }
            if (sum > maxSum) { maxSum = sum; iBR = i; }
            if (diff < minDiff) { minDiff = diff; iTR = i; }
            if (diff > maxDiff) { maxDiff = diff; iBL = i; }
        }

        // Two roles landing on the same index would give a degenerate side, so no quad is fitted.
        if (ArraysKt.toSet(new Integer[]{iTL, iTR, iBR, iBL}).size() < 4) return null;

        // Step 2: walk forward if the forward path from TL to BR passes through TR
        int n = pts.length;
        // If walking forward from TL to BR passes through TR, forward order runs TL, TR, BR, BL;
        // otherwise the contour is walked backwards. The check compares object identity.
        final int topRightIndex = iTR;
        boolean ok = collectContourPath(n, pts, iTL, iBR, 1).stream().anyMatch(pt -> pt == pts[topRightIndex]);
        int dir = ok ? 1 : -1;

        int[] idx = new int[]{iTL, iTR, iBR, iBL};
        // 4 lines in form (vx, vy, px, py) from Imgproc.fitLine
        double[][] lines = new double[4][4];

        // Step 3: fit a line to the middle 68% of each side
        for (int side = 0; side < 4; side++) {
            // Sides run TL to TR, TR to BR, BR to BL and BL to TL, so lines[0] is the top side and
            // lines[3] the left.
            int from = idx[side];
            int to = idx[(side + 1) % 4];
            List<Point> path = collectContourPath(n, pts, from, to, dir);
            if (path.size() < 2) return null;

            // Densify: interpolate evenly along each path segment
            List<Point> densePts = new ArrayList<>();
            // Each segment is resampled about every 3 px: a 30 px segment gives 10 steps and 11
            // points; shared endpoints are added twice.
            for (int i = 0; i < path.size() - 1; i++) {
                double ax = path.get(i).x, ay = path.get(i).y;
                double bx = path.get(i + 1).x, by = path.get(i + 1).y;
                int steps = Math.max(1, (int) (Math.hypot(bx - ax, by - ay) / 3.0));
                for (int s = 0; s <= steps; s++) {
                    double t = (double) s / steps;
                    densePts.add(new Point((bx - ax) * t + ax, (by - ay) * t + ay));
                }
            }

            if (densePts.size() < 4) return null;

            // Use only the middle 68% of the side (skip 16% at each end)
            int skip = (int) (densePts.size() * 0.16);
            // From 100 dense points, 16 are dropped at each end and 68 are fitted; endSkip never
            // leaves fewer than 2 points.
            int endSkip = Math.min(skip, (densePts.size() - 2) / 2);
            List<Point> midSlice = densePts.subList(endSkip, densePts.size() - endSkip);
            Point[] midArr = midSlice.toArray(new Point[0]);

            MatOfPoint2f xy = new MatOfPoint2f(midArr);
            Mat lineParams = new Mat();
            try {
                // DIST_L12 weights points so outliers count less than in least squares; param 0
                // lets OpenCV choose, and 0.01 is the radius and angle accuracy.
                Imgproc.fitLine(xy, lineParams, Imgproc.DIST_L12, 0, 0.01, 0.01);
                float[] vals = new float[4];
                lineParams.get(0, 0, vals);
                lines[side][0] = vals[0]; // vx  direction x
                lines[side][1] = vals[1]; // vy  direction y
                lines[side][2] = vals[2]; // px  point on line x
                lines[side][3] = vals[3]; // py  point on line y
            } finally {
                xy.release();
                lineParams.release();
            }
        }

        // Step 4: intersect consecutive lines to get the 4 corners
        Point tl = intersectLines(width, height, lines[3], lines[0]);
        // Each corner is the crossing of the two sides that meet there: top-left from the left
        // side (lines[3]) and the top side (lines[0]).
        if (tl == null) return null;
        Point tr = intersectLines(width, height, lines[0], lines[1]);
        if (tr == null) return null;
        Point br = intersectLines(width, height, lines[1], lines[2]);
        if (br == null) return null;
        Point bl = intersectLines(width, height, lines[2], lines[3]);
        if (bl == null) return null;

        return new Point[]{tl, tr, br, bl};
    }

    /**
     * Walks indices from `from` to `to` with wraparound, both included, stepping dir; with n = 10,
     * 8 to 2 forward gives 8, 9, 0, 1, 2, and 2 to 8 backward gives 2, 1, 0, 9, 8. Adding n keeps
     * the modulo non-negative when stepping back from 0, and the walk stops after n + 1 points.
     */
    public static final ArrayList<Point> collectContourPath(int n, Point[] pts, int from, int to, int dir) {
        ArrayList<Point> path = new ArrayList<>();
        int cur = from;
        for (int k = 0; k <= n; k++) {
            path.add(pts[cur]);
            if (cur == to) break;
            cur = (cur + dir + n) % n;
        }
        return path;
    }

    /**
     * Lines use fitLine's (vx, vy, px, py) form; returns null when the direction determinant is
     * below 1e-4 and otherwise clamps the crossing into [0, width] x [0, height].
     */
    public static final Point intersectLines(double width, double height, double[] a, double[] b) {
        // Cramer's rule: find t such that a.p + t*(AX,AY) == b.p + s*(BX,BY)
        double AX = a[0], AY = a[1], AOX = a[2], AOY = a[3];
        double BX = b[0], BY = b[1], BOX = b[2], BOY = b[3];
        // With unit direction vectors the determinant is the sine of the angle between lines; a
        // top line through (0, 10) along x and a right line through (90, 0) along y give det 1, t
        // = 90 and the point (90, 10).
        double det = AX * BY - AY * BX;
        if (Math.abs(det) < 1e-4) return null; // parallel
        double t = ((BOX - AOX) * BY - (BOY - AOY) * BX) / det;
        // Clamp to image bounds
        double x = RangesKt.coerceIn(AX * t + AOX, 0.0, width);
        double y = RangesKt.coerceIn(t * AY + AOY, 0.0, height);
        return new Point(x, y);
    }

    /**
     * Expects corners in top-left, top-right, bottom-right, bottom-left order and returns true
     * only when the quad is close to the image, convex, free of short sides and sharp angles, not
     * too lopsided, and not hugging all four borders.
     */
    public static boolean isValidQuad(Point[] quad, double width, double height) {
        if (quad.length != 4) return false;
        // Corners may lie up to 15 px outside the image.
        double margin = 15.0;
        double minSide = Math.min(width, height);

        for (Point p : quad) {
            if (p.x < -margin || p.y < -margin || p.x > width + margin || p.y > height + margin) {
                return false;
            }
        }

        int convexPos = 0;
        int convexNeg = 0;

        for (int i = 0; i < 4; i++) {
            Point p0 = quad[i];
            Point p1 = quad[(i + 1) % 4];
            Point p2 = quad[(i + 2) % 4];

            // Turn direction at p1; a convex quad turns the same way at every corner
            double cross = (p2.y - p1.y) * (p1.x - p0.x) - (p2.x - p1.x) * (p1.y - p0.y);
            // Near-collinear corners within the 0.001 tolerance count in neither total, so they
            // fail the same-sign test below.
            if (cross > 0.001) {
                convexPos++;
            } else if (cross < -0.001) {
                convexNeg++;
            }

            double side = Math.hypot(p1.x - p0.x, p1.y - p0.y);
            // Each side must be at least 8% of the shorter image side: 64 px for a 1000x800 image.
            if (side < minSide * 0.08) {
                return false;
            }

            double ux = p0.x - p1.x, uy = p0.y - p1.y;
            double vx = p2.x - p1.x, vy = p2.y - p1.y;
            double mag = Math.hypot(ux, uy) * Math.hypot(vx, vy);
            if (mag < 1e-6) return false;

            double cos = (ux * vx + uy * vy) / mag;
            cos = RangesKt.coerceIn(cos, -1.0, 1.0);
            double angle = Math.toDegrees(Math.acos(cos));
            // Interior angles must lie between 28 and 152 degrees.
            if (angle < 28.0 || angle > 152.0) {
                return false;
            }
        }

        // All four turns must share one sign, which accepts either winding direction.
        if (convexPos != 4 && convexNeg != 4) {
            return false;
        }

        double top = Math.hypot(quad[1].x - quad[0].x, quad[1].y - quad[0].y);
        double bottom = Math.hypot(quad[2].x - quad[3].x, quad[2].y - quad[3].y);
        double left = Math.hypot(quad[3].x - quad[0].x, quad[3].y - quad[0].y);
        double right = Math.hypot(quad[2].x - quad[1].x, quad[2].y - quad[1].y);

        // Opposite sides may differ in length by at most a factor of 3.4; lengths under 1 px are
        // treated as 1 to avoid division by zero.
        double widthRatio = Math.max(top, bottom) / Math.max(1.0, Math.min(top, bottom));
        if (widthRatio > 3.4) {
            return false;
        }

        double heightRatio = Math.max(left, right) / Math.max(1.0, Math.min(left, right));
        if (heightRatio > 3.4) {
            return false;
        }

        double aspect = ((top + bottom) * 0.5) / Math.max(1.0, (left + right) * 0.5);
        // The mean width over the mean height must lie between 0.2 and 5.
        if (aspect < 0.20 || aspect > 5.0) {
            return false;
        }

        // Reject quads that hug all four image borders
        double nearEdge = minSide * 0.006;
        // nearEdge is 0.6% of the shorter side (4.8 px for 800 px); a quad is rejected only when
        // all four of its sides run along the image borders.
        int edgeHits = 0;
        if (quad[0].x < nearEdge && quad[3].x < nearEdge) edgeHits++;
        if (quad[0].y < nearEdge && quad[1].y < nearEdge) edgeHits++;
        if (quad[1].x > width - nearEdge && quad[2].x > width - nearEdge) edgeHits++;
        if (quad[2].y > height - nearEdge && quad[3].y > height - nearEdge) edgeHits++;
        return edgeHits < 4;
    }

    /**
     * Throws IllegalArgumentException unless given exactly four points; sorts a copy with
     * CenterAngleComparator built from the centroid (y passed first), then rotates the order to
     * begin at the corner with the smallest x + y.
     */
    public static Point[] sortCornersClockwise(Point[] points) {
        if (points.length != 4) {
            throw new IllegalArgumentException("Expected exactly 4 points");
        }
        double cx = 0.0;
        for (Point p : points) cx += p.x;
        cx *= 0.25;
        double cy = 0.0;
        for (Point p : points) cy += p.y;
        CenterAngleComparator comp = new CenterAngleComparator(cy * 0.25, cx);
        // Sorting a copy leaves the caller's array in its original order.
        Point[] sorted = Arrays.copyOf(points, points.length);
        if (sorted.length > 1) {
            Arrays.sort(sorted, comp);
        }
        List<Point> ordered = Arrays.asList(sorted);

        // Start from the corner with the smallest x+y
        int topLeftIndex = 0;
        // Ties on x + y keep the earlier index, since the comparison is strict.
        double bestSum = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double sum = ordered.get(i).x + ordered.get(i).y;
            if (sum < bestSum) {
                bestSum = sum;
                topLeftIndex = i;
            }
        }

        Point[] out = new Point[4];
        for (int i = 0; i < 4; i++) {
            out[i] = ordered.get((topLeftIndex + i) % 4);
        }
        return out;
    }

    /**
     * Shoelace formula; the absolute value makes the result the same for either winding. The
     * square (0,0), (2,0), (2,2), (0,2) sums 0 + 4 + 4 + 0 = 8, giving area 4.
     */
    public static double polygonArea(Point[] poly) {
        double sum = 0.0;
        for (int i = 0; i < poly.length; i++) {
            Point p0 = poly[i];
            Point p1 = poly[(i + 1) % poly.length];
            sum += p0.x * p1.y - p1.x * p0.y;
        }
        return Math.abs(sum) * 0.5;
    }

    /**
     * Combines five scores weighted 0.35 coverage, 0.35 edge support, 0.15 corner squareness, 0.10
     * boundary contrast and 0.05 centring, which sum to 1, and clamps the result to 0..1.
     */
    public static double scoreQuad(Point[] quad, double coverage, Mat gradient, Mat smoothed, double width, double height) {
        double coverageScore;
        // Below 20% coverage the score is 1.5 x coverage (0.1 gives 0.15); from 20% to 94% it
        // rises from 0.6 to 1.0 (0.57 gives 0.8); above 94% it falls (0.97 gives 0.914).
        if (coverage < 0.20) {
            coverageScore = 1.5 * coverage;
        } else if (coverage <= 0.94) {
            coverageScore = (coverage - 0.20) / 0.74 * 0.40 + 0.60;
        } else {
            coverageScore = 0.95 - (coverage - 0.94) * 1.2;
        }
        coverageScore = RangesKt.coerceIn(coverageScore, 0.0, 1.0);

        double worstCos = 0.0;
        for (int i = 0; i < 4; i++) {
            Point p0 = quad[i];
            Point p1 = quad[(i + 1) % 4];
            Point p2 = quad[(i + 2) % 4];

            double v1x = p0.x - p1.x, v1y = p0.y - p1.y;
            double v2x = p2.x - p1.x, v2y = p2.y - p1.y;
            double mag = Math.hypot(v1x, v1y) * Math.hypot(v2x, v2y);
            double cos = Math.abs((v1x * v2x + v1y * v2y) / Math.max(1e-6, mag));
            if (cos > worstCos) {
                worstCos = cos;
            }
        }
        // worstCos is the largest |cos| over the four corners; right angles give 1.0, 60 or 120
        // degrees (|cos| 0.5) give 0.41, and |cos| of 0.85 or more gives 0.
        double rectScore = RangesKt.coerceIn(1.0 - worstCos / 0.85, 0.0, 1.0);

        int rows = gradient.rows();
        int cols = gradient.cols();
        int hit = 0;
        int probes = 0;

        double contrastSum = 0.0;
        int contrastCnt = 0;

        // Probe along each side: gradient strength on the line, brightness difference across it
        for (int edge = 0; edge < 4; edge++) {
            // Corners are taken in order, so side k runs from corner k to corner k + 1, wrapping
            // from the last to the first.
            Point p0 = quad[edge];
            Point p1 = quad[(edge + 1) % 4];
            double dx = p1.x - p0.x;
            double dy = p1.y - p0.y;
            double len = Math.max(1.0, Math.hypot(dx, dy));
            // (nx, ny) is the unit normal (-dy, dx) / len of the side.
            double ny = dx / len;
            double nx = -dy / len;

            // t runs from 3/24 to 21/24, giving 19 probes per side and 76 in all, skipping the
            // parts near the corners.
            for (int step = 3; step < 22; step++) {
                double t = step / 24.0;
                // Coordinates are clamped to 2..size-3 so the 5x5 window below stays inside the
                // image.
                int x = RangesKt.coerceIn(MathKt.roundToInt(dx * t + p0.x), 2, cols - 3);
                int y = RangesKt.coerceIn(MathKt.roundToInt(t * dy + p0.y), 2, rows - 3);
                double localMax = 0.0;

                for (int oy = -2; oy < 3; oy++) {
                    for (int ox = -2; ox < 3; ox++) {
                        double[] vals = gradient.get(y + oy, x + ox);
                        Double first;
                        // A missing value counts as 0; the probe is a hit when the strongest
                        // gradient in the 5x5 window reaches 18.
                        double mapped = vals != null && (first = ArraysKt.firstOrNull(vals)) != null ? first : 0.0;
                        if (mapped > localMax) localMax = mapped;
                    }
                }

                probes++;
                if (localMax >= 18.0) hit++;

                // Samples are taken 6 px to either side of the probe along the normal; missing
                // values default to 128.
                double offsetX = nx * 6.0;
                double offsetY = 6.0 * ny;
                int inXCoord = RangesKt.coerceIn(MathKt.roundToInt(x - offsetX), 0, cols - 1);
                int inYCoord = RangesKt.coerceIn(MathKt.roundToInt(y - offsetY), 0, rows - 1);
                int outXCoord = RangesKt.coerceIn(MathKt.roundToInt(x + offsetX), 0, cols - 1);
                int outYCoord = RangesKt.coerceIn(MathKt.roundToInt(y + offsetY), 0, rows - 1);

                double[] inVal = smoothed.get(inYCoord, inXCoord);
                Double inFirst;
                double inEdge = inVal != null && (inFirst = ArraysKt.firstOrNull(inVal)) != null ? inFirst : 128.0;

                double outEdge = 128.0;
                double[] outVal = smoothed.get(outYCoord, outXCoord);
                if (outVal != null) {
                    Double outFirst = ArraysKt.firstOrNull(outVal);
                    if (outFirst != null) {
                        outEdge = outFirst;
                    }
                }

                contrastSum += Math.abs(inEdge - outEdge);
                contrastCnt++;
            }
        }

        double edgeRatio = probes > 0 ? (double) hit / probes : 0.0;
        // Mean brightness difference across the sides, divided by 32 and capped at 1: a mean
        // difference of 16 gives 0.5.
        double boundaryContrast = contrastCnt > 0 ? RangesKt.coerceIn(contrastSum / contrastCnt / 32.0, 0.0, 1.0) : 0.0;

        double centerX = 0.0;
        for (Point point : quad) centerX += point.x;
        // The centroid is expressed as a fraction of the image size so the centring score ignores
        // resolution.
        centerX = centerX * 0.25 / width;

        double centerY = 0.0;
        for (Point point : quad) centerY += point.y;
        centerY = centerY * 0.25 / height;

        double dist = Math.hypot(centerX - 0.5, centerY - 0.5);
        // A centred quad scores 1; a centroid in an image corner (distance 0.707) scores 0.15.
        double centerScore = RangesKt.coerceIn(1.0 - dist * 1.2, 0.0, 1.0);

        // Example: coverage 0.8, edges 0.9, squareness 1.0, contrast 0.5 and centring 1.0 give
        // 0.28 + 0.315 + 0.15 + 0.05 + 0.05 = 0.845.
        double finalScore = centerScore * 0.05
                + (boundaryContrast * 0.1 + (0.15 * rectScore + (0.35 * coverageScore + edgeRatio * 0.35)));
        return RangesKt.coerceIn(finalScore, 0.0, 1.0);
    }

    /**
     * Expects corners in top-left, top-right, bottom-right, bottom-left order and returns a
     * perspective-corrected BGR Mat owned by the caller; throws IllegalArgumentException when the
     * quad's area is under 400 px².
     */
    public static Mat cropAndWarp(Mat bgr, Point[] polygon) {
        double area = polygonArea(polygon);
        if (area < 400.0) {
            throw new IllegalArgumentException("Degenerate crop quadrilateral (area too small: " + area + " px\u00b2).");
        }

        double top = Math.hypot(polygon[1].x - polygon[0].x, polygon[1].y - polygon[0].y);
        double bottom = Math.hypot(polygon[2].x - polygon[3].x, polygon[2].y - polygon[3].y);
        double left = Math.hypot(polygon[3].x - polygon[0].x, polygon[3].y - polygon[0].y);
        double right = Math.hypot(polygon[2].x - polygon[1].x, polygon[2].y - polygon[1].y);

        // Output size leans towards the longer of each pair of opposite sides: top 1000 and bottom
        // 900 give 142.5 + 850, rounded to 993; every output side is at least 64 px.
        int destWidth = Math.max(64, MathKt.roundToInt((top + bottom) * 0.5 * 0.15 + Math.max(top, bottom) * 0.85));
        int destHeight = Math.max(64, MathKt.roundToInt((left + right) * 0.5 * 0.15 + Math.max(left, right) * 0.85));

        // Source corners map onto the output rectangle's corners in the same order, so the corner
        // order sets the output orientation.
        Mat src = new MatOfPoint2f(polygon[0], polygon[1], polygon[2], polygon[3]);
        Mat dst = new MatOfPoint2f(
                new Point(0.0, 0.0),
                new Point(destWidth - 1.0, 0.0),
                new Point(destWidth - 1.0, destHeight - 1.0),
                new Point(0.0, destHeight - 1.0)
        );

        Mat transform = Imgproc.getPerspectiveTransform(src, dst);
        Mat warped = new Mat();
        try {
            // Bicubic interpolation; BORDER_REPLICATE fills any output pixel that maps outside the
            // source with the nearest edge pixel.
            Imgproc.warpPerspective(bgr, warped, transform, new Size(destWidth, destHeight), Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE);
        } finally {
            src.release();
            dst.release();
            transform.release();
        }
        return warped;
    }

    /**
     * Measures blur, brightness, contrast, glare and shadow spread on an input photo and returns
     * them in a HashMap with boolean flags and a list of user-facing warning strings.
     */
    public static HashMap assessImageQuality(Mat inputBgr) {
        Mat gray = new Mat();
        Mat laplacian = new Mat();
        MatOfDouble meanVal = new MatOfDouble();
        MatOfDouble stddev = new MatOfDouble();
        Mat hsv = new Mat();

        try {
            Imgproc.cvtColor(inputBgr, gray, Imgproc.COLOR_BGR2GRAY);

            // Blur variance is the square of the Laplacian's standard deviation; values under 55
            // flag the image as blurry.
            Imgproc.Laplacian(gray, laplacian, CvType.CV_64F);
            Core.meanStdDev(laplacian, meanVal, stddev);
            double[] lapArray = stddev.toArray();
            Number lapStdObj = ArraysKt.firstOrNull(lapArray);
            double lapStd = lapStdObj != null ? lapStdObj.doubleValue() : 0.0;
            double blurVariance = lapStdObj != null ? lapStd * lapStd : 0.0;

            // The meanVal and stddev Mats are reused, so the Laplacian statistics are overwritten
            // by those of the grey image.
            Core.meanStdDev(gray, meanVal, stddev);
            double[] meanArray = meanVal.toArray();
            Number meanObj = ArraysKt.firstOrNull(meanArray);
            double meanBrightness = meanObj != null ? meanObj.doubleValue() : 128.0;

            double[] stdDevArray = stddev.toArray();
            Number stdObj = ArraysKt.firstOrNull(stdDevArray);
            double contrastStd = stdObj != null ? stdObj.doubleValue() : 40.0;

            Imgproc.cvtColor(inputBgr, hsv, Imgproc.COLOR_BGR2HSV);
            List<Mat> hsvChannels = new ArrayList<>(3);
            Core.split(hsv, hsvChannels);
            Mat sat = hsvChannels.get(1);
            Mat val = hsvChannels.get(2);

            // Glare: very bright, nearly unsaturated pixels
            Mat glareMask = new Mat();
            // Glare pixels have brightness above 246 and saturation of 28 or less; a 9x9 erosion
            // removes small specks before they are counted.
            Mat whiteGlareMask = new Mat();
            Mat lowSaturationMask = new Mat();
            double W_GLARE = 246.0;
            double S_GLARE = 28.0;
            double glareFraction;
            try {
                Imgproc.threshold(val, whiteGlareMask, W_GLARE, 255.0, Imgproc.THRESH_BINARY);
                Imgproc.threshold(sat, lowSaturationMask, S_GLARE, 255.0, Imgproc.THRESH_BINARY_INV);
                Core.bitwise_and(whiteGlareMask, lowSaturationMask, glareMask);

                Mat glareKernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(9.0, 9.0));
                Imgproc.erode(glareMask, glareMask, glareKernel);
                glareKernel.release();

                // Fraction of all pixels, with the denominator held to at least 1.
                glareFraction = (double) Core.countNonZero(glareMask) / Math.max(1, inputBgr.rows() * inputBgr.cols());
            } finally {
                glareMask.release();
                whiteGlareMask.release();
                lowSaturationMask.release();
                // The split channels are freed here because hsvChannels is local to this step.
                for (Mat m : hsvChannels) {
                    m.release();
                }
            }

            // Mean brightness of a 4x4 grid of patches; spread between them indicates shadows
            int rows = gray.rows();
            // 16 patches, each 15% of a side, start at 15%, 32.5%, 50% and 67.5% along each axis:
            // a 1000 px side gives starts 150, 325, 500 and 675, each 150 px long.
            int cols = gray.cols();
            List<Double> patchAverages = new ArrayList<>(16);
            for (int rowIdx = 0; rowIdx < 4; rowIdx++) {
                for (int colIdx = 0; colIdx < 4; colIdx++) {
                    int startY = RangesKt.coerceIn((int) ((rowIdx * 0.175 + 0.15) * rows), 0, rows - 2);
                    int startX = RangesKt.coerceIn((int) ((colIdx * 0.175 + 0.15) * cols), 0, cols - 2);
                    int patchH = Math.max(1, Math.min((int) (rows * 0.15), rows - startY));
                    int patchW = Math.max(1, Math.min((int) (cols * 0.15), cols - startX));

                    Rect patchRoi = new Rect(startX, startY, patchW, patchH);
                    Mat patchRoiMat = gray.submat(patchRoi);
                    Scalar patchMean = Core.mean(patchRoiMat);
                    patchAverages.add(patchMean.val[0]);
                    patchRoiMat.release();
                }
            }
            if (patchAverages.size() > 1) {
                Collections.sort(patchAverages);
            }

            // Spread is the second-highest patch mean minus the second-lowest, ignoring one
            // extreme at each end; it is computed only when 4 or more patches exist.
            double shadowSpread = 0.0;
            if (patchAverages.size() >= 4) {
                shadowSpread = patchAverages.get(patchAverages.size() - 2) - patchAverages.get(1);
            }

            List<String> warnings = new ArrayList<>();
            boolean isBlurry = blurVariance < 55.0;
            boolean isLowLight = meanBrightness < 60.0;
            // Glare is flagged only when over 12% of pixels qualify and mean brightness is under
            // 210.
            boolean hasGlare = (glareFraction > 0.12) && (meanBrightness < 210.0);
            boolean hasUnevenShadow = shadowSpread > 55.0;

            if (isBlurry) {
                warnings.add("Image appears blurry. Hold the device steady and tap to focus.");
            }
            if (isLowLight) {
                warnings.add("Low lighting detected. Enable flash or move to a brighter area.");
            }
            if (hasGlare) {
                warnings.add("Surface glare detected. Tilt the camera slightly to reduce reflections.");
            }
            if (hasUnevenShadow) {
                warnings.add("Uneven shadows detected. Shadow suppression will be applied automatically.");
            }

            // Values are boxed into a raw HashMap under the string keys shown.
            return MapsKt.hashMapOf(new Pair[]{
                new Pair<>("blurVariance", blurVariance),
                new Pair<>("meanBrightness", meanBrightness),
                new Pair<>("contrastStd", contrastStd),
                new Pair<>("glareFraction", glareFraction),
                new Pair<>("shadowSpread", shadowSpread),
                new Pair<>("isBlurry", isBlurry),
                new Pair<>("isLowLight", isLowLight),
                new Pair<>("hasGlare", hasGlare),
                new Pair<>("hasUnevenShadow", hasUnevenShadow),
                new Pair<>("warnings", warnings)
            });
        } finally {
            gray.release();
            laplacian.release();
            meanVal.release();
            stddev.release();
            hsv.release();
        }
    }

    /**
     * Measures a processed output the same way and echoes stage under the key mode; passed is true
     * only when no warning was added.
     */
    public static HashMap assessOutputQuality(Mat outBgr, String stage) {
        Mat gray = new Mat();
        Mat laplacian = new Mat();
        MatOfDouble meanVal = new MatOfDouble();
        MatOfDouble stddev = new MatOfDouble();
        Mat whiteClipMask = new Mat();
        Mat blackClipMask = new Mat();

        try {
            int width = outBgr.cols();
            int height = outBgr.rows();
            // Three-channel input is converted to grey; any other input is copied as is and
            // assumed to be single-channel.
            if (outBgr.channels() == 3) {
                Imgproc.cvtColor(outBgr, gray, Imgproc.COLOR_BGR2GRAY);
            } else {
                outBgr.copyTo(gray);
            }

            Core.meanStdDev(gray, meanVal, stddev);
            Double meanObj = ArraysKt.firstOrNull(meanVal.toArray());
            double meanBrightness = meanObj != null ? meanObj : 0.0;
            Double stdObj = ArraysKt.firstOrNull(stddev.toArray());
            double contrastStd = stdObj != null ? stdObj : 0.0;

            Imgproc.Laplacian(gray, laplacian, CvType.CV_64F);
            Core.meanStdDev(laplacian, meanVal, stddev);
            Double lapObj = ArraysKt.firstOrNull(stddev.toArray());
            double sharpness = 0.0;
            if (lapObj != null) {
                double lapStd = lapObj;
                sharpness = lapStd * lapStd;
            }

            // Held to at least 1 so an empty image does not divide by zero.
            double totalPixels = Math.max(1, width * height);
            // White clipping counts grey values above 252; black clipping counts values of 5 or
            // less.
            Imgproc.threshold(gray, whiteClipMask, 252.0, 255.0, Imgproc.THRESH_BINARY);
            Imgproc.threshold(gray, blackClipMask, 5.0, 255.0, Imgproc.THRESH_BINARY_INV);
            double whiteClip = Core.countNonZero(whiteClipMask) / totalPixels;
            double blackClip = Core.countNonZero(blackClipMask) / totalPixels;

            List<String> warnings = new ArrayList<>();
            boolean abnormallySmall = (width < 100) || (height < 100);
            boolean lowResolution = Math.min(width, height) < 200;
            // Contrast under 3.5 or more than 99.3% clipped white flags the page as nearly blank.
            boolean blankOrOverWhitened = (contrastStd < 3.5) || (whiteClip > 0.993);
            boolean darkClipping = blackClip > 0.85;
            boolean isBlurryOutput = sharpness < 40.0;

            // The else-if reports at most one of the two size warnings, the more severe first.
            if (abnormallySmall) {
                warnings.add("Output dimensions (" + width + "\u00d7" + height + ") are abnormally small. Check corner selection.");
            } else if (lowResolution) {
                warnings.add("Low output resolution (" + width + "\u00d7" + height + "). Small text may be hard to read.");
            }
            if (blankOrOverWhitened) {
                warnings.add("Processed page appears nearly blank or excessively whitened.");
            }
            if (darkClipping) {
                warnings.add("Processed page has excessive dark clipping.");
            }
            if (isBlurryOutput) {
                warnings.add("Processed text sharpness is low. Consider retaking the capture.");
            }

            return MapsKt.hashMapOf(new Pair[]{
                new Pair<>("width", width),
                new Pair<>("height", height),
                new Pair<>("meanBrightness", meanBrightness),
                new Pair<>("contrastStd", contrastStd),
                new Pair<>("sharpnessVariance", sharpness),
                new Pair<>("whiteClipFraction", whiteClip),
                new Pair<>("blackClipFraction", blackClip),
                new Pair<>("isBlankOrOverWhitened", blankOrOverWhitened),
                new Pair<>("isLowResolution", lowResolution),
                new Pair<>("isBlurryOutput", isBlurryOutput),
                new Pair<>("passed", warnings.isEmpty()),
                new Pair<>("warnings", warnings),
                new Pair<>("mode", stage)
            });
        } finally {
            gray.release();
            laplacian.release();
            meanVal.release();
            stddev.release();
            whiteClipMask.release();
            blackClipMask.release();
        }
    }

    /**
     * Mean of top and bottom over the mean of left and right, with a 1 px floor: sides 1000, 900,
     * 1400 and 1300 give 950 / 1350, about 0.704.
     */
    public static double computeAspectRatio(Point[] quad) {
        double topLen = Math.hypot(quad[1].x - quad[0].x, quad[1].y - quad[0].y);
        double bottomLen = Math.hypot(quad[2].x - quad[3].x, quad[2].y - quad[3].y);
        double leftLen = Math.hypot(quad[3].x - quad[0].x, quad[3].y - quad[0].y);
        double rightLen = Math.hypot(quad[2].x - quad[1].x, quad[2].y - quad[1].y);
        return (topLen + bottomLen) * 0.5 / Math.max(1.0, (leftLen + rightLen) * 0.5);
    }

    /**
     * Rejects missing files and those under 16 bytes, then compares the first bytes with the
     * signature of a PNG or JPEG; any other extension passes, and an I/O error is rethrown
     * unchecked through sneakyThrow.
     */
    public static boolean isImageFileValid(File file, String extension) {
        try {
            if (!file.exists() || file.length() < 16L) {
                return false;
            }
            byte[] header = new byte[8];
            FileInputStream fis = new FileInputStream(file);
            int read;
            try {
                // A single read can return fewer than 8 bytes; that case returns false below.
                read = fis.read(header);
            } catch (Throwable th) {
                // closeFinally closes the stream, keeping any close failure with the original
                // error, which is then rethrown.
                CloseableKt.closeFinally(fis, th);
                throw th;
            }
            fis.close();
            if (read < 8) {
                return false;
            }
            // Check the magic bytes for the claimed format
            String normalizedExt = extension.toLowerCase(Locale.ROOT);
            // Lower-casing with Locale.ROOT keeps the switch independent of device locale, so
            // "JPG" matches "jpg".
            switch (normalizedExt) {
                case "png":
                    return header[0] == (byte) 0x89 && header[1] == 0x50 && header[2] == 0x4E && header[3] == 0x47;
                case "jpg":
                case "jpeg":
                    return header[0] == (byte) 0xFF && header[1] == (byte) 0xD8 && header[2] == (byte) 0xFF;
                default:
                    return true;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the first element with the smallest key, so ties keep the earliest point, or null
     * for an empty array.
     */
    private static Point minByStat(Point[] points, final java.util.function.ToDoubleFunction<Point> keySelector) {
        if (points.length == 0) return null;
        Point best = points[0];
        double bestVal = keySelector.applyAsDouble(best);
        for (Point p : points) {
            double val = keySelector.applyAsDouble(p);
            if (Double.compare(val, bestVal) < 0) {
                bestVal = val;
                best = p;
            }
        }
        return best;
    }

    /**
     * Returns the first element with the largest key, so ties keep the earliest point, or null for
     * an empty array.
     */
    private static Point maxByStat(Point[] points, final java.util.function.ToDoubleFunction<Point> keySelector) {
        if (points.length == 0) return null;
        Point best = points[0];
        double bestVal = keySelector.applyAsDouble(best);
        for (Point p : points) {
            double val = keySelector.applyAsDouble(p);
            if (Double.compare(val, bestVal) > 0) {
                bestVal = val;
                best = p;
            }
        }
        return best;
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable passes through unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}

/*
 * Each job here hands its work to replyWith, which runs it on Dispatchers.IO, waits for it without
 * blocking the caller, and then answers the MethodChannel.Result on the caller's context: a
 * returned value becomes success and a thrown exception becomes an error carrying the job's own
 * code. The image jobs load through PageImageProcessor.readImageFile, encode with OpenCV, and
 * release their native Mats in finally blocks whether or not encoding worked. saveToDownloads
 * tries MediaStore on Android 10 and later, then falls back to plain file copies. Every success
 * value is a plain map of strings and numbers, or whatever the delegated work returns.
 */
package unnamed

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.garnetor.utility.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.imgcodecs.Imgcodecs
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// The work behind DocumentChannelHandler's channels: each runs off the main thread and replies on
// it. A cancel raised through checkCancelled replies PROCESSING_CANCELLED, any other failure the
// job's own code.

private suspend fun replyWith(
    result: MethodChannel.Result,
    code: String,
    describe: (Exception) -> String? = { it.message },
    work: suspend CoroutineScope.() -> Any?,
) {
    // withContext runs work on the IO pool and hands its value back on the caller's dispatcher, so
    // the result is answered from there and not from an IO thread.
    val value = try {
        withContext(Dispatchers.IO, work)
    } catch (e: CancellationException) {
        // A cancelled coroutine, such as one whose scope has ended, must stay cancelled and get no
        // reply; the Exception branch below would otherwise report it as a job failure.
        throw e
    } catch (e: InterruptedException) {
        // An InterruptedException always replies PROCESSING_CANCELLED, whatever code the job
        // passed in.
        result.error("PROCESSING_CANCELLED", e.message, null)
        return
    } catch (e: Exception) {
        // describe lets a job reshape the text sent to Dart; the default passes e.message through
        // unchanged, and that may be null.
        result.error(code, describe(e), null)
        return
    }
    // success is called outside the try, so an exception thrown by success itself is never turned
    // into a second, error reply.
    result.success(value)
}

internal suspend fun saveToGallery(result: MethodChannel.Result, activity: MainActivity, filePath: String, fileName: String) =
    replyWith(result, "SAVE_FAILED") {
        suspendCoroutineUninterceptedOrReturn { continuation ->
            ImageSaveCoroutine(activity, filePath, fileName, continuation).invoke(this, continuation)
        }
    }

internal suspend fun saveToDownloads(
    result: MethodChannel.Result,
    activity: MainActivity,
    filePath: String,
    fileName: String,
    mimeType: String,
) = replyWith(result, "SAVE_FAILED") {
    val sourceFile = File(filePath)
    // A missing source fails the job with SAVE_FAILED before any MediaStore row is created.
    if (!sourceFile.exists()) throw Exception("Source file does not exist: $filePath")
    // savedPath stays null unless the MediaStore route completes, and null is what selects the
    // file-copy fallback at the end.
    var savedPath: String? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/")
            // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are written;
            // the update below clears it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = activity.contentResolver
        val uri = try {
            // If the insert returns null, it is retried once without IS_PENDING. An exception from
            // either insert leaves uri null, so the copy fallback runs.
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: run {
                values.remove(MediaStore.MediaColumns.IS_PENDING)
                resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            }
        } catch (e: Exception) {
            null
        }
        if (uri != null) {
            try {
                val output = resolver.openOutputStream(uri) ?: throw Exception("Failed to open output stream for Downloads")
                // use closes both streams even when copyTo throws.
                output.use { stream -> FileInputStream(sourceFile).use { it.copyTo(stream) } }
                try {
                    // A failure to clear the pending flag is ignored, and the copy still counts as
                    // saved.
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                } catch (e: Exception) {
                }
                // This prefers the path the activity resolves for the new uri. Failing that, it
                // reports where the file would sit in public Downloads under its display name.
                savedPath = activity.getExternalPathForUri(uri)
                    ?: File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).absolutePath
            } catch (e: Exception) {
                // Any failure after the row exists deletes the row, so no empty or partial entry
                // is left. savedPath stays null, so the copy fallback runs.
                try {
                    resolver.delete(uri, null, null)
                } catch (ignored: Exception) {}
            }
        }
    }
    // This path runs below Android 10, or when MediaStore failed. It copies into public Downloads
    // first; if that throws, it copies into the app's own external Downloads folder, or filesDir
    // when that folder is null. An exception from this last copy fails the job.
    savedPath ?: try {
        copyInto(sourceFile, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
    } catch (e: Exception) {
        copyInto(sourceFile, activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: activity.filesDir, fileName)
    }
}

private fun copyInto(source: File, directory: File, fileName: String): String {
    // The result of mkdirs is not checked: a folder that cannot be made shows up as copyTo's
    // exception instead.
    if (!directory.exists()) directory.mkdirs()
    val destination = File(directory, fileName)
    // An existing file of the same name is replaced rather than failing the copy.
    source.copyTo(destination, overwrite = true)
    return destination.absolutePath
}

internal suspend fun detectDocument(result: MethodChannel.Result, imagePath: String) =
    replyWith(result, "DETECTION_FAILED") { SuspendTaskLambda(3, imagePath).invoke(this) }

internal suspend fun normalizeOrientation(result: MethodChannel.Result, inputPath: String, outputPath: String) =
    replyWith(result, "NORMALIZE_FAILED") {
        // The image comes back already upright (the channel test checks EXIF orientations), so
        // writing its pixels out makes that orientation permanent.
        val image = PageImageProcessor.readImageFile(inputPath)
        try {
            File(outputPath).parentFile?.mkdirs()
            // imwrite reports failure by returning false rather than throwing, hence the explicit
            // check.
            if (!Imgcodecs.imwrite(outputPath, image)) throw IllegalStateException("Failed to write image to $outputPath")
            // width and height describe the upright image: a 1200 x 1600 photo tagged orientation
            // 6 is reported as 1600 x 1200.
            mapOf("outputPath" to outputPath, "width" to image.cols(), "height" to image.rows())
        } finally {
            image.release()
        }
    }

internal suspend fun processDocumentPage(
    result: MethodChannel.Result,
    inputPath: String,
    outputPath: String,
    warpedOutputPath: String?,
    corners: List<Map<String, Double>>?,
    rotationDegrees: Int,
    mode: String,
    jpegQuality: Int,
    skipWarp: Boolean,
) = replyWith(result, "PROCESSING_FAILED") {
    ImageProcessingLambda(inputPath, outputPath, warpedOutputPath, corners, rotationDegrees, mode, jpegQuality, skipWarp).invoke()
}

internal suspend fun exportImage(result: MethodChannel.Result, sourcePath: String, outputPath: String, format: String, jpegQuality: Int) =
    replyWith(result, "EXPORT_FAILED") {
        // Any format other than "png", in any letter case, is encoded as JPEG.
        val png = format.equals("png", ignoreCase = true)
        val image = PageImageProcessor.readImageFile(sourcePath)
        val encoded = MatOfByte()
        // PNG is written at compression level 3; JPEG uses the caller's quality, which OpenCV
        // takes on a 0 to 100 scale.
        val params = if (png) MatOfInt(Imgcodecs.IMWRITE_PNG_COMPRESSION, 3) else MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, jpegQuality)
        try {
            if (!Imgcodecs.imencode(if (png) ".png" else ".jpg", image, encoded, params)) {
                throw IllegalStateException("Failed to encode image as $format")
            }
            val output = File(outputPath)
            output.parentFile?.mkdirs()
            // writeBytes replaces whatever file was already at outputPath.
            output.writeBytes(encoded.toArray())
            // The written file's header is read back; on a mismatch the file is deleted, so no bad
            // export stays on disk.
            if (!PageImageProcessor.isImageFileValid(output, if (png) "png" else "jpg")) {
                output.delete()
                throw IllegalStateException("Exported file failed format header verification: $outputPath")
            }
            mapOf("outputPath" to outputPath, "fileSizeBytes" to output.length())
        } finally {
            image.release()
            encoded.release()
            params.release()
        }
    }

internal suspend fun deliverInitialFile(result: MethodChannel.Result, activity: MainActivity) =
    replyWith(result, "FILE_IMPORT_FAILED", MainActivity::friendlyErrorMessage) {
        ActivityIntentLambda(activity).invoke(this)
    }

/*
 * Routes Flutter method-channel calls to native Android work, with the group of methods fixed by
 * kind: 0 saves files to the gallery or downloads, 1 drives OpenCV page scanning through
 * PageImageProcessor, 2 toggles FLAG_SECURE on the activity window, and any other value hands over
 * an incoming file. Arguments are read and checked on the calling thread, and a missing required
 * path is answered at once with INVALID_ARGS. Valid requests launch a coroutine in activity.scope
 * and pass the Result to the launched function so the reply can come after the work. Unknown
 * method names get notImplemented.
 */
package unnamed

import android.view.WindowManager
import com.garnetor.utility.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import org.opencv.core.Core

/**
 * Serves one of several method channels of [MainActivity]; [kind] selects which one.
 */
class DocumentChannelHandler(
    val activity: MainActivity,
    val kind: Int
) : MethodChannel.MethodCallHandler {
    /**
     * kind is a val, so a given handler instance always answers the same group of methods, and
     * every kind outside 0 to 2, including negatives, falls into the last branch.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
                val scope = activity.scope
                when (call.method) {
                    "saveToGallery" -> {
                        val filePath = call.argument<String>("filePath")
                        // Without fileName, a name is built from the current milliseconds with a
                        // .png ending, so a call at 1700000000000 ms gets a name ending in
                        // _1700000000000.png.
                        val fileName = call.argument<String>("fileName")
                            ?: "GarneTor_${System.currentTimeMillis()}.png"
                        // The save runs later inside activity.scope, while a null filePath is
                        // answered immediately and nothing is launched.
                        if (filePath != null) scope.launch { saveToGallery(result, activity, filePath, fileName) }
                        else result.error("INVALID_ARGS", "filePath cannot be null", null)
                    }
                    "saveToDownloads" -> {
                        val filePath = call.argument<String>("filePath")
                        val fileName = call.argument<String>("fileName")
                            ?: "GarneTor_${System.currentTimeMillis()}.pdf"
                        // The mimeType default matches the .pdf default name, so a caller saving
                        // another file type should pass both fileName and mimeType.
                        val mimeType = call.argument<String>("mimeType") ?: "application/pdf"
                        if (filePath != null) scope.launch { saveToDownloads(result, activity, filePath, fileName, mimeType) }
                        else result.error("INVALID_ARGS", "filePath cannot be null", null)
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> {
                val scope = activity.scope
                when (call.method) {
                    "getOpenCvStatus" -> {
                        val ready = PageImageProcessor.initOpenCv()
                        // The version is Core.VERSION only if initOpenCv reports success,
                        // otherwise "unavailable", and offline is always true.
                        result.success(mapOf("ready" to ready, "version" to if (PageImageProcessor.initOpenCv()) Core.VERSION else "unavailable", "offline" to true))
                    }
                    "checkScannerAvailability" -> result.success(PageImageProcessor.initOpenCv())
                    "cancelProcessing" -> {
                        // This only sets the shared flag in PageImageProcessor and answers true at
                        // once, whether or not any processing is running.
                        PageImageProcessor.cancelRequested.set(true)
                        result.success(true)
                    }
                    "detectDocument" -> {
                        val imagePath = call.argument<String>("imagePath")
                        when {
                            // isNullOrBlank rejects null, an empty string and whitespace-only
                            // paths such as "  ".
                            imagePath.isNullOrBlank() -> result.error("INVALID_ARGS", "imagePath is required", null)
                            else -> scope.launch { detectDocument(result, imagePath) }
                        }
                    }
                    "normalizeOrientation" -> {
                        val inputPath = call.argument<String>("inputPath")
                        // Without outputPath the input path is used as the output path too.
                        val outputPath = call.argument<String>("outputPath") ?: inputPath
                        when {
                            inputPath.isNullOrBlank() || outputPath.isNullOrBlank() -> result.error("INVALID_ARGS", "inputPath is required", null)
                            else -> scope.launch { normalizeOrientation(result, inputPath, outputPath) }
                        }
                    }
                    "processDocumentPage" -> {
                        val inputPath = call.argument<String>("inputPath")
                        val outputPath = call.argument<String>("outputPath")
                        val warpedOutputPath = call.argument<String>("warpedOutputPath")
                        val corners = call.argument<List<Map<String, Any?>>>("corners")
                        // Defaults when an argument is absent are rotation 0, mode "color",
                        // quality 95 and skipWarp false, while warpedOutputPath and corners are
                        // passed on as null.
                        val rotationDegrees = call.argument<Int>("rotationDegrees") ?: 0
                        val mode = call.argument<String>("mode") ?: "color"
                        val jpegQuality = call.argument<Int>("jpegQuality") ?: 95
                        val skipWarp = call.argument<Boolean>("skipWarp") ?: false
                        when {
                            inputPath.isNullOrBlank() || outputPath.isNullOrBlank() -> result.error("INVALID_ARGS", "inputPath and outputPath are required", null)
                            else -> {
                                // Each corner is reduced to Double x and y, accepting any Number
                                // from Dart, so {"x": 12, "y": 3.5} becomes x=12.0, y=3.5. Missing
                                // or non-numeric values become 0.0, other keys are dropped and a
                                // null corners list stays null.
                                val normalizedCorners = corners?.map { mapOf("x" to ((it["x"] as? Number)?.toDouble() ?: 0.0), "y" to ((it["y"] as? Number)?.toDouble() ?: 0.0)) }
                                scope.launch { processDocumentPage(result, inputPath, outputPath, warpedOutputPath, normalizedCorners, rotationDegrees, mode, jpegQuality, skipWarp) }
                            }
                        }
                    }
                    "exportImage" -> {
                        val sourcePath = call.argument<String>("sourcePath")
                        val outputPath = call.argument<String>("outputPath")
                        val format = call.argument<String>("format") ?: "jpg"
                        // The default quality here is 92, not the 95 used by processDocumentPage.
                        val jpegQuality = call.argument<Int>("jpegQuality") ?: 92
                        when {
                            sourcePath.isNullOrBlank() || outputPath.isNullOrBlank() -> result.error("INVALID_ARGS", "sourcePath and outputPath are required", null)
                            else -> scope.launch { exportImage(result, sourcePath, outputPath, format, jpegQuality) }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            2 -> {
                when (call.method) {
                    "enableSecureScreen" -> {
                        // Flutter invokes handlers on the platform main thread, so the window
                        // flags can be changed directly without launching a coroutine.
                        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        result.success(true)
                    }
                    "disableSecureScreen" -> {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                when (call.method) {
                    "getInitialFileIntent" -> {
                        // A cached incoming file takes priority over a stored import error.
                        val cachedParams = activity.pendingIncomingPdf
                        when {
                            cachedParams != null -> {
                                // It is cleared before replying so the same file is delivered only
                                // once.
                                activity.pendingIncomingPdf = null
                                result.success(cachedParams)
                            }
                            activity.lastImportError != null -> {
                                // The value of lastImportError is sent as the error message. It is
                                // then cleared so the error is reported only once.
                                val lastError = activity.lastImportError!!
                                activity.lastImportError = null
                                result.error("FILE_IMPORT_FAILED", lastError, null)
                            }
                            else -> activity.scope.launch { deliverInitialFile(result, activity) }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}

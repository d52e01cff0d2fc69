/*
 * Copies files that other apps hand over through VIEW or SEND intents into a private cache folder
 * under a content-hash name, and registers four Flutter method channels whose handlers each
 * receive this activity. configureFlutterEngine handles the launch intent and onNewIntent handles
 * later ones: both run copyIncomingFile on the IO dispatcher from a main-thread coroutine scope.
 * On success they store the resulting path, name and MIME map in pendingIncomingPdf. On failure
 * they store a readable message in lastImportError. onDestroy sets the shared processing cancel
 * flag and cancels the scope.
 */
package com.garnetor.utility

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.DocumentChannelHandler
import unnamed.PageImageProcessor
import unnamed.ProcessingLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.regex.Pattern

/**
 * Declares the native platform channels used by the Flutter app.
 */
class MainActivity : FlutterActivity() {
    val storageChannelName = "com.garnetor.utility/storage"
    val documentScannerChannelName = "com.garnetor.utility/document_scanner"
    val appIntentChannelName = "com.garnetor.utility/app_intent"
    val secureScreenChannelName = "com.garnetor.utility/secure_screen"
    /**
     * 256 MiB, i.e. 268,435,456 bytes. The limit is checked against bytes actually read while
     * copying, not against any size the sender declares.
     */
    val maxFileSizeBytes: Long = 256L * 1024L * 1024L
    /**
     * Assigned in configureFlutterEngine; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appIntentChannel: MethodChannel

    // Details of a file received through an intent, held for the Dart side.
    var pendingIncomingPdf: Map<String, String>? = null
    /**
     * Written only on a failed import; nothing here clears it after a later successful one.
     */
    var lastImportError: String? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and the Main
     * dispatcher means the field assignments after withContext happen on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Joins MediaStore's RELATIVE_PATH and DISPLAY_NAME by plain concatenation under the external
     * storage root. For example, "Download/" and "a.pdf" give <root>/Download/a.pdf. It returns
     * null when there is no row, a column is missing, a value is null, or anything throws.
     */
    fun getExternalPathForUri(uri: Uri): String? {
        val columns = arrayOf(
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH
        )
        return try {
            val cursor = contentResolver.query(uri, columns, null, null, null) ?: return null
            cursor.use {
                if (it.moveToFirst()) {
                    val nameIdx = it.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    val pathIdx = it.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                    if (nameIdx >= 0 && pathIdx >= 0) {
                        val name = it.getString(nameIdx)
                        val relativePath = it.getString(pathIdx)
                        if (name != null && relativePath != null) {
                            File(Environment.getExternalStorageDirectory(), relativePath + name).absolutePath
                        } else null
                    } else null
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }


    /**
     * Configures the Flutter engine and its method channel handlers.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Runs before any channel is registered, so it precedes every call arriving from Dart.
        PageImageProcessor.initOpenCv()

        // All four handlers are built the same way and differ only in the integer passed alongside
        // the activity.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, storageChannelName)
            .setMethodCallHandler(DocumentChannelHandler(this, 0))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, documentScannerChannelName)
            .setMethodCallHandler(DocumentChannelHandler(this, 1))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, secureScreenChannelName)
            .setMethodCallHandler(DocumentChannelHandler(this, 2))

        // Only this channel is kept in a field; the other three are registered and not referenced
        // again.
        appIntentChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, appIntentChannelName)
        appIntentChannel.setMethodCallHandler(DocumentChannelHandler(this, 3))

        // Handles the intent that launched the activity. A non-file intent makes copyIncomingFile
        // return null, which is assigned as is.
        scope.launch {
            try {
                pendingIncomingPdf = withContext(Dispatchers.IO) {
                    copyIncomingFile(this@MainActivity, intent)
                }
            } catch (e: Exception) {
                // The same mapped message is both stored for the Dart side and logged.
                lastImportError = friendlyErrorMessage(e)
                ProcessingLog.e(friendlyErrorMessage(e))
            }
        }
    }

    /**
     * Cancels any in-flight background work when the activity is torn down.
     */
    override fun onDestroy() {
        // The flag is raised before the scope is cancelled, so image processing that polls it is
        // told to stop as well.
        PageImageProcessor.cancelRequested.set(true)
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Handles "Open in app" intents delivered while the activity is already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this one rather than the
        // launch intent.
        setIntent(intent)
        scope.launch {
            try {
                val incoming = withContext(Dispatchers.IO) {
                    copyIncomingFile(this@MainActivity, intent)
                }
                // Unlike the launch path, a null result leaves any earlier pending file in place.
                if (incoming != null) pendingIncomingPdf = incoming
            } catch (e: Exception) {
                lastImportError = friendlyErrorMessage(e)
                ProcessingLog.e(friendlyErrorMessage(e))
            }
        }
    }

    companion object {
        /** Copies a file received through a VIEW or SEND intent into the app cache. */
        fun copyIncomingFile(activity: MainActivity, intent: Intent?): Map<String, String>? {
            // Only VIEW and SEND intents are handled; any other action, or a null intent, yields
            // null without touching storage.
            if (intent == null) return null
            val action = intent.action
            if (action != Intent.ACTION_VIEW && action != Intent.ACTION_SEND) return null

            // Extract URI
            val incomingUri: Uri? = intent.data
                ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

            // The intent's data URI takes precedence over EXTRA_STREAM; with neither there is
            // nothing to copy.
            if (incomingUri == null) return null

            // Get display name
            var displayName: String? = null
            // The display name is queried only for content URIs; other schemes fall straight back
            // to the last path segment.
            if (incomingUri.scheme == ContentResolver.SCHEME_CONTENT) {
                val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
                val cursor = activity.contentResolver.query(incomingUri, projection, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (idx >= 0) displayName = it.getString(idx)
                    }
                }
            }
            // Falls back in order: a non-empty display name, then a non-empty last path segment,
            // then Document_<millis>.pdf.
            val originalName: String = displayName
                ?.takeIf { name -> name.isNotEmpty() }
                ?: incomingUri.lastPathSegment
                    ?.takeIf { name -> name.isNotEmpty() }
                ?: "Document_${System.currentTimeMillis()}.pdf"

            // Prepare private directory
            val incomingDir = File(activity.cacheDir, "OneTap_Incoming")
            if (!incomingDir.exists()) incomingDir.mkdirs()

            val freeSpace = incomingDir.usableSpace
            // Requires at least 10 MiB (10,485,760 bytes) free before copying. For example,
            // 5,242,880 bytes free throws with "5120KB free".
            if (freeSpace < 10L * 1024L * 1024L) {
                throw IOException("Insufficient storage space available (${freeSpace / 1024L}KB free)")
            }

            // Sanitize name
            val illegalPattern = Pattern.compile("[/\\\\:*?\"<>|]")
            // Each of / \ : * ? " < > | becomes an underscore, so "a/b:c.pdf" becomes "a_b_c.pdf".
            // Only the cache file name uses this; the returned fileName keeps the original.
            val safeName = illegalPattern.matcher(originalName).replaceAll("_")

            // Temporary file for the copy
            val tmpName = "incoming_${System.currentTimeMillis()}.part"
            // Data goes to a .part file first, so the final name can be chosen only after the
            // whole content has been hashed.
            val tmpFile = File(incomingDir, tmpName)
            val digest = MessageDigest.getInstance("SHA-256")

            try {
                // Stream copy + hash in single pass
                val inputStream = activity.contentResolver.openInputStream(incomingUri)
                    ?: throw IOException("Cannot read the selected file.")

                var totalBytesRead = 0L
                inputStream.use { input ->
                    BufferedOutputStream(FileOutputStream(tmpFile), 8192).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        // Each chunk is counted before it is hashed or written. Once the running
                        // total passes the limit, an IOException is thrown, and the catch below
                        // deletes the partial file.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            totalBytesRead += bytesRead
                            if (totalBytesRead > activity.maxFileSizeBytes) {
                                throw IOException("File is too large to open (max ${activity.maxFileSizeBytes / 1048576L} MB)")
                            }
                            digest.update(buffer, 0, bytesRead)
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                }
            } catch (e: SecurityException) {
                try { tmpFile.delete() } catch (_: Exception) {}
                throw SecurityException("Permission denied for the selected file.", e)
            } catch (e: IOException) {
                try { tmpFile.delete() } catch (_: Exception) {}
                throw e
            }

            // Deterministic naming based on content
            val hashStr = digest.digest().joinToString("") { byte -> "%02x".format(byte) }.take(16)
            val dotIdx = safeName.lastIndexOf('.')
            // The hash goes before the last dot, so "scan.pdf" becomes "scan_<hash>.pdf". Because
            // the check is dotIdx > 0, ".pdf" has no extension and becomes ".pdf_<hash>".
            val finalCopyName = if (dotIdx > 0) {
                "${safeName.substring(0, dotIdx)}_$hashStr${safeName.substring(dotIdx)}"
            } else {
                "${safeName}_$hashStr"
            }

            val finalFile = File(incomingDir, finalCopyName)
            val finalPath: String

            // The same sanitized name with the same content maps to the same file, which is
            // reused. The same content under a different name gets a separate file.
            if (finalFile.exists()) {
                // Same content is already cached; drop the temporary copy
                try { tmpFile.delete() } catch (_: Exception) {}
                finalPath = finalFile.absolutePath
            } else {
                // A failed rename is reported as null rather than an exception, so callers leave
                // lastImportError unchanged.
                if (!tmpFile.renameTo(finalFile)) {
                    try { tmpFile.delete() } catch (_: Exception) {}
                    ProcessingLog.e("Failed to store the file in the app cache.")
                    return null
                }
                finalPath = finalFile.absolutePath
            }

            // MIME type
            val mimeType = intent.type
                ?: activity.contentResolver.getType(incomingUri)
                ?: "application/octet-stream"

            // The intent's declared type wins over the resolver's type, with
            // application/octet-stream as the last resort.
            return mapOf(
                "filePath" to finalPath,
                "fileName" to originalName,
                "mimeType" to mimeType
            )
        }

        /** Returns a user-facing error message for failed intent file processing. */
        fun friendlyErrorMessage(e: Exception): String {
            // A null or blank message, or one containing "://", becomes the generic text. Anything
            // else passes through, e.g. "File is too large to open (max 256 MB)".
            val msg = e.message ?: return "Could not open the selected file."
            return when {
                msg.isBlank() || msg.contains("://") -> "Could not open the selected file."
                else -> msg
            }
        }
    }
}

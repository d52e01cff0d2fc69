/*
 * Saves a copy of the file at sourcePath under fileName and returns the absolute path of the copy
 * as the coroutine result. invoke builds a fresh instance through create and starts invokeSuspend
 * at once, which never suspends and does all the work in one step. On Android Q and later a
 * MediaStore entry is tried first. When that entry cannot be created or written, control falls
 * through to copying into public Pictures/ImageDrop, and if that copy throws, into the app's own
 * pictures directory.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package unnamed

import android.content.ContentValues
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.garnetor.utility.MainActivity
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

// Copies an image into the shared gallery, falling back to plain files when that fails.
public class ImageSaveCoroutine(
    public val activity: MainActivity,
    public val sourcePath: String,
    public val fileName: String,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        ImageSaveCoroutine(activity, sourcePath, fileName, completion as Continuation<Any?>)

    override fun invoke(
        scope: CoroutineScope,
        continuation: Continuation<Any?>,
    ): Any? {
        return (create(scope, continuation) as ImageSaveCoroutine).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed incoming result is rethrown before any file work starts.
        result.throwOnFailure()

        val sourceFile = File(sourcePath)
        if (!sourceFile.exists()) throw Exception("Source file does not exist: $sourcePath")

        // Matching ignores case, so photo.JPEG gives image/jpeg; any other ending, such as
        // photo.gif, is labelled image/png.
        val mimeType = if (fileName.endsWith(".jpg", true) || fileName.endsWith(".jpeg", true)) "image/jpeg" else "image/png"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ImageDrop/")
                // The entry stays hidden as pending until the copy finishes and the flag is
                // cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val resolver = activity.contentResolver
            // An exception from either insert becomes null, which skips the MediaStore branch and
            // goes straight to the file copy.
            val imageUri = try {
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues) ?: run {
                    // retry without the pending flag
                    contentValues.remove(MediaStore.MediaColumns.IS_PENDING)
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                }
            } catch (e: Exception) {
                null
            }

            if (imageUri != null) {
                try {
                    val outputStream = resolver.openOutputStream(imageUri)
                        ?: throw Exception("Failed to open output stream for Gallery")
                    outputStream.use { stream ->
                        FileInputStream(sourceFile).use { inputStream ->
                            inputStream.copyTo(stream)
                        }
                    }

                    // A failure to clear the pending flag is ignored, since the copy itself has
                    // already succeeded.
                    try {
                        val updateValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.IS_PENDING, 0)
                        }
                        resolver.update(imageUri, updateValues, null, null)
                    } catch (e: Exception) {
                    }

                    // When the activity cannot map the URI to a path, the expected location under
                    // public Pictures/ImageDrop is used instead, both for the scan and as the
                    // result.
                    var absolutePath = activity.getExternalPathForUri(imageUri)
                    if (absolutePath == null) {
                        absolutePath = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageDrop/$fileName").absolutePath
                    }

                    MediaScannerConnection.scanFile(activity, arrayOf(absolutePath), arrayOf(mimeType), null)
                    return absolutePath
                } catch (e: Exception) {
                    // Any error after the insert removes the half-written entry so it does not
                    // linger, then execution continues to the file copy.
                    try {
                        resolver.delete(imageUri, null, null)
                    } catch (ignored: Exception) {}
                }
            }
        }

        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageDrop")
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val destFile = File(directory, fileName)

        // The copy overwrites any existing file of the same name. If it throws, the app-specific
        // external pictures directory is used, or internal files when that directory is
        // unavailable, and an error there propagates to the caller.
        return try {
            sourceFile.copyTo(destFile, overwrite = true)
            MediaScannerConnection.scanFile(activity, arrayOf(destFile.absolutePath), arrayOf(mimeType), null)
            destFile.absolutePath
        } catch (e: Exception) {
            val fallbackDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
            val pictureDir = File(fallbackDir, "ImageDrop")
            if (!pictureDir.exists()) {
                pictureDir.mkdirs()
            }
            val destFileFallback = File(pictureDir, fileName)
            sourceFile.copyTo(destFileFallback, overwrite = true)
            MediaScannerConnection.scanFile(activity, arrayOf(destFileFallback.absolutePath), arrayOf(mimeType), null)
            destFileFallback.absolutePath
        }
    }
}

/*
 * Drives the storage and secure-screen channels of the launched activity through Dart.call and
 * checks both the replies and their side effects. FakeMediaStore is registered under the
 * MediaStore authority before each test, so every insert, file write, update and query the save
 * methods make lands in its maps. Tests then read the stored column values and file bytes back
 * from those maps. Its two switches make an insert either reject values that carry IS_PENDING or
 * throw, which exercises the retry path and the fallbacks to the public folders and then the app's
 * own external folders. The secure-screen test reads FLAG_SECURE straight off the window
 * attributes.
 */
package com.garnetor.utility

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.WindowManager
import example.Dart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

/** The host's MediaStore as a provider that keeps each inserted entry's values and bytes. */
class FakeMediaStore : ContentProvider() {
    /**
     * Keyed by the returned entry Uri in insertion order, so entries.values.last() is always the
     * latest insert; each value is a copy of what insert received, later merged into by update.
     */
    val entries = LinkedHashMap<Uri, ContentValues>()
    /**
     * Filled lazily by openFile with one temp file per entry Uri, so bytes are found here only for
     * entries that were opened for writing.
     */
    val files = HashMap<Uri, File>()
    var refusePending = false
    var failInsert = false

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (failInsert) throw IllegalStateException("media store unavailable")
        // Models a store that rejects the pending flag: any values containing IS_PENDING, whatever
        // its value, get a null Uri back, which the caller must treat as a refusal.
        if (refusePending && values!!.containsKey(MediaStore.MediaColumns.IS_PENDING)) return null
        // Entry Uris are the collection Uri plus a running count, so the first insert into the
        // images collection ends in /1 and starts with that collection's Uri, as the tests check.
        val entry = Uri.withAppendedPath(uri, "${entries.size + 1}")
        entries[entry] = ContentValues(values)
        return entry
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = files.getOrPut(uri) { File.createTempFile("media", ".bin") }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // Merges rather than replaces, so an update that clears IS_PENDING keeps the name and MIME
        // type stored at insert.
        entries[uri]!!.putAll(values)
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val values = entries[uri]!!
        // Answers with one row holding just the requested columns of the entry, in projection
        // order.
        return MatrixCursor(projection).apply { addRow(projection!!.map { values.get(it) }.toTypedArray()) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (entries.remove(uri) != null) 1 else 0
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class StorageAndSecureScreenTest {
    private lateinit var activity: MainActivity
    private val media = FakeMediaStore()
    /**
     * 5000 bytes cycling through every byte value as it*7 wraps; for example, index 20 gives 140,
     * stored as -116. A copy that drops, truncates or reorders bytes therefore fails the array
     * comparisons.
     */
    private val bytes = ByteArray(5000) { (it * 7).toByte() }

    @Before
    fun start() {
        activity = Dart.launch().get()
        // attachInfo gives the provider a context and its authority; registering it with the
        // shadow resolver then routes every MediaStore call from the activity to this instance.
        media.attachInfo(activity, ProviderInfo().apply { authority = MediaStore.AUTHORITY; exported = true })
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media)
    }

    /**
     * Writes the same bytes to a fresh file in the cache dir and returns its absolute path, the
     * filePath argument the save methods expect.
     */
    private fun source(name: String) = File(activity.cacheDir, name).apply { writeBytes(bytes) }.absolutePath

    private fun save(method: String, args: Map<String, Any?>) = Dart.call(activity, "com.garnetor.utility/storage", method, args)

    private fun public(folder: String) = Environment.getExternalStoragePublicDirectory(folder)

    @Test
    fun saveToGalleryCopiesIntoPicturesImageDrop() {
        val reply = save("saveToGallery", mapOf("filePath" to source("a.jpg"), "fileName" to "scan.JPG"))
        val entry = media.entries.keys.single()
        // The reply is the path under external storage rather than the content Uri, and it keeps
        // the case of the given name.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Pictures/ImageDrop/scan.JPG").absolutePath, reply.value)
        assertTrue(entry.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        val values = media.entries[entry]!!
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // IS_PENDING reads 0 here only because the save updated the entry after writing, since the
        // values are stored at insert time and update merges into them.
        assertEquals(0, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(bytes, media.files[entry]!!.readBytes())
    }

    @Test
    fun saveToDownloadsCopiesIntoDownloadWithItsMimeType() {
        val reply = save("saveToDownloads", mapOf("filePath" to source("a.pdf"), "fileName" to "report.pdf"))
        val entry = media.entries.keys.single()
        assertEquals(File(Environment.getExternalStorageDirectory(), "Download/report.pdf").absolutePath, reply.value)
        assertTrue(entry.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))
        assertEquals("application/pdf", media.entries[entry]!!.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(bytes, media.files[entry]!!.readBytes())

        // Given an explicit mimeType, the method stores it as is instead of deriving one from the
        // name.
        save("saveToDownloads", mapOf("filePath" to source("b.txt"), "fileName" to "notes.txt", "mimeType" to "text/plain"))
        assertEquals("text/plain", media.entries.values.last().getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }

    @Test
    fun mimeTypeAndDefaultNames() {
        // Extension matching ignores case, and webp here is stored as image/png.
        for ((name, mime) in listOf("a.jpeg" to "image/jpeg", "b.PNG" to "image/png", "c.webp" to "image/png")) {
            save("saveToGallery", mapOf("filePath" to source("s"), "fileName" to name))
            assertEquals(name, mime, media.entries.values.last().getAsString(MediaStore.MediaColumns.MIME_TYPE))
        }
        // Without fileName, each method builds a name from a prefix and a number, with .png for
        // the gallery and .pdf for downloads.
        val gallery = save("saveToGallery", mapOf("filePath" to source("s"))).value as String
        assertTrue(gallery, Regex(".*/Pictures/ImageDrop/GarneTor_\\d+\\.png").matches(gallery))
        val download = save("saveToDownloads", mapOf("filePath" to source("s"))).value as String
        assertTrue(download, Regex(".*/Download/GarneTor_\\d+\\.pdf").matches(download))
    }

    @Test
    fun insertRefusedWithThePendingFlagIsRetriedWithoutIt() {
        // Each method must retry the refused insert without IS_PENDING. The stored entry then has
        // no pending key at insert, so the 0 read back must come from the later update.
        media.refusePending = true
        for (method in listOf("saveToGallery", "saveToDownloads")) {
            save(method, mapOf("filePath" to source("a.png"), "fileName" to "$method.png"))
            val values = media.entries.values.last()
            assertEquals("$method.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            assertEquals(0, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        }
    }

    @Test
    fun failedMediaStoreFallsBackToPublicThenAppFolders() {
        // With every insert throwing, the save writes the file itself, first into the public
        // Pictures or Download folder with the same layout as the MediaStore path.
        media.failInsert = true
        val gallery = save("saveToGallery", mapOf("filePath" to source("a.png"), "fileName" to "g.png")).value as String
        assertEquals(File(public(Environment.DIRECTORY_PICTURES), "ImageDrop/g.png").absolutePath, gallery)
        assertArrayEquals(bytes, File(gallery).readBytes())
        val download = save("saveToDownloads", mapOf("filePath" to source("a.pdf"), "fileName" to "d.pdf")).value as String
        assertEquals(File(public(Environment.DIRECTORY_DOWNLOADS), "d.pdf").absolutePath, download)
        assertArrayEquals(bytes, File(download).readBytes())

        // Where the public copy fails (a folder stands at its name), the app's own folder takes it.
        File(gallery).delete()
        // mkdirs on a child creates a directory at the target path itself, so opening that path as
        // a file for writing fails.
        File(gallery, "x").mkdirs()
        File(download).delete()
        File(download, "x").mkdirs()
        val ownGallery = save("saveToGallery", mapOf("filePath" to source("a.png"), "fileName" to "g.png")).value
        assertEquals(File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ImageDrop/g.png").absolutePath, ownGallery)
        val ownDownload = save("saveToDownloads", mapOf("filePath" to source("a.pdf"), "fileName" to "d.pdf")).value
        assertEquals(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "d.pdf").absolutePath, ownDownload)
    }

    @Test
    fun missingSourceAndMissingArguments() {
        for (method in listOf("saveToGallery", "saveToDownloads")) {
            val missing = save(method, mapOf("filePath" to "/nowhere/x.png"))
            // A filePath that does not exist yields an error reply with a message, while a missing
            // filePath yields the INVALID_ARGS code.
            assertEquals("error", missing.kind)
            assertTrue(missing.message!!.contains("Source file does not exist"))
            assertEquals("INVALID_ARGS", save(method, mapOf("fileName" to "x.png")).code)
        }
        // Both checks reject the call before any insert, so these failures leave the store empty.
        assertTrue(media.entries.isEmpty())
        // An unknown method on either channel answers notImplemented rather than an error.
        assertEquals("notImplemented", save("saveToCloud", mapOf()).kind)
        assertEquals("notImplemented", Dart.call(activity, "com.garnetor.utility/secure_screen", "blur").kind)
    }

    @Test
    fun secureScreenTurnsFlagSecureOnAndOff() {
        // Kotlin's infix and binds tighter than !=, so this tests the masked flag bit.
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        // Both toggles reply true and take effect on the activity's window before the reply is
        // checked.
        assertEquals(true, Dart.call(activity, "com.garnetor.utility/secure_screen", "enableSecureScreen").value)
        assertTrue(secure())
        assertEquals(true, Dart.call(activity, "com.garnetor.utility/secure_screen", "disableSecureScreen").value)
        assertEquals(false, secure())
    }
}

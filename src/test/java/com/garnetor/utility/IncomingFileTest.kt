/*
 * These tests cover how MainActivity takes in files that other apps open or share with it. A VIEW
 * or SEND intent is resolved to a URI, the content is copied into cacheDir/OneTap_Incoming under a
 * sanitized name with a content-hash suffix, and the result waits in pendingIncomingPdf until Dart
 * asks over the app_intent channel. SharingProvider plays another app's content provider, so each
 * test can choose display names and refuse reads. Further tests check the size limit, friendly
 * error text, which intents are accepted, and what destroying the activity cancels.
 */
package com.garnetor.utility

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import example.Dart
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver
import unnamed.PageImageProcessor
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest

/** A sharing app's provider: content://shared/<file name>, with a display name of the test's choosing. */
class SharingProvider : ContentProvider() {
    /**
     * files and names are keyed by the URI's last path segment. Setting denied makes openFile
     * throw as a missing grant would.
     */
    val files = HashMap<String, File>()
    val names = HashMap<String, String>()
    var denied = false

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(names[uri.lastPathSegment])) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (denied) throw SecurityException("no grant for content://shared/secret")
        return ParcelFileDescriptor.open(files[uri.lastPathSegment.orEmpty()]!!, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The type is fixed so the tests can see the provider's type come through as mimeType.
     */
    override fun getType(uri: Uri) = "application/x-shared"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class IncomingFileTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val pdf = "%PDF-1.4\n1 0 obj << >> endobj\ntrailer << >>\n%%EOF\n".toByteArray()

    private fun file(name: String, content: ByteArray = pdf) = File(tmp.root, name).apply { writeBytes(content) }

    private fun view(uri: Uri, type: String? = "application/pdf") = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)

    private fun initialFile(activity: MainActivity) = Dart.call(activity, "com.garnetor.utility/app_intent", "getInitialFileIntent")

    /**
     * This is the first 16 hex characters of the content's SHA-256, the suffix the expected cached
     * names carry.
     */
    private fun hash(content: ByteArray) = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }.take(16)

    private fun incoming(activity: MainActivity) = File(activity.cacheDir, "OneTap_Incoming")

    private fun sharing(activity: MainActivity) = SharingProvider().also {
        it.attachInfo(activity, ProviderInfo().apply { authority = "shared"; exported = true })
        ShadowContentResolver.registerProviderInternal("shared", it)
    }

    @Test
    fun startConfiguresTheEngineAndEveryChannelAnswers() {
        val activity = Dart.launch().get()
        assertTrue(PageImageProcessor.opencvReady)
        assertEquals(true, Dart.call(activity, "com.garnetor.utility/document_scanner", "checkScannerAvailability").value)
        assertEquals("INVALID_ARGS", Dart.call(activity, "com.garnetor.utility/storage", "saveToGallery", mapOf<String, Any>()).code)
        assertEquals(true, Dart.call(activity, "com.garnetor.utility/secure_screen", "disableSecureScreen").value)
        // A MAIN launch brings no file.
        assertEquals(example.Reply("success", null), initialFile(activity))
    }

    @Test
    fun aFileOpenedAtLaunchIsCopiedInAndDeliveredOnce() {
        val activity = Dart.launch(view(Uri.fromFile(file("Quarterly report.pdf")))).get()
        // The cached name is the base, an underscore, the content hash and the extension; fileName
        // keeps the original display name.
        val expected = mapOf(
            "filePath" to File(incoming(activity), "Quarterly report_${hash(pdf)}.pdf").absolutePath,
            "fileName" to "Quarterly report.pdf",
            "mimeType" to "application/pdf",
        )
        assertEquals(expected, initialFile(activity).value)
        assertEquals(pdf.toList(), File(expected["filePath"]!!).readBytes().toList())
        // Delivering the file empties the pending slot.
        assertNull(activity.pendingIncomingPdf)
        // Asked again, the current intent is resolved anew and its cached copy reused.
        assertEquals(expected, initialFile(activity).value)
        // The same content gives the same name, so only one cached file exists.
        assertEquals(listOf(File(expected["filePath"]!!).name), incoming(activity).list()!!.toList())
    }

    @Test
    fun aSharedFileThroughOnNewIntentReusesTheCachedCopy() {
        val controller = Dart.launch()
        val activity = controller.get()
        val uri = Uri.fromFile(file("scan.pdf"))
        Dart.deliver(controller, Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri))
        val first = activity.pendingIncomingPdf!!["filePath"]
        Dart.deliver(controller, view(uri))
        // A VIEW of the same URI after a SEND resolves to the same cached path.
        assertEquals(first, activity.pendingIncomingPdf!!["filePath"])
        assertEquals(1, incoming(activity).list()!!.size)
        // An intent with no file keeps what Dart has not collected yet.
        Dart.deliver(controller, Intent(Intent.ACTION_MAIN))
        // A MAIN intent leaves the pending file in place, and Dart still receives it.
        assertEquals(first, (initialFile(activity).value as Map<*, *>)["filePath"])
    }

    @Test
    fun namesFromTheProviderAreSanitizedAndFallBack() {
        val activity = Dart.launch().get()
        val provider = sharing(activity)
        fun copy(segment: String, displayName: String?): Map<String, String>? {
            provider.files[segment] = file("f", segment.toByteArray())
            displayName?.let { provider.names[segment] = it }
            return MainActivity.copyIncomingFile(activity, Intent(Intent.ACTION_VIEW, Uri.parse("content://shared/$segment")))
        }
        // The characters : * ? < > | " and \ each become an underscore in the cached name, while
        // fileName keeps the raw text.
        val odd = copy("a", "re:port*?<1>|\"x\\.pdf")!!
        assertEquals("re:port*?<1>|\"x\\.pdf", odd["fileName"])
        assertEquals("re_port___1___x_.pdf".replace(".pdf", "_${hash("a".toByteArray())}.pdf"), File(odd["filePath"]!!).name)
        assertEquals("application/x-shared", odd["mimeType"])
        // An empty display name falls back to the URI's last segment.
        assertEquals("b", copy("b", "")!!["fileName"])
        // For ".pdf" and "noext", the hash goes after the whole name, with no extension split off.
        assertEquals(".pdf_${hash("c".toByteArray())}", File(copy("c", ".pdf")!!["filePath"]!!).name)
        assertEquals("noext_${hash("d".toByteArray())}", File(copy("d", "noext")!!["filePath"]!!).name)

        provider.files[""] = file("g", pdf)
        // With neither a segment nor a display name, the name is generated as Document_ followed
        // by digits and .pdf.
        val unnamed = MainActivity.copyIncomingFile(activity, Intent(Intent.ACTION_VIEW, Uri.parse("content://shared")))
        assertTrue(unnamed.toString(), Regex("Document_\\d+\\.pdf").matches(unnamed!!["fileName"]!!))
    }

    @Test
    fun onlyViewAndSendWithAFileAreTakenIn() {
        val activity = Dart.launch().get()
        val uri = Uri.fromFile(file("x.pdf"))
        // A null intent, another action, a VIEW without data and a SEND without a stream all yield
        // null.
        assertNull(MainActivity.copyIncomingFile(activity, null))
        assertNull(MainActivity.copyIncomingFile(activity, Intent(Intent.ACTION_EDIT, uri)))
        assertNull(MainActivity.copyIncomingFile(activity, Intent(Intent.ACTION_VIEW)))
        assertNull(MainActivity.copyIncomingFile(activity, Intent(Intent.ACTION_SEND)))
        val untyped = MainActivity.copyIncomingFile(activity, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri))!!
        // A SEND with no type reports application/octet-stream.
        assertEquals("application/octet-stream", untyped["mimeType"])
        // data wins over EXTRA_STREAM
        val both = Intent(Intent.ACTION_SEND, Uri.fromFile(file("data.pdf", "data".toByteArray()))).putExtra(Intent.EXTRA_STREAM, uri)
        assertEquals("data.pdf", MainActivity.copyIncomingFile(activity, both)!!["fileName"])
    }

    @Test
    fun aFileOverTheLimitFailsOnceWithAFriendlyMessage() {
        val big = File(tmp.root, "huge.pdf")
        // setLength makes a file one byte over 256 MiB without writing any data.
        RandomAccessFile(big, "rw").use { it.setLength(256L * 1024 * 1024 + 1) }
        val activity = Dart.launch(view(Uri.fromFile(big))).get()
        // The failure is recorded at launch, handed to Dart once as FILE_IMPORT_FAILED, then
        // cleared, and nothing is left in the cache.
        assertEquals("File is too large to open (max 256 MB)", activity.lastImportError)
        val reply = initialFile(activity)
        assertEquals("FILE_IMPORT_FAILED", reply.code)
        assertEquals("File is too large to open (max 256 MB)", reply.message)
        assertNull(activity.lastImportError)
        assertTrue(incoming(activity).list()!!.isEmpty())
    }

    @Test
    fun deniedReadsAndMessagesWithUrisAreMadeFriendly() {
        val activity = Dart.launch().get()
        sharing(activity).denied = true
        val failure = runCatching { MainActivity.copyIncomingFile(activity, Intent(Intent.ACTION_VIEW, Uri.parse("content://shared/secret"))) }
        // The failure is thrown with a friendly message instead of returning null.
        assertEquals("Permission denied for the selected file.", failure.exceptionOrNull()!!.message)
        assertTrue(incoming(activity).list()!!.isEmpty())

        val reply = Dart.call(activity, "com.garnetor.utility/app_intent", "getInitialFileIntent")
        // The launch was MAIN, so there is nothing to deliver. After activity.intent is swapped,
        // the same call resolves the new intent and reports the denial.
        assertNull(reply.value)
        activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("content://shared/secret"))
        assertEquals("Permission denied for the selected file.", initialFile(activity).message)

        val generic = "Could not open the selected file."
        // A message that holds a URI, is blank or is missing becomes the generic sentence; any
        // other text passes through unchanged.
        assertEquals(generic, MainActivity.friendlyErrorMessage(IOException("open failed: content://x/y")))
        assertEquals(generic, MainActivity.friendlyErrorMessage(IOException("  ")))
        assertEquals(generic, MainActivity.friendlyErrorMessage(IOException()))
        assertEquals("Disk full", MainActivity.friendlyErrorMessage(IOException("Disk full")))
    }

    @Test
    fun destroyRaisesTheCancelFlagAndCancelsTheActivitysWork() {
        // The flag is shared by the whole process, so it is cleared first to prove that destroy is
        // what raises it.
        PageImageProcessor.cancelRequested.set(false)
        val controller = Dart.launch()
        val scope = controller.get().scope
        controller.pause().stop().destroy()
        assertTrue(PageImageProcessor.cancelRequested.get())
        // Destroying the activity cancels its scope's Job.
        assertTrue(scope.coroutineContext[Job]!!.isCancelled)
        assertFalse(scope.coroutineContext[Job]!!.isActive)
    }
}

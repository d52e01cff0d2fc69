// The README's start: Android (Robolectric) hosts MainActivity and this file plays the Dart side of
// the Flutter engine stand-in, one JSON line at a time. It holds host work only: launching,
// delivering intents, sending method calls and idling the main looper until each reply comes.
package example

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import com.garnetor.utility.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.PageImageProcessor
import java.io.File
import kotlin.system.exitProcess

/** A reply as the Dart side sees it: success with a value, an error with code and message, or notImplemented. */
data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null) {
    /**
     * This is what the script prints for each call. A success shows its value as JSON, with
     * JSONObject's escaped slashes undone so file paths read plainly; an error shows its code and
     * message; notImplemented shows only the kind.
     */
    override fun toString() = when (kind) {
        "success" -> "success ${JSONObject.wrap(value)}".replace("\\/", "/")
        "error" -> "error $code: $message"
        else -> kind
    }
}

/**
 * These helpers serve both the script runner below and the unit tests. Each step returns only
 * after idling Robolectric's main looper, because replies and lifecycle work are delivered there.
 */
object Dart {
    /** Starts MainActivity with [intent] and lets the work it starts on launch finish. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle(it.get()) }

    /**
     * The intent goes in through ActivityController.newIntent, the activity's onNewIntent path,
     * and the method then waits for the work it starts, the same way launch does.
     */
    fun deliver(controller: ActivityController<MainActivity>, intent: Intent) {
        controller.newIntent(intent)
        settle(controller.get())
    }

    /** Sends one method call through the engine's messenger and idles the main looper until it is answered. */
    fun call(activity: MainActivity, channel: String, method: String, args: Any? = null): Reply {
        // Whichever Result callback runs sets reply; the loop below checks it after each idle.
        var reply: Reply? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", code = errorCode, message = errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented") }
        }
        // The !! fails the run at once if the activity has no engine yet.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), result)
        // A five-minute cap (300 000 ms) means a job that never answers ends the wait with a
        // TIMEOUT reply instead of hanging the script.
        val deadline = System.currentTimeMillis() + 300_000
        while (reply == null && System.currentTimeMillis() < deadline) idleBriefly()
        return reply ?: Reply("error", code = "TIMEOUT", message = "no reply")
    }

    /** Idles until the coroutines the activity started have ended. */
    fun settle(activity: MainActivity) {
        val deadline = System.currentTimeMillis() + 300_000
        // The do-while idles at least once even when no child job exists, so tasks posted during
        // the step itself still run. It stops when the scope's Job has no children left, or at the
        // same five-minute cap; a scope without a Job makes the !! throw.
        do idleBriefly() while (activity.scope.coroutineContext[Job]!!.children.any() && System.currentTimeMillis() < deadline)
    }

    private fun idleBriefly() {
        // The 2 ms sleep between the two idles gives work on other threads time to finish and post
        // back. The second idle then runs what they posted.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** {"action", "data", "type", "stream"} as an Intent; stream goes in as EXTRA_STREAM. */
    fun intentOf(json: JSONObject) = Intent(json.optString("action", Intent.ACTION_MAIN)).apply {
        // optString returns an empty string for a missing key, and takeIf turns that into null, so
        // empty and absent values both count as not given.
        val data = json.optString("data").takeIf { it.isNotEmpty() }?.let(Uri::parse)
        val type = json.optString("type").takeIf { it.isNotEmpty() }
        // Both values must go through setDataAndType, because setData alone clears a type set
        // before it and setType clears the data.
        if (data != null && type != null) setDataAndType(data, type) else {
            data?.let { setData(it) }
            type?.let { setType(it) }
        }
        // EXTRA_STREAM is where ACTION_SEND carries its file.
        json.optString("stream").takeIf { it.isNotEmpty() }?.let { putExtra(Intent.EXTRA_STREAM, Uri.parse(it)) }
    }

    /**
     * This turns JSON into plain maps, lists and nulls, recursively, so method arguments reach the
     * channel codec as standard types. For example, {"a":[1,null]} becomes mapOf("a" to listOf(1,
     * null)).
     */
    fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        // JSONObject.NULL is a sentinel object, not null, so it is matched here by equality and
        // turned into a real null.
        JSONObject.NULL -> null
        else -> value
    }
}

@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun play() {
        var controller: ActivityController<MainActivity>? = null
        // The script path comes from the "script" property that main sets. Blank lines are
        // skipped, and each remaining line is one JSON object, echoed with "> " before its
        // outcome.
        for (line in File(System.getProperty("script")).readLines().filter { it.isNotBlank() }) {
            val json = JSONObject(line)
            println("> $line")
            // The key present decides the kind of line: launch, newIntent, destroy, or else a
            // method call. newIntent and destroy need an earlier launch, because controller!!
            // throws otherwise.
            when {
                json.has("launch") -> controller = Dart.launch(Dart.intentOf(json.getJSONObject("launch")))
                json.has("newIntent") -> Dart.deliver(controller!!, Dart.intentOf(json.getJSONObject("newIntent")))
                json.has("destroy") -> {
                    // The lifecycle is walked in order down to destroy. Printing the cancel flag
                    // afterwards shows whether destruction raised it. Setting controller to null
                    // makes the next call launch a fresh activity.
                    controller!!.pause().stop().destroy()
                    println("destroyed; cancel flag raised: ${PageImageProcessor.cancelRequested.get()}")
                    controller = null
                }
                else -> {
                    // A method call with no activity running first launches a plain MAIN one and
                    // keeps it for later lines.
                    val activity = (controller ?: Dart.launch().also { controller = it }).get()
                    val channel = json.getString("channel")
                    println(Dart.call(activity, channel, json.getString("method"), Dart.plain(json.opt("args"))))
                    // Calls on a secure_screen channel also print whether the window now carries
                    // FLAG_SECURE, so the script shows what the call did to the window.
                    if (channel.endsWith("/secure_screen")) {
                        val flags = activity.window.attributes.flags
                        println("FLAG_SECURE set: ${flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // JUnit creates the test instance itself, so the script path is handed over through a
            // system property.
            System.setProperty("script", args[0])
            val result = JUnitCore.runClasses(DartSide::class.java)
            result.failures.forEach { println(it.trace) }
            // Failure traces are printed first, and the exit code is 0 only when the test passed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/*
 * Coroutine body whose work is chosen by kind and done on value, which each branch casts to its
 * own type. Kinds 0 to 2 and 4 are single small actions. Kind 3 finds a page outline in an image
 * file and returns a map of results. Kind 5 starts a camera graph and then schedules surface
 * setup. Any other kind runs a pending action. Every branch returns Unit except kind 3, which
 * returns its map, and kind 5, which returns null early when its graph is already closed.
 */
package unnamed

import android.os.Trace
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.util.Collections
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.roundToInt

/** Coroutine bodies selected by [kind], each working on [value]. */
class SuspendTaskLambda(
    val kind: Int,
    val value: Any?
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (kind) {
            0 -> { (value as FlagTarget).setFlag(true); Unit }
            // Nothing is closed when the resource is null.
            1 -> { (value as ResourceHolder).resource?.close(); Unit }
            // A null screen flash skips the clear, but the debug line is still logged when the
            // CXCP tag allows debug output.
            2 -> { (value as ScreenFlashController).screenFlash?.clear(); if (PipeUtils.isDebugLoggable("CXCP")) Log.d("CXCP", "screenFlashPostCapture: ScreenFlash.clear() invoked")
          Unit }
            3 -> { val imagePath = value as String
          // Resets the shared cancel-request flag at the start of each run, so a request left over
          // from an earlier run is cleared.
          PageImageProcessor.cancelRequested.set(false)
          // The start time is taken before the file is read, so detectionMs covers reading,
          // scaling, the quality check and detection.
          val startTime = System.currentTimeMillis()
          var srcMat: Mat? = null
          try { srcMat = PageImageProcessor.readImageFile(imagePath); val originalWidth = srcMat.cols()
            val originalHeight = srcMat.rows(); PageImageProcessor.checkCancelled()
            // The scale fits the longer side into 960 and never enlarges: 4000x3000 gives 0.24 and
            // 960x720, while 800x600 keeps 1.0.
            val scale = minOf(1.0, 960.0 / maxOf(originalWidth, originalHeight))
            // Each side is floored at 64 after rounding, so 4000x200 becomes 960x64 instead of
            // 960x48, which stretches the height.
            val scaledWidth = maxOf(64, (originalWidth * scale).roundToInt())
            val scaledHeight = maxOf(64, (originalHeight * scale).roundToInt())
            var tempMat: Mat? = null
            // tempMat is released in the inner finally and srcMat in the outer one, so both are
            // freed even when a cancel check or detection throws.
            try { tempMat = Mat()
              // Below 1.0 the image is shrunk with area interpolation; otherwise an unscaled copy
              // is made, so tempMat is filled in both cases and srcMat is left as read.
              if (scale < 1.0) Imgproc.resize(
                srcMat, tempMat,
                Size(scaledWidth.toDouble(), scaledHeight.toDouble()),
                0.0,
                0.0,
                Imgproc.INTER_AREA,
              ) else srcMat.copyTo(tempMat)
              // Quality and the page outline are both measured on the scaled copy, with a cancel
              // check between them.
              val quality = PageImageProcessor.assessImageQuality(tempMat)
              PageImageProcessor.checkCancelled()
              val detection = PageImageProcessor.detectPageQuad(tempMat)
              // Corner values are multiplied by the original width and height, so in a 4000x3000
              // image a corner at 0.5, 0.25 becomes 2000, 750.
              val scaledFinalCorners =
                detection.corners.map {
                  hashMapOf(
                    "x" to it[0] * originalWidth,
                    "y" to it[1] * originalHeight,
                  )
                }
              // The same corners are also returned without the multiplication.
              val normalizedCorners =
                detection.corners.map {
                  hashMapOf(
                    "x" to it[0],
                    "y" to it[1],
                  )
                }
              val elapsedMs = System.currentTimeMillis() - startTime
              // The map reports the original dimensions, not the scaled ones.
              // manualAdjustmentRequired is true when confidence is below 0.55, so 0.54 sets it
              // and 0.55 does not.
              hashMapOf(
                "width" to originalWidth,
                "height" to originalHeight,
                "corners" to scaledFinalCorners,
                "normalizedCorners" to normalizedCorners,
                "confidence" to detection.confidence,
                "areaRatio" to detection.areaRatio,
                "aspectRatio" to detection.aspectRatio,
                "manualAdjustmentRequired" to (detection.confidence < 0.55),
                "method" to detection.method,
                "detectionMs" to elapsedMs,
                "guidance" to quality,
              )
            } finally { tempMat?.release() }
          } finally { srcMat?.release() } }
            // A null spec is skipped; otherwise its listener, when present, is called with the
            // spec itself.
            4 -> { (value as CaptureSessionSpec?)?.let { r -> r.listener?.onSpecEvent(r) }
          Unit }
            5 -> {
                val uc = value as CameraSessionStarter
                // A closed starter skips all setup and still returns Unit.
                if (uc.closed.isSet()) {
                    if (PipeUtils.isDebugLoggable("CXCP")) Log.d("CXCP", "UseCaseCamera is closed before starting the CameraGraph, skipping setup.")
                }
                else {
                    // This graph is read before the slot and tracker are updated, and it is the
                    // one started below.
                    val graph = uc.graphHolder.currentGraph()
                    val holder = uc.graphHolder
                    holder.graphSlot.graph = holder.currentGraph()
                    val tracker = holder.stateTracker
                    val updatedGraph = holder.currentGraph()
                    // Under the tracker lock, any state other than CLOSED is taken through CLOSING
                    // to CLOSED before the new graph is recorded, so the tracker always ends
                    // CLOSED and holding updatedGraph.
                    synchronized(tracker.lock) {
                        if (PipeUtils.isDebugLoggable("CXCP")) {
                            Log.d("CXCP", "Camera graph updated from " + tracker.graph + " to " + updatedGraph)
                        }
                        if (tracker.state != GraphLifecycleState.CLOSED) {
                            tracker.transitionTo(GraphLifecycleState.CLOSING, null)
                            tracker.transitionTo(GraphLifecycleState.CLOSED, null)
                        }
                        tracker.graph = updatedGraph
                        tracker.state = GraphLifecycleState.CLOSED
                    }
                    // A graph that was already closed is passed to Failures.illegalStateWith, and
                    // the body then returns null without starting the graph or setting up
                    // surfaces.
                    if (graph.closed.isSet()) {
                        Failures.illegalStateWith(graph, "Cannot start ", " after calling close()")
                        return null
                    }

                    // Starts the graph: notifies the state listeners, then starts its controller.
                    Trace.beginSection("$graph#start")
                    Log.i("CXCP", "Starting $graph")
                    val listeners = graph.stateListeners
                    Log.d("CXCP", "$listeners onGraphStarting")
                    // The status becomes STARTING before any listener entry is told, and the
                    // controller starts only after every listener has been called.
                    listeners.state.update(GraphStatus.STARTING)
                    for (entry in listeners.entries) {
                        entry.listener.onStateChanged(entry.target(), GraphStatus.STARTING)
                    }
                    val controller = graph.controller as GraphSessionController
                    synchronized(controller.lock) {
                        controller.startLocked()
                    }
                    // The trace section opened before starting ends here, so it covers the
                    // listener calls and the controller start.
                    Trace.endSection()

                    val presentingSurfaceTransformations = uc.graphHolder.surfaceMap.value
                    val sessionConfigAdapter = uc.setupAdapter.value
                    // A spec is used only when the adapter reports itself valid; otherwise the
                    // extra-surface step is skipped.
                    val existingSessionConfig =
                        if (sessionConfigAdapter.validity.value.isValid()) sessionConfigAdapter.validSpec.value else null
                    if (existingSessionConfig != null) {
                        val repeatingSurfaces = Collections.unmodifiableList(existingSessionConfig.repeatingConfig.surfaces)
                        // Picks the first surface of the spec that is not in the repeating
                        // request; single() throws unless streamsFor returns exactly one stream
                        // for it.
                        val extraSurface =
                            existingSessionConfig.allSurfaces().firstOrNull { s -> s !in repeatingSurfaces }
                        if (extraSurface != null) {
                            uc.graphHolder.streamsFor(listOf(extraSurface)).single()
                        }
                    }

                    if (PipeUtils.isDebugLoggable("CXCP")) Log.d("CXCP", "Setting up Surfaces with UseCaseSurfaceManager")
                    // Validity is read again here, and an invalid adapter only logs an error, with
                    // no setup scheduled.
                    if (uc.setupAdapter.value.validity.value.isValid()) {
                        val useCaseSurfaceManager = uc.surfaceManager.value
                        val ucCaptureSession = uc.setupAdapter.value

                        // The checks and the scheduling run under the surface manager's lock: a
                        // second setup, a setup after a stop signal, or an already opened session
                        // each throws IllegalStateException.
                        val setupTask: Deferred<Any?> = synchronized(useCaseSurfaceManager.lock) {
                            if (useCaseSurfaceManager.setupJob != null) {
                                throw IllegalStateException("Surfaces should only be set up once!")
                            }
                            if (useCaseSurfaceManager.stopSignal != null) {
                                throw IllegalStateException("Surfaces being setup after stopped!")
                            }
                            if (useCaseSurfaceManager.openedSession != null) {
                                throw IllegalStateException("Check failed.")
                            }
                            val surfaces = ucCaptureSession.deferrableSurfaces.value
                            // Surface use counts are raised before setup. If a surface is already
                            // closed, a session error is launched on the manager's scope and an
                            // already completed false deferred is returned as the setup task.
                            val incremented = try {
                                PipeUtils.incrementSurfaceUseCounts(surfaces)
                                true
                            } catch (e: SurfaceClosedException) {
                                if (PipeUtils.isWarnLoggable()) {
                                    Log.w("CXCP", "Failed to increment DeferrableSurfaces: Surfaces closed")
                                }
                                useCaseSurfaceManager.threading.scope.launch(
                                    block = SessionErrorLambda(ucCaptureSession, e),
                                )
                                false
                            }
                            if (incremented) {
                                // Setup runs asynchronously on the manager's scope with the
                                // surfaces, the surface transformations and the graph started
                                // above.
                                val deferred = useCaseSurfaceManager.threading.scope.async(
                                    block = SurfaceSetupLambda(
                                        ucCaptureSession,
                                        useCaseSurfaceManager,
                                        surfaces,
                                        presentingSurfaceTransformations,
                                        graph,
                                    ),
                                )
                                // The completion handler is attached before the job is stored, and
                                // storing the job in setupJob makes any later call fail the first
                                // check.
                                deferred.invokeOnCompletion(CompletionLambda(surfaces))
                                useCaseSurfaceManager.setupJob = deferred
                                deferred
                            } else {
                                CompletableDeferred(false)
                            }
                        }
                        // ON_SETUP_DONE is attached in both cases; on the already completed false
                        // deferred it runs immediately.
                        setupTask.invokeOnCompletion(SetupCompletionHandlers.ON_SETUP_DONE)
                    } else {
                        if (PipeUtils.isErrorLoggable()) {
                            Log.e("CXCP", "Unable to create capture session due to conflicting configurations")
                        }
                    }
                }
                Unit
            }
          else -> { ((value as PendingActionHolder).action as ActionLambda).invoke(); Unit }
        }
    }
}

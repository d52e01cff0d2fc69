/*
 * Holds a capture session together with a frame processor and a capture sequence processor.
 */
package unnamed

data class ConfiguredCameraCaptureSession(
    val session: CameraCaptureSession,
    val processor: FrameProcessor,
    val captureSequenceProcessor: CaptureSequenceProcessor,
)

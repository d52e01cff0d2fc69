// Stand-in for the camera pipeline's configuration helpers: the value types a session config and
// its siblings hold, and the formatters their toString uses.
package unnamed

interface PostviewStreamConfig

interface ConfigFlags

object DefaultRequiredParameters {
    @JvmField val DEFAULTS: Map<*, *> = emptyMap<Any?, Any?>()
}

/** Holds nothing, so every holder equals every other. */
class ConfigMetadataHolder {
    override fun equals(other: Any?): Boolean = other is ConfigMetadataHolder
    override fun hashCode(): Int = 0
    override fun toString(): String = "ConfigMetadataHolder()"
}

object CameraIdFormatter {
    fun format(id: String): String = "CameraId($id)"
}

/** Names of the camera2 CaptureRequest templates. */
object TemplateFormatter {
    fun format(template: Int): String = when (template) {
        1 -> "PREVIEW"
        2 -> "STILL_CAPTURE"
        3 -> "RECORD"
        4 -> "VIDEO_SNAPSHOT"
        5 -> "ZERO_SHUTTER_LAG"
        6 -> "MANUAL"
        else -> "UNKNOWN($template)"
    }
}

/** Names of the camera2 SessionConfiguration modes. */
object SessionModeFormatter {
    fun format(mode: Int): String = when (mode) {
        0 -> "REGULAR"
        1 -> "HIGH_SPEED"
        else -> "UNKNOWN($mode)"
    }
}

interface OutputConfigEntry

interface CameraState

interface CameraError

interface CameraCaptureSession

interface FrameProcessor

interface CaptureSequenceProcessor

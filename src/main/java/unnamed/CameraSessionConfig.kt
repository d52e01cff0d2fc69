/*
 * Holds the settings for one camera session as an immutable value with structural equality, a
 * matching hash and a readable dump. Every field except three comes from the constructor;
 * defaultTemplate, requiredParameters and metadataTransform are set the same way for each
 * instance. equals and hashCode read the same fifteen fields, so two configs that compare equal
 * also hash alike, as hash-based collections require.
 */
package unnamed

/**
 * Collections are typed with star projections, so any element type is accepted and none is checked
 * here; input and postviewStream may be null and then count as 0 in the hash.
 */
public class CameraSessionConfig public constructor(
    public val cameraId: String,
    public val streams: List<*>,
    public val exclusiveStreamGroups: List<*>,
    public val input: ArrayList<*>?,
    public val postviewStream: PostviewStreamConfig?,
    public val sessionTemplate: Int,
    public val sessionParameters: LinkedHashMap<*, *>,
    public val sessionMode: Int,
    public val defaultParameters: Map<*, *>,
    public val defaultListeners: List<*>,
    public val graphStateListeners: List<*>,
    public val flags: ConfigFlags,
) {
    /**
     * Fixed at 1 for every instance, so it never makes two configs differ, though it still takes
     * part in equals, hashCode and toString.
     */
    public val defaultTemplate: Int = 1

    public val requiredParameters: Map<*, *> = DefaultRequiredParameters.DEFAULTS

    /**
     * A fresh holder per instance, so whether two configs with otherwise equal fields compare
     * equal depends on how ConfigMetadataHolder defines equality.
     */
    public val metadataTransform: ConfigMetadataHolder = ConfigMetadataHolder()

    /**
     * Checks identity first, then type, then every field with ==, which for the nullable input and
     * postviewStream treats two nulls as equal.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is CameraSessionConfig -> false
        else -> {
            cameraId == other.cameraId &&
            streams == other.streams &&
            exclusiveStreamGroups == other.exclusiveStreamGroups &&
            input == other.input &&
            postviewStream == other.postviewStream &&
            sessionTemplate == other.sessionTemplate &&
            sessionParameters == other.sessionParameters &&
            sessionMode == other.sessionMode &&
            defaultTemplate == other.defaultTemplate &&
            defaultParameters == other.defaultParameters &&
            defaultListeners == other.defaultListeners &&
            graphStateListeners == other.graphStateListeners &&
            requiredParameters == other.requiredParameters &&
            metadataTransform == other.metadataTransform &&
            flags == other.flags
        }
    }

    /**
     * Folds the fields in the same order as equals and multiplies by 31 after each one; with
     * cameraId hashing to 1 and streams to 2, the first two steps give 31 and then 31 * (2 + 31) =
     * 1023, and Int overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = cameraId.hashCode() * 31
        result = 31 * (streams.hashCode() + result)
        result = 31 * (exclusiveStreamGroups.hashCode() + result)
        result = 31 * (result + (input?.hashCode() ?: 0))
        result = 31 * (result + (postviewStream?.hashCode() ?: 0))
        result = 31 * (sessionTemplate.hashCode() + result)
        result = 31 * (sessionParameters.hashCode() + result)
        result = 31 * (sessionMode.hashCode() + result)
        result = 31 * (defaultTemplate.hashCode() + result)
        result = 31 * (defaultParameters.hashCode() + result)
        result = 31 * (defaultListeners.hashCode() + result)
        result = 31 * (graphStateListeners.hashCode() + result)
        // 31 cubed: the camera backend id and custom backend are always null and add nothing
        result = 29791 * (requiredParameters.hashCode() + result)
        result = 31 * (metadataTransform.hashCode() + result)
        return 31 * (flags.hashCode() + result)
    }

    /**
     * Ids, templates and session mode go through their formatters for readable names, while
     * cameraBackendId, customCameraBackend and sessionColorSpace are always printed as the literal
     * null.
     */
    override fun toString(): String = buildString {
        append("Config(camera=")
        append(CameraIdFormatter.format(cameraId))
        append(", streams=")
        append(streams)
        append(", exclusiveStreamGroups=")
        append(exclusiveStreamGroups)
        append(", input=")
        append(input)
        append(", postviewStream=")
        append(postviewStream)
        append(", sessionTemplate=")
        append(TemplateFormatter.format(sessionTemplate))
        append(", sessionParameters=")
        append(sessionParameters)
        append(", sessionMode=")
        append(SessionModeFormatter.format(sessionMode))
        append(", defaultTemplate=")
        append(TemplateFormatter.format(defaultTemplate))
        append(", defaultParameters=")
        append(defaultParameters)
        append(", defaultListeners=")
        append(defaultListeners)
        append(", graphStateListeners=")
        append(graphStateListeners)
        append(", requiredParameters=")
        append(requiredParameters)
        append(", cameraBackendId=")
        append("null")
        append(", customCameraBackend=")
        append("null")
        append(", metadataTransform=")
        append(metadataTransform)

        append(", flags=")
        append(flags)

        append(", sessionColorSpace=")
        append("null")
        append(')')
    }
}

/*
 * Holder of four output configuration groups whose equality, hash and text all use every field, so
 * two instances are equal exactly when all four fields are equal.
 */
package unnamed

import java.util.ArrayList
import java.util.LinkedHashMap

class OutputConfigurations(
    val allOutputs: ArrayList<*>,
    val deferredOutputs: LinkedHashMap<*, *>,
    val postviewOutput: OutputConfigEntry?,
    val outputSurfaceMap: LinkedHashMap<*, *>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OutputConfigurations) return false

        // Comparing output list configurations from current and other instances
        if (allOutputs != other.allOutputs) return false
        // Map equality ignores insertion order, so two LinkedHashMaps holding the same entries
        // added in different orders still match.
        if (deferredOutputs !=
            other.deferredOutputs
        ) {
            return false
        }

        // Comparing the postview output combination configurations from current and other instances
        if (postviewOutput != other.postviewOutput) return false
        return (outputSurfaceMap == other.outputSurfaceMap)
    }

    override fun hashCode(): Int {
        // Fields are combined with the multiplier 31 in declaration order: field hashes a, b, null
        // and d give ((a*31+b)*31+0)*31+d, and equal instances hash equally.
        var result = allOutputs.hashCode()
        result = 31 * result + deferredOutputs.hashCode()
        result = 31 * result + (if (postviewOutput != null) postviewOutput.hashCode() else 0)
        result = 31 * result + outputSurfaceMap.hashCode()
        return result
    }

    override fun toString(): String =
        "OutputConfigurations(all=" +
            allOutputs +
            ", deferred=" +
            deferredOutputs +
            ", postviewOutput=" +
            postviewOutput +
            ", outputSurfaceMap=" +
            outputSurfaceMap +
            ")"
}

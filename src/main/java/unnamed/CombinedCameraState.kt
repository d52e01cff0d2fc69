/*
 * Pairs a camera state with an optional error, which defaults to null.
 */
package unnamed

data class CombinedCameraState(
    val state: CameraState,
    val error: CameraError? = null,
)

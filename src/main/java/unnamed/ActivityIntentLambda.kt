package unnamed

import com.garnetor.utility.MainActivity

/** Coroutine body that passes the activity's current intent to [MainActivity.copyIncomingFile]. */
class ActivityIntentLambda(
    val kind: Int,
    val activity: MainActivity
) : suspend (TaskScope) -> Any? {
    /**
     * kind is ignored, and the intent is read when the coroutine runs.
     */
    override suspend fun invoke(scope: TaskScope): Any? =
        MainActivity.copyIncomingFile(activity, activity.intent)
}

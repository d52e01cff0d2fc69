package unnamed

import com.garnetor.utility.MainActivity
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that passes the activity's current intent to [MainActivity.copyIncomingFile]. */
class ActivityIntentLambda(
    val activity: MainActivity
) : suspend (CoroutineScope) -> Any? {
    /**
     * The intent is read when the coroutine runs.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        MainActivity.copyIncomingFile(activity, activity.intent)
}

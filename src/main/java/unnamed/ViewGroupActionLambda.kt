package unnamed

import android.view.ViewGroup
import kotlin.jvm.internal.Lambda

/**
 * Hands [group] and [value] to the handler of [action].
 */
class ViewGroupActionLambda(
    @JvmField val action: ViewGroupAction,
    @JvmField val group: ViewGroup,
    @JvmField val value: Any?
) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * The handler's return value is discarded; callers always get Unit.
     */
    override fun invoke(): Any? {
        action.handler.handle(group, value)
        return Unit
    }
}

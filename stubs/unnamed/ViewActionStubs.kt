// Stand-in for an Android UI library's view-group action: a handler given the group and a value.
package unnamed

import android.view.ViewGroup

interface ViewGroupAction {
    val handler: ViewGroupHandler
}

interface ViewGroupHandler {
    fun handle(group: ViewGroup, value: Any?)
}

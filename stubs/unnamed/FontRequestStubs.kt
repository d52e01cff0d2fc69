// Stand-in for the font-request callback types of an AndroidX core library.
package unnamed

import android.graphics.Typeface

interface FontLoadRequest {
    val callback: Any?
}

interface TypefaceCallback {
    fun onTypefaceRetrieved(typeface: Typeface)
}

package app.touch

import android.view.MotionEvent
import android.view.ViewGroup

/**
 * Asked by a view group whether it should take the touch stream from its children.
 */
interface TouchInterceptHook {
    fun shouldInterceptTouch(parent: ViewGroup, event: MotionEvent): Boolean
}

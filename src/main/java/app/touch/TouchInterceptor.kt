package app.touch

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent

/**
 * Controller for conflict-resolved touch interception.
 * Manages lock state and parent touch interception disable/restore.
 */
class TouchInterceptor : TouchInterceptHook {
    @Volatile private var lockedViewId: Int = View.NO_ID
    private var lockedParent: ViewParent? = null

    private fun releaseParent() {
        // Undoes the disallow from lock. Does nothing when no parent is held.
        lockedParent?.requestDisallowInterceptTouchEvent(false)
        lockedParent = null
    }

    /**
     * Locks touch interception to the specified ViewId.
     */
    fun lock(viewId: Int, parent: ViewParent?) {
        // Calling lock again replaces the old lock, and the previous parent gets its interception
        // back first.
        lockedViewId = viewId
        
        // Release previous parent if any
        releaseParent()
        
        // Disable parent touch interception
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true)
            lockedParent = parent
        }
    }

    /**
     * Unlocks and restores parent touch interception.
     */
    fun release() {
        lockedViewId = View.NO_ID
        releaseParent()
    }

    override fun shouldInterceptTouch(parent: ViewGroup, event: MotionEvent): Boolean {
        // Reads the volatile field once so both checks use the same value.
        val id = lockedViewId
        // NO_ID means unlocked, so no parent intercepts.
        if (id == View.NO_ID) return false

        // Let ACTION_UP through to the target view so it can clean up its state
        if (event.action == MotionEvent.ACTION_UP) return false

        // Intercept only in the view group whose id is locked
        return parent.id == id
    }
}

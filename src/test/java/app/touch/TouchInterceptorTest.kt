/*
 * Checks TouchInterceptor. Locking a group asks that parent to stop intercepting and makes moves
 * inside it intercepted. A new lock, or a release, hands the parent back.
 */
package app.touch

import android.view.MotionEvent
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TouchInterceptorTest {
  /**
   * Records the last disallow request instead of passing it up; null means no request was made.
   */
  private class Parent(viewId: Int) : FrameLayout(RuntimeEnvironment.getApplication()) {
    var disallowed: Boolean? = null

    init {
      id = viewId
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
      disallowed = disallowIntercept
    }
  }

  private fun event(action: Int) = MotionEvent.obtain(0, 0, action, 0f, 0f, 0)

  @Test
  fun lockingHoldsOneParentAndInterceptsOnlyInTheLockedGroup() {
    val interceptor = TouchInterceptor()
    val first = Parent(1)
    val second = Parent(2)
    // Nothing is locked yet, so even a move is not intercepted.
    assertFalse(interceptor.shouldInterceptTouch(first, event(MotionEvent.ACTION_MOVE)))

    interceptor.lock(1, first)
    assertEquals(true, first.disallowed)
    assertTrue(interceptor.shouldInterceptTouch(first, event(MotionEvent.ACTION_MOVE)))
    // Only moves are intercepted. An up event in the locked group is not, and neither is a move in
    // a parent whose id differs from the locked group.
    assertFalse(interceptor.shouldInterceptTouch(first, event(MotionEvent.ACTION_UP)))
    assertFalse(interceptor.shouldInterceptTouch(second, event(MotionEvent.ACTION_MOVE)))

    interceptor.lock(2, second)
    assertEquals(false to true, first.disallowed to second.disallowed)
    interceptor.release()
    assertEquals(false, second.disallowed)
    assertFalse(interceptor.shouldInterceptTouch(second, event(MotionEvent.ACTION_MOVE)))
  }
}

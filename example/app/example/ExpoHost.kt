package app.example

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * Expo's part, as far as this layer needs it: hands modules their AppContext, creates a module's
 * view and sets its props by name, and collects the events the views send.
 */
class ExpoHost(private val activity: Activity) {
  val appContext = AppContext(activity)
  val events = CopyOnWriteArrayList<Pair<String, Map<*, *>>>()

  init {
    appContext.eventListener = { _, name, payload -> events += name to payload as Map<*, *> }
  }

  fun <M : Module> load(module: M): M = module.also { it.appContext = appContext }

  fun createView(module: Module, viewName: String, props: Map<String, Any?>): View {
    val definition = module.definition().views.getValue(viewName)
    val view = definition.createView(activity, appContext)
    setProps(module, viewName, view, props)
    return view
  }

  fun setProps(module: Module, viewName: String, view: View, props: Map<String, Any?>) {
    val definition = module.definition().views.getValue(viewName)
    props.forEach { (name, value) -> definition.setProp(view, name, value) }
    definition.didUpdateProps(view)
  }

  /**
   * Runs the main looper until an event with one of these names, and a payload that it accepts,
   * has come, and returns its payload.
   */
  fun awaitEvent(vararg names: String, seconds: Long = 30, accepts: (Map<*, *>) -> Boolean = { true }): Map<*, *> {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
      events.firstOrNull { it.first in names && accepts(it.second) }?.let { return it.second }
      check(System.currentTimeMillis() < deadline) { "No ${names.joinToString()} event came" }
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
      Thread.sleep(5)
    }
  }

  /**
   * Touches the window, as the system does, at points given in the view's own coordinates: down
   * at the first point, held for holdMs, moved through the others, up at the last.
   */
  fun touch(view: View, vararg points: Pair<Float, Float>, holdMs: Long = 0) {
    val down = SystemClock.uptimeMillis()
    val origin = IntArray(2).also { view.getLocationOnScreen(it) }
    fun send(action: Int, point: Pair<Float, Float>) = activity.window.decorView.dispatchTouchEvent(
      MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point.first + origin[0], point.second + origin[1], 0)
    )
    send(MotionEvent.ACTION_DOWN, points.first())
    ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS)
    points.drop(1).forEach {
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
      send(MotionEvent.ACTION_MOVE, it)
    }
    send(MotionEvent.ACTION_UP, points.last())
  }
}

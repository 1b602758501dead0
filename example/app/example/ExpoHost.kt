package app.example

import android.app.Activity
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
   * Runs the main looper until an event with this name has come, and returns its payload.
   */
  fun awaitEvent(name: String, seconds: Long = 30): Map<*, *> {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
      events.firstOrNull { it.first == name }?.let { return it.second }
      check(System.currentTimeMillis() < deadline) { "No $name event came" }
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
      Thread.sleep(5)
    }
  }
}

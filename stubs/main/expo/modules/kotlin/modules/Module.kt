// Stand-in for Expo modules core's Module and ModuleDefinition DSL: the definitions are kept so
// that a host (the example, the tests) can create a view, set its props by name, commit them,
// destroy it, and call a function by name.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

abstract class Module {
  /**
   * Handed in by the host before the definition is used.
   */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  val views: Map<String, ViewDefinition<*>>,
  private val functions: Map<String, (List<Any?>, Promise) -> Unit>,
  private val onDestroy: () -> Unit,
) {
  fun callAsync(name: String, args: List<Any?>, promise: Promise) {
    val function = functions[name] ?: throw IllegalArgumentException("No function $name in ${this.name}")
    function(args, promise)
  }

  fun destroy() = onDestroy()
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val views = LinkedHashMap<String, ViewDefinition<*>>()
  private val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun <T : android.view.View> View(type: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    val definition = ViewDefinitionBuilder(type).apply(block).build()
    views[definition.name] = definition
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    // Unlike Expo, which checks the argument count and converts each argument to its declared
    // type, this stub casts without checks. A missing argument throws IndexOutOfBoundsException,
    // and a wrong type fails only where the body uses the value.
    functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, views, functions, onDestroy)
}

class ViewDefinitionBuilder<T : android.view.View>(private val type: KClass<T>) {
  private var name = type.java.simpleName
  private val props = HashMap<String, (T, Any?) -> Unit>()
  private val events = ArrayList<String>()
  private var onUpdate: (T) -> Unit = {}
  private var onDestroy: (T) -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  @Suppress("UNCHECKED_CAST")
  fun <P> Prop(name: String, body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view, value as P) }
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnViewDidUpdateProps(body: (T) -> Unit) {
    onUpdate = body
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    onDestroy = body
  }

  fun build() = ViewDefinition(name, type, props, events, onUpdate, onDestroy)
}

class ViewDefinition<T : android.view.View>(
  val name: String,
  private val type: KClass<T>,
  private val props: Map<String, (T, Any?) -> Unit>,
  val events: List<String>,
  private val onUpdate: (T) -> Unit,
  private val onDestroy: (T) -> Unit,
) {
  fun createView(context: Context, appContext: AppContext): T =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  @Suppress("UNCHECKED_CAST")
  fun setProp(view: android.view.View, name: String, value: Any?) {
    val setter = props[name] ?: throw IllegalArgumentException("No prop $name on ${this.name}")
    setter(view as T, value)
  }

  @Suppress("UNCHECKED_CAST")
  fun didUpdateProps(view: android.view.View) = onUpdate(view as T)

  @Suppress("UNCHECKED_CAST")
  fun destroy(view: android.view.View) = onDestroy(view as T)
}

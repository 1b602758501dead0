// Stand-in for Expo modules core's EventDispatcher: a view's event, named after its property.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): ViewEventCallback<T> =
    ViewEventCallback(property.name, thisRef)
}

class ViewEventCallback<T>(private val name: String, private val view: ExpoView) {
  operator fun invoke(payload: T) {
    view.appContext.eventListener?.invoke(view, name, payload)
  }
}

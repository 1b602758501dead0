// Stand-in for Expo modules core's AppContext: only the members this project calls.
package expo.modules.kotlin

import android.content.Context
import android.view.View

/**
 * What Expo hands a module and its views: the React context, and where the views' events go.
 */
class AppContext(val reactContext: Context?) {
  /**
   * Receives every event a view dispatches, with the event's name and payload.
   */
  var eventListener: ((view: View, name: String, payload: Any?) -> Unit)? = null
}

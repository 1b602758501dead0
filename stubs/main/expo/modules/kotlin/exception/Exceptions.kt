// Stand-in for Expo modules core's exceptions: only the "react context lost" one.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The react context has been lost")
}

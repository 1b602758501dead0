/*
 * Gives the example test promises it can wait on. Each subclass adapts one framework's promise
 * interface and funnels every resolve or reject into settle. settle records the value, code and
 * message, then releases a one-shot latch. await polls that latch in 10 ms steps while idling the
 * Robolectric main looper, so results posted to the main thread can still arrive, and it returns
 * the same promise so a call can be chained straight into a print. toString treats a non-null code
 * as a rejection.
 */
package app.example

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * The host's side of a promise: what it was settled with. React Native's PromiseImpl needs its
 * native library to reject, so the host passes promises of its own.
 */
open class HostPromise {
  /**
   * Counts down once; a later settle overwrites the fields but cannot release the latch again.
   */
  private val settled = CountDownLatch(1)
  /**
   * Written by settle, which may be called from any thread, and read after await returns.
   */
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  protected fun settle(value: Any?, code: String?, message: String?) {
    this.value = value
    this.code = code
    this.message = message
    settled.countDown()
  }

  /**
   * Waits for the promise, running the main looper meanwhile, since some results are delivered
   * there.
   */
  fun await(seconds: Long = 30): HostPromise {
    // Once a 10 ms wait times out past this deadline, check throws IllegalStateException; e.g.
    // with seconds 30 that is about 30 000 ms after the call.
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!settled.await(10, TimeUnit.MILLISECONDS)) {
      ShadowLooper.idleMainLooper()
      check(System.currentTimeMillis() < deadline) { "The promise was not settled" }
    }
    return this
  }

  /**
   * A resolved promise whose value is null prints as "resolved null".
   */
  override fun toString(): String = if (code != null) "rejected $code: $message" else "resolved $value"
}

class ReactPromise : HostPromise(), com.facebook.react.bridge.Promise {
  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String, message: String?) = settle(null, code, message)

  override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)

  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

  /**
   * Calls without a code get EUNSPECIFIED, so toString still reports them as rejections.
   */
  override fun reject(throwable: Throwable) = settle(null, "EUNSPECIFIED", throwable.message)

  override fun reject(throwable: Throwable, userInfo: com.facebook.react.bridge.WritableMap) =
    settle(null, "EUNSPECIFIED", throwable.message)

  override fun reject(code: String, userInfo: com.facebook.react.bridge.WritableMap) = settle(null, code, null)

  override fun reject(code: String, throwable: Throwable?, userInfo: com.facebook.react.bridge.WritableMap) =
    settle(null, code, throwable?.message)

  override fun reject(code: String, message: String?, userInfo: com.facebook.react.bridge.WritableMap) =
    settle(null, code, message)

  override fun reject(
    code: String?,
    message: String?,
    throwable: Throwable?,
    userInfo: com.facebook.react.bridge.WritableMap?,
  ) = settle(null, code, message)

  @Deprecated("React Native's own deprecation")
  override fun reject(message: String) = settle(null, "EUNSPECIFIED", message)
}

class ExpoPromise : HostPromise(), expo.modules.kotlin.Promise {
  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String, message: String?, cause: Throwable?) = settle(null, code, message)
}

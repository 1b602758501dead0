/*
 * Checks PromiseRegistry, which holds promises per key. resolveAll and rejectAll settle each
 * promise once, keep going past one that throws, and then forget the key. A promise added while
 * its key is settling waits for the following call.
 */
package app.promise

import app.example.ExpoPromise
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromiseRegistryTest {
  /** A promise that was already settled: it throws, as Expo's do. */
  private val consumed = object : Promise {
    override fun resolve(value: Any?) = throw IllegalStateException("consumed")

    override fun reject(code: String, message: String?, cause: Throwable?) = throw IllegalStateException("consumed")
  }

  @Test
  fun everyPromiseOnAKeyIsSettledOnceEvenWhenOneThrows() {
    val first = ExpoPromise()
    val second = ExpoPromise()
    PromiseRegistry.INSTANCE.addPromise("k", first)
    // Sits between two live promises, so the second one is settled only if the throw is caught and
    // the loop goes on.
    PromiseRegistry.INSTANCE.addPromise("k", consumed)
    PromiseRegistry.INSTANCE.addPromise("k", second)
    PromiseRegistry.INSTANCE.resolveAll("k", "done")
    assertEquals("done" to "done", first.await().value to second.await().value)

    val later = ExpoPromise()
    PromiseRegistry.INSTANCE.addPromise("k", later)
    PromiseRegistry.INSTANCE.addPromise("k", consumed)
    PromiseRegistry.INSTANCE.rejectAll("k", "E_FAIL", "failed", null)
    // Rejection passes the code through and, like resolution, carries on past the throwing
    // promise.
    assertEquals("E_FAIL", later.await().code)
    // The key was forgotten: settling it again reaches no promise.
    PromiseRegistry.INSTANCE.resolveAll("k", "again")
    assertEquals(null, later.value)
  }

  /** A caller that asks again for the same key as soon as its promise settles. */
  private fun askingAgain(next: Promise) = object : Promise {
    override fun resolve(value: Any?) = PromiseRegistry.INSTANCE.addPromise("r", next)

    override fun reject(code: String, message: String?, cause: Throwable?) = PromiseRegistry.INSTANCE.addPromise("r", next)
  }

  @Test
  fun aPromiseAddedWhileItsKeyIsSettlingWaitsForTheNextResult() {
    val next = ExpoPromise()
    // Resolving "r" runs askingAgain, which adds next under "r". That same resolveAll does not
    // settle next, so it gets the rejection that follows.
    PromiseRegistry.INSTANCE.addPromise("r", askingAgain(next))
    PromiseRegistry.INSTANCE.resolveAll("r", "first")
    PromiseRegistry.INSTANCE.rejectAll("r", "E_FAIL", "failed", null)
    assertEquals("E_FAIL", next.await(1).code)

    val last = ExpoPromise()
    // The mirror case: a promise added while rejecting is resolved by the following resolveAll.
    PromiseRegistry.INSTANCE.addPromise("r", askingAgain(last))
    PromiseRegistry.INSTANCE.rejectAll("r", "E_FAIL", "failed", null)
    PromiseRegistry.INSTANCE.resolveAll("r", "second")
    assertEquals("second", last.await(1).value)
  }
}

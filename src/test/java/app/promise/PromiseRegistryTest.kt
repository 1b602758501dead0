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
    PromiseRegistry.INSTANCE.addPromise("k", consumed)
    PromiseRegistry.INSTANCE.addPromise("k", second)
    PromiseRegistry.INSTANCE.resolveAll("k", "done")
    assertEquals("done" to "done", first.await().value to second.await().value)

    val later = ExpoPromise()
    PromiseRegistry.INSTANCE.addPromise("k", later)
    PromiseRegistry.INSTANCE.addPromise("k", consumed)
    PromiseRegistry.INSTANCE.rejectAll("k", "E_FAIL", "failed", null)
    assertEquals("E_FAIL", later.await().code)
    // The key was forgotten: settling it again reaches no promise.
    PromiseRegistry.INSTANCE.resolveAll("k", "again")
    assertEquals(null, later.value)
  }
}

/*
 * Checks that a NativeHandle is released exactly once however many threads close it, and that any
 * later use throws IllegalStateException.
 */
package app.handle

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NativeHandleTest {
  private class Handle : NativeHandle(42L) {
    /**
     * Counts onRelease calls atomically, since they may come from any of the pool threads.
     */
    val releases = AtomicInteger()

    override fun onRelease() {
      releases.incrementAndGet()
    }

    fun use() = checkNotDestroyed()
  }

  @Test
  fun closingReleasesOnceAcrossThreadsAndRefusesLaterUse() {
    val handle = Handle()
    handle.use()
    val pool = Executors.newFixedThreadPool(8)
    repeat(64) { pool.execute { handle.close() } }
    pool.shutdown()
    // Waits for every close before counting: 64 calls spread over 8 threads must yield one
    // release.
    pool.awaitTermination(10, TimeUnit.SECONDS)
    assertEquals(1, handle.releases.get())
    assertThrows(IllegalStateException::class.java) { handle.use() }
  }
}

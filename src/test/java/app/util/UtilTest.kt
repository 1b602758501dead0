/*
 * Checks three helpers: a cursor wrapped as an iterable, requireContext over a weak reference, and
 * scanMediaFile, whose answer comes from a shadowed media scanner on another thread.
 */
package app.util

import android.content.Context
import android.database.MatrixCursor
import android.media.MediaScannerConnection
import android.net.Uri
import expo.modules.kotlin.exception.Exceptions
import java.io.File
import java.lang.ref.WeakReference
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class UtilTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun aCursorIteratesItsRowsOnceThroughEveryIterator() {
    val cursor = MatrixCursor(arrayOf("name")).apply { addRow(arrayOf("a")); addRow(arrayOf("b")) }
    val iterable = CursorIterableKt.asIterable(cursor)
    val iterator = iterable.iterator()
    // hasNext may be asked twice without moving the cursor.
    assertEquals(true, iterator.hasNext() && iterator.hasNext())
    // next returns the cursor itself, moved to the following row.
    assertEquals("a", (iterator.next() as MatrixCursor).getString(0))
    assertEquals("b", (iterator.next() as MatrixCursor).getString(0))
    assertEquals(false, iterator.hasNext())
    assertThrows(NoSuchElementException::class.java) { iterator.next() }
    // A new iterator shares the already exhausted cursor, so it has nothing left.
    assertEquals(false, iterable.iterator().hasNext())
    assertThrows(UnsupportedOperationException::class.java) { iterator.remove() }
  }

  @Test
  fun requireContextThrowsOnceTheContextIsGone() {
    val reference = WeakReference<android.content.Context>(app)
    assertSame(app, ContextExtensionsKt.requireContext(reference))
    reference.clear()
    // Once the referent is cleared, the helper throws ReactContextLost instead of returning null.
    assertThrows(Exceptions.ReactContextLost::class.java) { ContextExtensionsKt.requireContext(reference) }
  }

  /**
   * The device's media scanner: it answers later, from its own thread, with the file's new URI.
   */
  @Implements(MediaScannerConnection::class)
  class AnsweringMediaScanner {
    companion object {
      @JvmStatic
      @Implementation
      fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
        // Answers each path from a new thread, so the answer can arrive after scanFile has
        // returned.
        Thread { paths.forEach { callback?.onScanCompleted(it, Uri.parse("content://media/external/file/1")) } }.start()
      }
    }
  }

  @Test
  @Config(shadows = [AnsweringMediaScanner::class])
  fun scanningAFileResumesWithItsPathAndUri() {
    val file = File(app.cacheDir, "scanned.jpg").apply { writeText("x") }
    val (path, uri) = runBlocking {
      // Hands the coroutine's continuation straight to scanMediaFile as its last argument.
      // runBlocking then waits until the scanner thread resumes it with the path and the URI.
      suspendCoroutineUninterceptedOrReturn<Pair<String, Uri?>> { MediaScannerKt.scanMediaFile(app, file.path, "image/jpeg", it) }
    }
    assertEquals(file.path to "content://media/external/file/1", path to uri.toString())
  }
}

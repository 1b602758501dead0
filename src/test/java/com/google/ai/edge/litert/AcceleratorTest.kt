/*
 * Checks that NONE, CPU, GPU and NPU report the codes zero to three, in that order.
 */
package com.google.ai.edge.litert

import org.junit.Assert.assertEquals
import org.junit.Test

class AcceleratorTest {
  @Test
  fun eachAcceleratorHasItsCode() {
    assertEquals(listOf(0, 1, 2, 3), listOf(Accelerator.NONE, Accelerator.CPU, Accelerator.GPU, Accelerator.NPU).map { it.getCode() })
  }
}

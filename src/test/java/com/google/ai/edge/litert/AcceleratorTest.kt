package com.google.ai.edge.litert

import org.junit.Assert.assertEquals
import org.junit.Test

class AcceleratorTest {
  @Test
  fun eachAcceleratorHasItsCode() {
    assertEquals(listOf(0, 1, 2, 3), listOf(a_2.NONE, a_2.CPU, a_2.GPU, a_2.NPU).map { it.g() })
  }
}

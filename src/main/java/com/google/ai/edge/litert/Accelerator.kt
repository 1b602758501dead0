/*
 * Maps each accelerator choice to a fixed integer code, exposed by getCode.
 */
package com.google.ai.edge.litert

enum class Accelerator(private val code: Int) {
  NONE(0),
  CPU(1),
  GPU(2),
  NPU(3);

  fun getCode(): Int = code

  companion object
}

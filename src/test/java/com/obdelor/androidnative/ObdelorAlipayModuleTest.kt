/*
 * Checks the payment module obtained from ObdelorReactPackage. An order passed while an activity
 * is resumed resolves to the service's answer. A blank order, or an absent or finishing activity,
 * rejects with its own code.
 */
package com.obdelor.androidnative

import android.app.Activity
import app.example.ReactPromise
import app.react.ObdelorReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObdelorAlipayModuleTest {
  private val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  private val module = ObdelorReactPackage().getModule("ObdelorAlipayModule", context) as ObdelorAlipayModule

  /**
   * Starts a payment and blocks until its promise settles.
   */
  private fun pay(order: String) = ReactPromise().also { module.pay(order, it) }.await()

  @Test
  fun anOrderIsHandedToThePaymentServiceAndItsAnswerResolved() {
    context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    val result = pay("app_id=1&biz_content=order").value as ReadableMap
    assertEquals("4000", result.getString("resultStatus"))
    // The answer map holds exactly these three keys.
    assertEquals(setOf("resultStatus", "memo", "result"), result.toHashMap().keys)
  }

  @Test
  fun blankOrdersAndMissingOrFinishingActivitiesAreRejected() {
    // A blank order is refused before any activity check, since no activity has been resumed here.
    assertEquals("E_ALIPAY_BAD_ORDER", pay("  ").code)
    assertEquals("E_ALIPAY_ACTIVITY", pay("order").code)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)
    // A finishing activity counts as unavailable, just like a missing one.
    activity.finish()
    assertEquals("E_ALIPAY_ACTIVITY", pay("order").code)
  }
}

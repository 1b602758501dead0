/*
 * Bridge module that starts a payment from an order string and resolves the promise with the
 * result map the payment SDK returns. A blank order, or a missing, finishing or destroyed
 * activity, is rejected at once, before any work is queued. Otherwise the blocking payV2 call runs
 * on the module's own background thread. invalidate interrupts and stops that thread when the
 * module is torn down.
 */
package com.obdelor.androidnative

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@ReactModule(name = ObdelorAlipayModule.NAME)
class ObdelorAlipayModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * A single worker thread, so overlapping pay calls queue and run one after another, never in
     * parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun getName(): String = NAME

    override fun invalidate() {
        executor.shutdownNow()
        super.invalidate()
    }

    @ReactMethod
    fun pay(orderInfo: String, promise: Promise) {
        if (orderInfo.isBlank()) {
            promise.reject("E_ALIPAY_BAD_ORDER", "支付宝订单串为空")
            return
        }

        val activity: Activity? = reactApplicationContext.currentActivity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            promise.reject("E_ALIPAY_ACTIVITY", "当前页面不可发起支付宝支付")
            return
        }

        // payV2 blocks until the payment screen finishes, so it runs here rather than on the
        // bridge thread; each outcome settles the promise from the worker thread.
        executor.execute {
            try {
                val rawResult = PayTask(activity).payV2(orderInfo, true)
                val payload = Arguments.createMap()
                // Every entry of the SDK's result map is copied as a string, so the JavaScript
                // side sees the same keys the SDK returned.
                rawResult.forEach { (key, value) ->
                    payload.putString(key, value)
                }
                promise.resolve(payload)
            } catch (error: Throwable) {
                promise.reject("E_ALIPAY_PAY", error.message ?: "支付宝支付失败", error)
            }
        }
    }

    companion object {
        const val NAME = "ObdelorAlipayModule"
    }
}

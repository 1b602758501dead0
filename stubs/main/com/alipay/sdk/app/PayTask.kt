// Stand-in for Alipay's PayTask (a payment service that can't be reached here): every order is
// answered as not paid, in the form of Alipay's result map.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
  fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
    mapOf(
      "resultStatus" to "4000",
      "memo" to "The payment service is a stand-in: the order was not paid",
      "result" to "",
    )
}

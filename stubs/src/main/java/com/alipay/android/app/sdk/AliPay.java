// Stand-in for the Alipay mobile payment SDK (billing). It cannot take money: every order is answered as not
// paid (resultStatus 4000).
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	/** There is no payment screen to show, so neither the activity nor the handler is kept. */
	public AliPay(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={4000};memo={未支付};result={}";
	}
}

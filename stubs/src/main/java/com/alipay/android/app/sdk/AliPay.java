// Stand-in for the Alipay mobile payment SDK (billing). It cannot take money: every order is answered as not
// paid (resultStatus 4000). Only a test may set another answer, with setAnswerForTest.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	private static volatile String testAnswer;

	/** There is no payment screen to show, so neither the activity nor the handler is kept. */
	public AliPay(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		String answer = testAnswer;
		return answer != null ? answer : "resultStatus={4000};memo={未支付};result={}";
	}

	/** For tests only: the answer pay gives from now on; null gives the unpaid answer again. */
	public static void setAnswerForTest(String answer) {
		testAnswer = answer;
	}
}

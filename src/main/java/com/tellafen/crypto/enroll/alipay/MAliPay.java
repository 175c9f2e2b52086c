/*
 * Builds a payment order for an accept number, signs it, hands it to the AliPay SDK and parses the
 * SDK's reply into a Result. The order's subject and body both come from the first two characters
 * of the accept number. The charged amount is the sum of the two fees.
 */
package com.tellafen.crypto.enroll.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.alipay.android.app.sdk.AliPay;
import com.tellafen.crypto.enroll.OnlineException;

import java.net.URLEncoder;

public class MAliPay {

	private Activity mContext = null;
	private Handler mHandler = null;

	public MAliPay(Context context, Handler handler) {
		// The cast means the caller must pass an Activity; any other Context fails here with
		// ClassCastException.
		this.mContext = (Activity) context;
		this.mHandler = handler;
	}

	public Result pay(String onlineUrl, String acceptNo, float serviceFee, float mediumFee)
			throws ResultDataParseException, OnlineException {
		AliPay alipay = new AliPay(mContext, mHandler);
		Order order = new Order(onlineUrl);
		// 商户网站唯一订单号
		order.setOutTradeNo(acceptNo);
		// 商品名称
		order.setSubject(getSubject(acceptNo) + " 服务费");
		// 商品详情
		order.setBody(getBody(acceptNo, serviceFee));
		// 商品金额
		order.setTotalFee(String.valueOf(serviceFee + mediumFee));
		// The total fee was formatted from a float sum, so 10.0 and 2.5 become "12.5".
		String orderInfo = order.getOrderInfo();

		String sign = RSA.sign(orderInfo, "YOUR_RSA_PRIVATE_KEY");
		sign = URLEncoder.encode(sign);
		// The URL-encoded signature and its type are appended after the signed text, so orderInfo
		// must not change between signing and this line.
		orderInfo += "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
		//支付宝返回的数据
		String result = alipay.pay(orderInfo);
		return Result.parse(result);
	}

	public String getSubject(String acceptNo) throws OnlineException {
		String ret = "";
		// 受理号前两位为业务类型
		String type = acceptNo.substring(0,2);

		// For example "0512…" maps to the renewal subject. An accept number shorter than two
		// characters has already thrown StringIndexOutOfBoundsException, and any other prefix
		// raises OnlineException.
		if("04".equals(type)) {	 
			ret = "新办证书";	 
		}
		else if("05".equals(type)) {	 
			ret = "延期证书";
		} 
		else if("06".equals(type)) {	 
			ret = "补办证书";
		}
		else if("00".equals(type)) {	 
			ret = "解锁证书";
		}
		else {	 
			OnlineException e = new OnlineException();
			e.setDetailMessage("业务类型不正确！");
			throw e;
		} 
		
		return ret;
	}

	
	public String getBody(String acceptNo, float serviceFee) throws OnlineException {
		String ret = "";
		ret = getSubject(acceptNo)+"业务";
		return ret;
	}
}

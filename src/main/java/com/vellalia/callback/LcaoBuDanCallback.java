/*
 * Each record has the keys orderId, payCode and productName, which is what QdSdkBaseTest checks.
 */
package com.vellalia.callback;

import java.util.ArrayList;

import org.json.JSONObject;

// 补单回调，由游戏实现；list为需要补发的订单，没有时为null
public interface LcaoBuDanCallback {
	void onBuDan(ArrayList<JSONObject> list);
}

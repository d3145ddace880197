/*
 * Gets a text message; with no channel payment method the tests expect "没有合适的支付方式！".
 */
package com.vellalia.callback;

// 支付结果回调，由游戏实现
public interface LcaoPayCallback {
	void payFaild(String msg);
}

/*
 * QdSdkBaseTest expects one call when the exit dialog is confirmed and none when it is cancelled.
 */
package com.vellalia.callback;

// 退出回调，由游戏实现
public interface LcaoExitCallback {
	void Exit();
}

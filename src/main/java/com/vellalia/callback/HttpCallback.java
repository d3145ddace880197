/*
 * Code and text come with no separator between them, so a body "ok" arrives as "200ok".
 */
package com.vellalia.callback;

// 网络请求结果回调，result以"200"(成功)或"201"(失败)开头
public interface HttpCallback {
	void onResult(String result);
}
